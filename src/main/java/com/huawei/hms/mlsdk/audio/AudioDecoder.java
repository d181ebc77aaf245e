/*
 * Decodes one audio chunk's compressed bytes into raw audio chunks on a background task, reporting
 * each decoded chunk and then a finish signal through the DecodeCallback. Callers set the source
 * and the callback, then call start, which runs startDecoding on the TaskExecutor; cancel sets a
 * volatile flag that is checked before each decoded chunk is delivered. On Android 6.0 (API 23)
 * and later, a MediaExtractor reads the chunk through AudioDataSource and selects the first audio
 * track. On older releases a fixed MPEG format is assumed, and fillInputBuffer feeds the codec
 * from the chunk's bytes through the is stream and the staging buffer. Both paths share
 * runDecodeLoop, which releases the codec and reports finish when it ends.
 */
package com.huawei.hms.mlsdk.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Audio file decoder.
 */
public class AudioDecoder implements AudioDecodeCallbackHolder {
    /**
     * cancel writes this on the caller's thread and the decoding task reads it, so volatile makes
     * the change visible; it is checked only in runDecodeLoop, once an output buffer holds data.
     */
    private volatile boolean stopped = false;

    private DecodeCallback callback;

    /**
     * setSource must be called before start, because startDecoding reads this chunk's flags and
     * data right away.
     */
    private AudioChunk source;

    /**
     * A stream over the source bytes, read only on the pre-6.0 path through fillInputBuffer.
     */
    private ByteArrayInputStream is;

    /**
     * Staging buffer of 4096 bytes, kept in write mode between calls, so its position is the
     * number of bytes held.
     */
    private ByteBuffer buffer;

    private void startDecoding() {
        // Last, silent, interrupted or empty chunks skip the codec: they go unchanged to onChunk
        // and are then finished.
        if (source.isLast() || source.isSilent() || source.isInterrupted() || source.getData().length == 0) {
            AudioLog.info("AudioCodec", "Empty audio, return;");
            callback.onChunk(source);
            callback.onFinish(source.getId());
            return;
        }

        // Data of 1 to 324 bytes is finished without any chunk and without an error.
        if (source.getData().length <= 324) {
            AudioLog.info("AudioCodec", "invalidAudio, return;");
            callback.onFinish(source.getId());
            return;
        }

        // SDK version 6.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stays null if no track has a MIME type starting with audio/.
            MediaFormat format = null;
            MediaExtractor extractor = new MediaExtractor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // If AudioDataSource cannot be attached, the IOException sets extractor to
                    // null, so the check below reports error 203 and finishes.
                    extractor.setDataSource(new AudioDataSource(source));
                } catch (IOException e) {
                    extractor = null;
                }
            }

            if (extractor == null) {
                callback.onError(source.getId(), 203, "Audio decode error: setDataSource err.");
                callback.onFinish(source.getId());
                return;
            }

            // Picks the first track whose MIME type starts with audio/; for example, with tracks
            // [video/avc, audio/mp4a-latm] index 1 is selected, and any later audio tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format_ = extractor.getTrackFormat(i);
                String mime = format_.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = format_;
                    break;
                }
            }
            if (format == null) {
                extractor.release();
                callback.onError(source.getId(), 203,
                        "Audio decode error: MediaFormat err.");
                callback.onFinish(source.getId());
                return;
            }
            // createCodec returns an already started decoder, or null; the extractor is released
            // here because runDecodeLoop, which would otherwise release it, is not reached.
            MediaCodec decoder = createCodec(format);

            if (decoder == null) {
                extractor.release();
                callback.onError(source.getId(), 203,
                        "Audio decode error: createDecoder err.");
                callback.onFinish(source.getId());
                return;
            }

            // runDecodeLoop calls onFinish itself in its finally block, so neither branch calls it
            // again; false means an IllegalStateException ended the loop.
            boolean decodeResult = runDecodeLoop(true, decoder, extractor);
            if (decodeResult) {
                return;
            } else {
                callback.onError(source.getId(), 203,
                        "Audio decode error: createDecoder err.");
                return;
            }
        }

        // SDK version below 6.0
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1);
        format.setLong(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec decoder = createCodec(format);

        if (decoder == null) {
            callback.onError(source.getId(), 203,
                    "Audio decode error: createDecoder err.");
            callback.onFinish(source.getId());
            return;
        }

        // Passing false makes runDecodeLoop take input from fillInputBuffer; the null extractor is
        // never touched on that path.
        boolean decodeResult = runDecodeLoop(false, decoder, null);
        if (decodeResult) {
            return;
        } else {
            callback.onError(source.getId(), 203,
                    "Audio decode error: createDecoder err.");
            return;
        }
    }

    /**
     * Tops up the staging buffer from is until the buffer is full or the stream ends, then copies
     * up to 1620 bytes into outBuffer and returns that count; it returns -1 once both the stream
     * and the buffer are empty, which runDecodeLoop treats as the end of input.
     */
    private int fillInputBuffer(ByteBuffer outBuffer) {
        // fill buffer from input stream
        while (true) {
            if (buffer == null) {
                AudioLog.debug("AudioCodec", "readSampleData mByteBuffer is null");
                break;
            }
            // In write mode, remaining is the free space, so zero means the buffer is full.
            int toRead = buffer.remaining();
            if (toRead == 0) {
                break;
            }
            byte[] readBytes = new byte[toRead];
            int read;
            try {
                read = is.read(readBytes);
            } catch (IOException e) {
                AudioLog.error("AudioCodec",
                        MessageBuilder.create("read byte array input stream exception").append(e.getMessage())
                                .toString());
                // A read error is treated as zero bytes read.
                read = 0;
            }
            AudioLog.debug("AudioCodec", "readSampleData read from stream " + read);
            if (read > 0) {
                buffer.put(readBytes, 0, read);
            } else if (read == -1) {
                break;
            }
        }

        // read from the byte buffer
        if (buffer == null) {
            AudioLog.debug("AudioCodec", "mByteBuffer is null");
            return -1;
        }
        // A position of zero in write mode means no bytes are held and the stream has nothing more
        // to add.
        if (buffer.position() == 0) {
            // finish
            return -1;
        }
        AudioLog.debug("AudioCodec",
                MessageBuilder.create("readSampleData outBuffer.remaining()=").append(outBuffer.remaining())
                        .toString());

        // read at most 1620 buffered bytes
        int bufferedLength = buffer.capacity() - buffer.remaining();
        int size = 1620;
        if (bufferedLength < size) {
            size = bufferedLength;
        }
        byte[] outBytes = new byte[size];
        AudioLog.debug("AudioCodec", MessageBuilder.create("outBytes.length=").append(outBytes.length).toString());
        ((Buffer) buffer).flip();
        buffer.get(outBytes);
        outBuffer.put(outBytes);
        buffer.compact();
        return outBytes.length;
    }

    /**
     * Creates a decoder for the format's MIME type, configures it with no surface, no crypto and
     * no flags, and starts it; it returns null if creation throws IOException.
     */
    private MediaCodec createCodec(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (IOException e) {
            decoder = null;
        }
        return decoder;
    }

    /**
     * Each pass queues at most one input buffer, until input ends, and then takes at most one
     * output buffer, each step waiting up to 5000 µs; decoded bytes go to onChunk as type 2 chunks
     * tied to source. A format of true means input comes from the extractor. It returns true when
     * output ends or the decode is cancelled, and false on IllegalStateException.
     */
    private boolean runDecodeLoop(boolean format, MediaCodec decoder, android.media.MediaExtractor extractor) {
        AudioLog.info("AudioCodec", "A segment of audio starts to be decoded.");
        // start decoding
        final long kTimeOutUs = 5000;
        // These are array-style buffer accessors; the output array is fetched again when the codec
        // reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        try {
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    int inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        int sampleSize;
                        if (format) {
                            sampleSize = extractor.readSampleData(dstBuf, 0);
                        } else {
                            sampleSize = fillInputBuffer(dstBuf);
                        }
                        // A negative size queues an empty buffer flagged END_OF_STREAM; after that
                        // no more input is queued, and the loop keeps draining until the output
                        // side also carries the flag.
                        if (sampleSize < 0) {
                            AudioLog.debug("AudioCodec", "Saw input EOS.");
                            sawInputEOS = true;
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            if (format) {
                                // The extractor path keeps each sample's timestamp and then
                                // advances; the byte path has no timestamps and passes -1.
                                long presentationTimeUs = extractor.getSampleTime();
                                decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                extractor.advance();
                            } else {
                                decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, -1, 0);
                            }
                        }
                    }
                }

                int res = decoder.dequeueOutputBuffer(info, kTimeOutUs);
                if (res >= 0) {
                    int outputBufIndex = res;
                    // Codec config buffers hold no audio, so they are released and skipped;
                    // continue also skips the end-of-stream check for that buffer.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        AudioLog.debug("AudioCodec", "audio encoder: codec config buffer");
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                        continue;
                    }
                    if (info.size != 0) {
                        // audio data
                        ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                        ((Buffer) outputBuffer).position(info.offset);
                        ((Buffer) outputBuffer).limit(info.offset + info.size);
                        final byte[] outData = new byte[info.size];
                        outputBuffer.get(outData);

                        // Returning true here still runs finally, which stops and releases the
                        // codec and calls onFinish, so a cancelled decode ends with a finish and
                        // no error.
                        if (stopped) {
                            return true;
                        }

                        callback.onChunk(new AudioChunk.Builder().setSource(source).setData(outData)
                                .setType(2).build());
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        AudioLog.debug("AudioCodec", "saw output EOS.");
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Output indexes refer to the new array, so it is fetched again before any
                    // further output is read.
                    codecOutputBuffers = decoder.getOutputBuffers();
                    AudioLog.debug("AudioCodec", "output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    AudioLog.debug("AudioCodec", "output format has changed to " + outFormat);
                }
            }
        } catch (IllegalStateException e) {
            // Codec state errors end the loop with false, and startDecoding then reports error
            // 203.
            AudioLog.error("AudioCodec",
                    MessageBuilder.create("startDecode gets an exception: ").append(e.getMessage()).toString());
            return false;
        } finally {
            decoder.stop();
            decoder.release();
            if (format) {
                extractor.release();
            }
            // Runs on every exit, including cancel and failure; on failure the caller sends
            // onError after this, so onFinish arrives before onError.
            callback.onFinish(source.getId());
        }
        return true;
    }

    public void start() {
        // Decoding runs on the TaskExecutor, so start returns before any callback fires; setSource
        // and setCallback must come first.
        TaskExecutor.getInstance().execute(new DecodeTask());
    }

    public void setSource(AudioChunk src) {
        // Each call resets the staging buffer and the stream, so one decoder can be reused for a
        // new chunk.
        buffer = ByteBuffer.allocate(4096);
        source = src;
        is = new ByteArrayInputStream(source.getData());
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        // This only stops the delivery of later output chunks; it has no effect on the
        // pass-through and early-exit cases in startDecoding.
        stopped = true;
    }

    /**
     * Wraps startDecoding so that it runs off the caller's thread.
     */
    public class DecodeTask implements Runnable {
        @Override
        public void run() {
            startDecoding();
        }
    }
}
