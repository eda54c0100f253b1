package com.talnevio.ring.util.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes an MP3 file to 16-bit PCM with JLayer. The file may still be growing while it is
 * downloaded: a frame reaches the decoder only once all its bytes are on disk, so the decoder
 * never sees a cut frame and goes on from the same place when more bytes have arrived.
 */
public class MPG123 {
    private File path;
    private RandomAccessFile file;
    private Bitstream bitstream;
    private Decoder decoder = new Decoder();
    // 首帧位置（跳过 ID3v2 标签）、下一帧位置、交给解码器的字节终点、解码器已读到的位置
    private long start;
    private long next;
    private long limit;
    private long fed;
    private int rate;
    private int channels;
    private int bitrate;
    // 已解码、尚未交给调用者的样本
    private short[] pending = new short[0];
    private int pendingLength;
    // 已交给调用者的样本数（各声道合计）
    private long samplesRead;

    public MPG123(String filePath) {
        path = new File(filePath);
        try {
            file = new RandomAccessFile(path, "r");
            byte[] id3 = new byte[10];
            if (file.read(id3) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                start = 10 + ((id3[6] & 0x7F) << 21 | (id3[7] & 0x7F) << 14 | (id3[8] & 0x7F) << 7 | (id3[9] & 0x7F));
            }
            int header = header(start);
            if (frameLength(header) <= 0) {
                file.close();
                file = null;
                return;
            }
            int version = version(header);
            rate = Header.frequencies[version][(header >>> 10) & 3];
            channels = ((header >>> 6) & 3) == Header.SINGLE_CHANNEL ? 1 : 2;
            bitrate = Header.bitrates[version][3 - ((header >>> 17) & 3)][(header >>> 12) & 15];
            next = limit = fed = start;
            bitstream = new Bitstream(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = (int) Math.min(len, limit - fed);
                    if (n <= 0) {
                        return -1;
                    }
                    file.seek(fed);
                    n = file.read(b, off, n);
                    if (n > 0) {
                        fed += n;
                    }
                    return n;
                }
            });
        } catch (IOException e) {
            close();
            file = null;
        }
    }

    /** Closes the file; the rate, channels and position stay readable. */
    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
    }

    /** 0 when the file could not be opened as MP3. */
    public int getFile() {
        return file == null ? 0 : 1;
    }

    public int getRate() {
        return rate;
    }

    public int getNumChannels() {
        return channels;
    }

    /** Seconds, from the bytes on disk so far and the first frame's bitrate. */
    public float getDuration() {
        return (path.length() - start) * 8f / bitrate;
    }

    /** Seconds of sound handed out so far. */
    public float getPosition() {
        return (float) samplesRead / channels / rate;
    }

    /**
     * Fills samples[offset, offset + length) with interleaved PCM and answers length, or answers
     * 0 while fewer whole frames are on disk than that needs (the caller writes whole buffers).
     */
    public int readSamples(short[] samples, int offset, int length) throws IOException, JavaLayerException {
        while (pendingLength < length) {
            int size = frameLength(header(next));
            if (size <= 0 || path.length() < next + size) {
                return 0;
            }
            next += size;
            limit = next;
            Header frame = bitstream.readFrame();
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(frame, bitstream);
            bitstream.closeFrame();
            if (pendingLength + out.getBufferLength() > pending.length) {
                pending = Arrays.copyOf(pending, pendingLength + out.getBufferLength());
            }
            System.arraycopy(out.getBuffer(), 0, pending, pendingLength, out.getBufferLength());
            pendingLength += out.getBufferLength();
        }
        System.arraycopy(pending, 0, samples, offset, length);
        pendingLength -= length;
        System.arraycopy(pending, length, pending, 0, pendingLength);
        samplesRead += length;
        return length;
    }

    // 读取 pos 处的 4 字节帧头，不足 4 字节时为 0
    private int header(long pos) throws IOException {
        if (file.length() < pos + 4) {
            return 0;
        }
        file.seek(pos);
        return file.readInt();
    }

    // JLayer 的版本序号：MPEG1、MPEG2 或 MPEG2.5
    private static int version(int header) {
        int bits = (header >>> 19) & 3;
        return bits == 3 ? Header.MPEG1 : bits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF;
    }

    // 帧长（含帧头），与 JLayer 的算法相同；不是帧头时为 -1
    private static int frameLength(int header) {
        int layer = 4 - ((header >>> 17) & 3);
        int index = (header >>> 12) & 15;
        int frequency = (header >>> 10) & 3;
        int padding = (header >>> 9) & 1;
        if ((header & 0xFFE00000) != 0xFFE00000 || ((header >>> 19) & 3) == 1 || layer == 4
                || index == 0 || index == 15 || frequency == 3) {
            return -1;
        }
        int version = version(header);
        int bitrate = Header.bitrates[version][layer - 1][index];
        int hz = Header.frequencies[version][frequency];
        if (layer == 1) {
            return (12 * bitrate / hz + padding) * 4;
        }
        int size = 144 * bitrate / hz;
        if (version != Header.MPEG1) {
            size >>= 1;
        }
        return size + padding;
    }
}
