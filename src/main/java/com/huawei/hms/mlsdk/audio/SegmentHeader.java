/*
 * Value object for the fields decoded from one 8-byte segment header of the audio stream: error
 * code, reply type, payload length and more flag are fixed at construction, while the start offset
 * and length of the covered text range are set afterwards.
 */
package com.huawei.hms.mlsdk.audio;

public class SegmentHeader {
    private int errCode;
    private int replyType;
    private int segmentLength;
    /**
     * Zero marks the last segment; the read loop in doSynthesis stops on it.
     */
    private int moreFlag;
    private int startOffset;
    private int currentLength;

    public int getErrCode() {
        return errCode;
    }

    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }

    public int getMoreFlag() {
        return moreFlag;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public SegmentHeader(int errCode, int replyType, int segmentLength, int moreFlag) {
        this.errCode = errCode;
        this.replyType = replyType;
        this.segmentLength = segmentLength;
        this.moreFlag = moreFlag;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public int getReplyType() {
        return replyType;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    public int getStartOffset() {
        return startOffset;
    }
}
