package app.media;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// WAV文件头（44字节，小端序），用于把录音的PCM数据保存为WAV文件
public class WavHeader {
    public int chunkSize;
    public int fmtChunkSize;
    public short audioFormat;
    public short numChannels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public int dataSize;

    public byte[] toBytes() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes("US-ASCII")).putInt(chunkSize).put("WAVE".getBytes("US-ASCII"));
        buffer.put("fmt ".getBytes("US-ASCII")).putInt(fmtChunkSize).putShort(audioFormat).putShort(numChannels);
        buffer.putInt(sampleRate).putInt(byteRate).putShort(blockAlign).putShort(bitsPerSample);
        buffer.put("data".getBytes("US-ASCII")).putInt(dataSize);
        return buffer.array();
    }
}
