/*
 * Reads one OkHttp Response in two modes: parseError consumes the whole body as JSON, while
 * readSegmentHeader and readBytes read the body source in sequence, alternating an 8-byte header
 * with a payload of its declared length. Binary read failures surface as EOFException.
 */
package com.huawei.hms.mlsdk.audio;

import java.io.EOFException;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsResponseReader {

    private final Response response;

    public TtsResponseReader(Response response) {
        this.response = Objects.requireNonNull(response);
        AudioLog.i("TtsResponseAnalyzer", "Response is " + response);
    }

    public TtsErrorResponse parseError() throws IOException {
        // string() reads the entire body, so no segment reads are possible afterwards.
        String errorStr = response.body().string();
        TtsErrorResponse errorResp = new TtsErrorResponse();
        try {
            JSONObject errRespObj = new JSONObject(errorStr);
            errorResp.parseFrom(errRespObj);
            return errorResp;
        } catch (JSONException e) {
            return null;
        }
    }

    public byte[] readBytes(int segmentLength) throws EOFException {
        AudioLog.i("TtsResponseAnalyzer", "Reply len: " + segmentLength);
        try {
            return response.body().source().readByteArray(segmentLength);
        } catch (IOException e) {
            throw asEofException(e);
        }
    }

    private static EOFException asEofException(IOException e) {
        if (e instanceof EOFException) {
            return (EOFException) e;
        }
        EOFException eofException = new EOFException(e.getMessage());
        eofException.initCause(e);
        return eofException;
    }

    public boolean isAudioStream() {
        // Tests the string form of the header list, so any Content-Type value containing the
        // octet-stream type passes.
        return response.headers("Content-Type").toString().contains("application/octet-stream");
    }

    public SegmentHeader readSegmentHeader() throws EOFException {
        byte[] header;
        try {
            header = response.body().source().readByteArray(8);
        } catch (IOException e) {
            throw asEofException(e);
        }
        // The high nibble of byte 0 is the error code and the low nibble is the reply type.
        int error_code = header[0] >> 4 & 0xF;
        int reply_type = header[0] & 0xF;
        // 22-bit length from byte 1, byte 2 and the top six bits of byte 3; e.g. bytes 0x00, 0x01,
        // 0x04 give (1 << 6) + (4 >> 2) = 65.
        int segmentLen =
                ((header[1] & 0xFF) << 14) + ((header[2] & 0xFF) << 6) + ((header[3] & 0xFF) >> 2);
        // Low two bits of byte 3; bytes 4-5 and 6-7 below are big-endian unsigned 16-bit values.
        int hasMore = header[3] & 0x3;
        int startOffset = ((header[4] & 0xFF) << 8) + (header[5] & 0xFF);
        int currentLength = ((header[6] & 0xFF) << 8) + (header[7] & 0xFF);
        AudioLog.i("TtsResponseAnalyzer", "The start offset is " + startOffset + ", and the currentLength is " + currentLength);
        SegmentHeader segmentHeader = new SegmentHeader(error_code, reply_type, segmentLen, hasMore);
        segmentHeader.setStartOffset(startOffset);
        segmentHeader.setCurrentLength(currentLength);
        return segmentHeader;
    }

}
