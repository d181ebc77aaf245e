/*
 * Receives the synthesized audio chunks for one synthesis event and passes them back through the
 * engine. The first chunk also sends a type 0 event with the external-play flag and reports its
 * text range. Every chunk is forwarded as audio together with its index.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import android.os.Bundle;

import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;
import com.huawei.hms.mlsdk.audio.SynthesisEvent;

import java.util.Arrays;

public class AudioResultWriter implements AudioSink {
    public final SynthesisEngineOffline engine;
    public final SynthesisEvent event;

    public AudioResultWriter(SynthesisEngineOffline engine, SynthesisEvent event) {
        this.engine = engine;
        this.event = event;
    }

    @Override
    public void write(byte[] data, int start, int end) {


        // The engine resets the index to -1 for each request, so the first write moves it to 0.
        // The old value returned here is ignored.
        engine.nextChunkIndex();

        if (engine.getChunkIndex() == 0) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("playExter", event.isPlayExternal());
            engine.sendEvent(event.getText(), 0, bundle);

            // sendRange stores start and end on the engine, so the check below is false for this
            // same chunk and its range is not reported twice.
            engine.sendRange(start, end, event);
        }

        // Unless the audio is played externally, a new range is reported
        // when both of its bounds differ from the last reported range.

        if (!event.isPlayExternal() && engine.getRangeStart() != start && engine.getRangeEnd() != end) {
            engine.sendRange(start, end, event);
        }

        AudioLog.debug("SynthesisEngine", MessageBuilder.of("audio result = ").append(Arrays.toString(data)).toString());
        engine.sendAudioChunk(event, data, 2, start, end, engine.getChunkIndex());
    }
}
