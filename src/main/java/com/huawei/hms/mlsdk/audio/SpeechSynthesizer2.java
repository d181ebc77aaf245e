/*
 * Turns text into speech through an HTTP service: startSpeechSynthesis builds a JSON request from
 * the engine settings, registers a fresh OkHttp client under the task id and queues a
 * SynthesisTask, which runs doSynthesis on the executor. doSynthesis posts the request and maps
 * transport and cloud failures to listener errors. Otherwise it reads the binary body segment by
 * segment, passing audio to deliverAudio and progress to notifyEvent. clientsByTask is shared by
 * starting, finishing and stopping tasks and is guarded by its own monitor; stopSpeechSynthesis
 * adds every registered id to filters, and the read loop stops once isFiltered reports the task.
 */
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.mlsdk.tts.engine.common.TtsEngineConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;

public class SpeechSynthesizer2 extends SynthesisEngine {

    /**
     * Maps each task id to the client created for it. An entry lives from start until the task's
     * own finish or a stop, and whichever of the two removes it under the lock also sends onEnd.
     */
    private final Map<String, OkHttpClient> clientsByTask = new HashMap<>();
    private TtsConfig ttsConfig;
    /**
     * Replaced on every start, so it holds only the latest input.
     */
    private TtsInput currentInput;

    public SpeechSynthesizer2() {
        this.ttsConfig = new TtsConfig();
        // The audio format is not set here because startSpeechSynthesis derives it from the person
        // on every start.
        engine = new TtsEngineConfig().setPerson("Female-zh").setPitch(1.0f).setSampleRate(16000).setSpeed(1.0f).setVolume(1.0f);
    }

    /**
     * Silently drops the error when the listener has been cleared or the task is filtered.
     */
    private void sendErrorResult(String taskId, int cause, String msg) {
        if (listener == null) {
            AudioLog.w("SynthesisEngine", "sendErrorResult listener has been clear");
            return;
        }
        if (isFiltered(taskId)) {
            return;
        }
        listener.onError(taskId, cause, msg);
    }

    /**
     * Runs one blocking request on the executor thread and reports the result through the
     * listener: a 103 JSON error, a transport or HTTP error, a cloud error, or an audio stream
     * framed by notifyEvent codes 0 and 1.
     */
    private void doSynthesis(OkHttpClient client, SynthesisEvent request, TtsRequest input) {
        String requestJson;
        String taskId = request.getTaskId();
        try {
            requestJson = input.toJson().toString();
            AudioLog.d("SynthesisEngine", "requestJson:" + requestJson);
        } catch (JSONException e) {
            sendErrorResult(taskId, 103, "get Json string wrong");
            return;
        }

        // 发送请求
        if (!TextUtils.isEmpty(requestJson)) {
            Response response;
            long start = System.currentTimeMillis();
            HttpResult resultData;

            // Non-concurrent requests post one at a time under this instance's lock; only the post
            // is locked, not the stream reading below.
            if (request.isConcurrent()) {
                resultData = TtsHttpClient.InstanceHolder.getInstance().postWithFallback(client, "/v1/tts/text2audio", requestJson);
            } else {
                synchronized (this) {
                    resultData = TtsHttpClient.InstanceHolder.getInstance().postWithFallback(client, "/v1/tts/text2audio", requestJson);
                }
            }
            long endTime = System.currentTimeMillis();
            AudioLog.d("SynthesisEngine", "Network request duration:" + (endTime - start));

            response = resultData.getResponse();
            // No response at all, so the error code picks the report: 3 is sent as 104, an unknown
            // code as 105, and 1, 2 or 4 as 198 with a matching message.
            if (response == null) {
                AudioLog.e("SynthesisEngine", "Speech synthesis request failed!");
                String errorMsg;

                int status = resultData.getErrorCode();
                switch (status) {
                    case 1:
                        errorMsg = "Failed to receive streams.Reason: " + resultData.getErrorMessage();
                        break;
                    case 2:
                        errorMsg = "the call has already been executed";
                        break;
                    case 3:
                        sendErrorResult(taskId, 104, "The network is unavailable.");
                        return;
                    case 4:
                        errorMsg = "Socket connection timed out.";
                        break;
                    default:
                        sendErrorResult(taskId, 105, "network no response");
                        return;
                }
                sendErrorResult(taskId, 198, errorMsg);
                return;
            }

            // Non-2xx status: report the cloud's own code if the body is a parsable error,
            // otherwise report the HTTP status itself as the cause.
            if (!response.isSuccessful()) {
                // 尝试获取error code
                TtsResponseReader errResponseReader = new TtsResponseReader(response);
                if (!handleErrorResponse(request, errResponseReader)) {
                    AudioLog.e("SynthesisEngine", "HTTP ERROR:" + response.code());
                    sendErrorResult(request.getTaskId(), response.code(), "http error.");
                }
                response.close();
                return;
            }

            TtsResponseReader reader = new TtsResponseReader(response);
            // Only an octet-stream body is read as segments; any other successful body is tried as
            // a JSON error, falling back to 199.
            if (reader.isAudioStream()) {
                // Counter passed to deliverAudio. Starting at -1 makes the first pass 0, which
                // sends start event 0 and splits the first segment into chunks.
                int index = -1;

                // Its negation becomes the "interrupted" flag of the final event.
                boolean completed = false;
                boolean left = false;
                // Once set, the bandwidth check is skipped, so onFailure 113001 is sent at most
                // once per request.
                boolean networkSlow = false;
                // For format 9 outside zh-Hans and en-US, this holds the last 432 bytes of the
                // previous segment, to be prepended to the next one.
                byte[] needAppend = null;
                boolean needAppendFlag = false;
                // Last header whose text range was reported; range event 2 is sent only when the
                // range changes.
                SegmentHeader previousHeader = null;

                int startOffset = 0;
                int currentLength = 0;
                try {
                    // Each pass reads one header and then its payload; the loop also ends when the
                    // task becomes filtered between segments.
                    while (!left && !isFiltered(taskId)) {
                        index++;
                        if (index == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("playExter", request.isPlayExternal());
                            notifyEvent(request.getTaskId(), 0, bundle);
                        }
                        SegmentHeader header = reader.readSegmentHeader();
                        // A faulty segment reports 102 and ends the loop if its more flag is 0;
                        // otherwise the next pass reads the next header.
                        if (header.getErrCode() != 0 || header.getReplyType() != 0) {
                            AudioLog.e("SynthesisEngine", "Error happened during processing this request: getErrCode=" + header.getErrCode() + " getReplyType = " + header.getReplyType());
                            sendErrorResult(taskId, 102, "An audio segment is abnormal.");
                            left = header.getMoreFlag() == 0;
                            continue;
                        }

                        // The text range is reported as start and start plus length; e.g. start 10
                        // and length 5 give startIndex 10 and endIndex 15. The range event is
                        // skipped when playback is external.
                        if (previousHeader == null || header.getStartOffset() != previousHeader.getStartOffset() || header.getCurrentLength() != previousHeader.getCurrentLength()) {
                            startOffset = header.getStartOffset();
                            currentLength = header.getStartOffset() + header.getCurrentLength();
                            AudioLog.i("SynthesisEngine", "TtsResponseHeader start=" + header.getStartOffset() + " len = " + header.getCurrentLength());
                            if (!request.isPlayExternal()) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("startIndex", startOffset);
                                bundle.putInt("endIndex", currentLength);
                                bundle.putBoolean("playExter", request.isPlayExternal());
                                notifyEvent(taskId, 2, bundle);
                            }
                            previousHeader = header;
                        }
                        // Only formats 2 and 9 read a payload here; other formats read nothing
                        // before the next header.
                        int format = engine.getAudioFormat();
                        switch (format) {
                            case 2:
                                if (index == 0) { // 第一段按2000字节分块传递
                                    // For example, a 4500-byte first segment is sent as 2000, 2000
                                    // and 500 bytes with indices 0, 1 and 2; a zero remainder is
                                    // still sent as an empty chunk.
                                    int len = header.getSegmentLength() / 2000;
                                    int remain = header.getSegmentLength() % 2000;

                                    for (int i = 0; i < len; i++) {
                                        deliverAudio(request, reader.readBytes(2000), 2, startOffset, currentLength, index++);
                                    }
                                    deliverAudio(request, reader.readBytes(remain), 2, startOffset, currentLength, index);
                                    break;
                                }
                                // For later segments, a read slower than the audio it carries,
                                // taken as bytes * 1000 / 32000 ms, marks the network slow; e.g.
                                // 16000 bytes make 500 ms, so a read of over 500 ms triggers
                                // onFailure.
                                long start2 = System.currentTimeMillis();
                                byte[] data = reader.readBytes(header.getSegmentLength());
                                long end2 = System.currentTimeMillis();
                                if (!networkSlow) {
                                    int dataLength = data.length;
                                    long requestDuration = end2 - start2;
                                    int time = dataLength * 1000 / 32000;
                                    if ((long) time < requestDuration) {
                                        AudioLog.w("SynthesisEngine", "The current bandwidth is insufficient." + "audioDuration[" + time + "],requestDuration[" + requestDuration + "]");
                                    }
                                    networkSlow = (long) time < requestDuration;
                                    if (networkSlow) {
                                        SynthesisListener currentListener = listener;
                                        if (currentListener != null) {
                                            currentListener.onFailure(taskId, 113001, "Insufficient network bandwidth");
                                        }
                                    }
                                }
                                deliverAudio(request, data, 2, startOffset, currentLength, index);
                                break;
                            case 9:
                                // zh-Hans and en-US segments go out as read. For other languages,
                                // every segment after the first is sent with the previous
                                // segment's last 432 bytes in front; a segment of 432 bytes or
                                // fewer leaves the new carry buffer as allocated.
                                if (request.getLanguage().equals("zh-Hans") || request.getLanguage().equals("en-US")) {
                                    deliverAudio(request, reader.readBytes(header.getSegmentLength()), 9, startOffset, currentLength, index);
                                } else {
                                    if (!needAppendFlag) {
                                        needAppendFlag = true;
                                        needAppend = new byte[432];
                                        byte[] mp3Data = reader.readBytes(header.getSegmentLength());
                                        if (mp3Data.length > 432) {
                                            System.arraycopy(mp3Data, mp3Data.length - 432, needAppend, 0, 432);
                                        }
                                        deliverAudio(request, mp3Data, 9, startOffset, currentLength, index);
                                    } else {
                                        byte[] mp3Data = reader.readBytes(header.getSegmentLength());
                                        byte[] newMp3Data = new byte[needAppend.length + mp3Data.length];
                                        System.arraycopy(needAppend, 0, newMp3Data, 0, needAppend.length);
                                        System.arraycopy(mp3Data, 0, newMp3Data, needAppend.length, mp3Data.length);

                                        needAppend = new byte[432];
                                        if (mp3Data.length > 432) {
                                            System.arraycopy(mp3Data, mp3Data.length - 432, needAppend, 0, 432);
                                        }
                                        deliverAudio(request, newMp3Data, 9, startOffset, currentLength, index);
                                        // The carry-over ends with the last segment.
                                        if (header.getMoreFlag() == 0) {
                                            needAppend = null;
                                            needAppendFlag = false;
                                        }
                                    }
                                }
                            default:
                        }
                        left = header.getMoreFlag() == 0;
                        AudioLog.d("SynthesisEngine", "Has more segment? " + !left);

                    }
                    // Stays false only when the loop stopped because the task was filtered before
                    // the last segment, or when an I/O error skipped this line.
                    if (!isFiltered(taskId) || left) {
                        completed = true;
                    }
                } catch (IOException e) {
                    AudioLog.e("SynthesisEngine", "while getting the buffer, catch an exception: "
                            + e.getClass().getSimpleName() + " "
                            + e.getMessage());
                    sendErrorResult(taskId, 100, "An I/O exception occurred when parsing audio streams.");
                }
                // End event 1 is sent on every stream path, whether the stream finished, was
                // filtered or failed.
                Bundle bundle = new Bundle();
                bundle.putBoolean("interrupted", !completed);
                bundle.putBoolean("playExter", request.isPlayExternal());
                notifyEvent(request.getTaskId(), 1, bundle);
            } else {
                if (!handleErrorResponse(request, reader)) {
                    sendErrorResult(request.getTaskId(), 199, "Unknown Error.");
                }
            }
            response.close();
        } else {
            AudioLog.e("SynthesisEngine", "RequestJson is empty");
            sendErrorResult(taskId, 103, "input is empty");
        }
    }

    /**
     * Returns true only when the body is JSON with retCode and retMsg and retCode is numeric; in
     * that case that code and message are reported. Otherwise, including on a read failure, it
     * returns false and the caller reports its own error.
     */
    private boolean handleErrorResponse(SynthesisEvent request, TtsResponseReader reader) {
        String errMsg = "The error code returned by the cloud cannot be identified.";
        String taskId = request.getTaskId();
        try {
            TtsErrorResponse errorResponse;
            errorResponse = reader.parseError();
            AudioLog.d("SynthesisEngine", "TtsErrorResponse is " + errorResponse);
            if (errorResponse != null) {
                int ttsErrorCode;
                AudioLog.e("SynthesisEngine", "Cloud error code = " + errorResponse.getRetCode());
                ttsErrorCode = Integer.parseInt(errorResponse.getRetCode());
                sendErrorResult(taskId, ttsErrorCode, errorResponse.getRetMsg());
                return true;
            } else {
                AudioLog.e("SynthesisEngine", "Unresolvable error.");
                return false;
            }
        } catch (IOException e) {
            errMsg = "getErrResponse failed" + e.getMessage();
        } catch (NumberFormatException ignored) {}
        AudioLog.e("SynthesisEngine", errMsg);
        return false;
    }

    /**
     * Executor job for one task. It does nothing if the task was filtered before it ran. Otherwise
     * it runs doSynthesis and, if the task is still registered, sends onEnd, passes its client to
     * cancelAll2 and unregisters it. That check runs under the clientsByTask lock, which
     * stopSpeechSynthesis also holds, so each registration gets onEnd from only one of the two.
     */
    public class SynthesisTask implements Runnable {
        private OkHttpClient client;
        private SynthesisEvent request;
        private TtsRequest input;
        private String requestId;

        public SynthesisTask(OkHttpClient client, SynthesisEvent request, TtsRequest ttsRequest) {
            this.client = client;
            this.request = request;
            this.requestId = request.getTaskId();
            this.input = ttsRequest;
        }

        @Override
        public void run() {
            if (isTaskStopped(SpeechSynthesizer2.this, requestId)) {
                return;
            }
            synthesizeFor(SpeechSynthesizer2.this, client, request, input);
            synchronized (getClients(SpeechSynthesizer2.this)) {
                if (getClients(SpeechSynthesizer2.this).containsKey(requestId)) {
                    if (getListener(SpeechSynthesizer2.this) != null) {
                        getSynthesisListener(SpeechSynthesizer2.this).onEnd(requestId);
                    }
                    TtsHttpClient.InstanceHolder.getInstance().cancelAll2((OkHttpClient) getClients(SpeechSynthesizer2.this).get(requestId));
                    getClients(SpeechSynthesizer2.this).remove(requestId);
                }
            }
        }
    }

    @Override
    public TtsEngineConfig getEngineConfig() {
        return engine;
    }

    /**
     * Sends onStart on the caller's thread, then queues the work. The format is recomputed from
     * the person and copied to ttsConfig as the codec, so a format given through
     * updateEngineConfig is replaced here.
     */
    @Override
    public void startSpeechSynthesis(SynthesisEvent request) {
        AudioLog.d("SynthesisEngine", "startSpeechSynthesis|event=" + request);
        SynthesisListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStart(request.getTaskId());
        }
        TtsEngineConfig engineConfig = engine;
        engineConfig.setAudioFormat(AudioFormatUtil.getFormat(engineConfig.getPerson()));
        ttsConfig.setCodec(engine.getAudioFormat());

        currentInput = new TtsInput(request.getText(), request.getLanguage());
        TtsRequest input = new TtsRequest(currentInput, ttsConfig);
        OkHttpClient client = TtsHttpClient.InstanceHolder.getInstance().createClient();
        // Registered before the task is queued, so a stop issued before the task runs still finds
        // its client.
        synchronized (clientsByTask) {
            clientsByTask.put(request.getTaskId(), client);
        }

        SynthesisTask task = new SynthesisTask(client, request, input);
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * Swaps the engine config and copies person, pitch, speed, volume and format into the shared
     * ttsConfig. Requests built earlier hold this same ttsConfig, so a change made before their
     * doSynthesis serializes it reaches them too.
     */
    @Override
    public void updateEngineConfig(TtsEngineConfig engineConfig) {
        engine = engineConfig;
        ttsConfig
                .setPerson(engineConfig.getPerson())
                .setPitch(engine.getPitch())
                .setSpeed(engine.getSpeed())
                .setVolume(engine.getVolume())
                .setCodec(engine.getAudioFormat());
    }


    /**
     * For each registered task, under the clientsByTask lock, adds the id to filters, passes its
     * client to cancelAll2 and sends onEnd. It then empties the map, so finishing tasks skip their
     * own onEnd.
     */
    @Override
    public void stopSpeechSynthesis() {
        AudioLog.i("SynthesisEngine", "stopSpeechSynthesis taskRecording:" + clientsByTask.size());
        synchronized (clientsByTask) {
            for (Map.Entry<String, OkHttpClient> entry : clientsByTask.entrySet()) {
                ((List) filters).add(entry.getKey());
                TtsHttpClient.InstanceHolder.getInstance().cancelAll2(entry.getValue());
                SynthesisListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onEnd(entry.getKey());
                }
            }
            clientsByTask.clear();
        }
    }

    /**
     * Static accessors used by SynthesisTask; getClients returns the live map itself, not a copy.
     */
    public static Map getClients(SpeechSynthesizer2 object) {
        return object.clientsByTask;
    }

    public static void synthesizeFor(SpeechSynthesizer2 object, OkHttpClient client, SynthesisEvent request, TtsRequest input) {
        object.doSynthesis(client, request, input);
    }

    public static boolean isTaskStopped(SpeechSynthesizer2 object, String taskId) {
        return object.isFiltered(taskId);
    }

    public static SynthesisListener getListener(SpeechSynthesizer2 object) {
        return object.listener;
    }

    public static SynthesisListener getSynthesisListener(SpeechSynthesizer2 object) {
        return object.listener;
    }
}
