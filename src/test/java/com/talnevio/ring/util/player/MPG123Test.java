package com.talnevio.ring.util.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MPG123Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // tone.mp3: 2 s of a rising tone, 22050 Hz mono, 32 kbit/s, behind an ID3v2 tag
    private byte[] tone() throws Exception {
        InputStream in = getClass().getResourceAsStream("tone.mp3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // reads as AudioTrackPlayer does, until readSamples answers 0
    private short[] readAll(MPG123 decoder) throws Exception {
        short[] pcm = new short[5120];
        short[] all = new short[0];
        while (decoder.readSamples(pcm, 0, pcm.length) > 0) {
            all = Arrays.copyOf(all, all.length + pcm.length);
            System.arraycopy(pcm, 0, all, all.length - pcm.length, pcm.length);
        }
        return all;
    }

    @Test
    public void decodesTheSound() throws Exception {
        File file = folder.newFile("tone.mp3");
        Files.write(file.toPath(), tone());
        MPG123 decoder = new MPG123(file.getPath());

        assertTrue(decoder.getFile() != 0);
        assertEquals(22050, decoder.getRate());
        assertEquals(1, decoder.getNumChannels());
        assertEquals(2.0, decoder.getDuration(), 0.2);
        short[] pcm = readAll(decoder);
        assertEquals(2.0, decoder.getPosition(), 0.3);
        assertEquals(decoder.getPosition() * 22050, pcm.length, 0.5);
        int peak = 0;
        for (short s : pcm) {
            peak = Math.max(peak, Math.abs(s));
        }
        assertTrue("peak " + peak, peak > 4000);
    }

    @Test
    public void waitsAtACutFrameAndGoesOnWhenTheRestArrives() throws Exception {
        byte[] tone = tone();
        File whole = folder.newFile("whole.mp3");
        Files.write(whole.toPath(), tone);
        short[] expected = readAll(new MPG123(whole.getPath()));

        // 4200 lies inside a frame (frames are 104 or 105 bytes long), as a download stops anywhere
        File growing = folder.newFile("growing.mp3");
        Files.write(growing.toPath(), Arrays.copyOf(tone, 4200));
        MPG123 decoder = new MPG123(growing.getPath());
        short[] first = readAll(decoder);
        assertTrue(first.length > 0 && first.length < expected.length);
        assertEquals(0, decoder.readSamples(new short[5120], 0, 5120));

        FileOutputStream out = new FileOutputStream(growing, true);
        out.write(tone, 4200, tone.length - 4200);
        out.close();
        short[] rest = readAll(decoder);
        short[] both = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, both, first.length, rest.length);
        assertArrayEquals(expected, both);
    }

    @Test
    public void aMissingOrForeignFileIsNotOpened() throws Exception {
        assertEquals(0, new MPG123(new File(folder.getRoot(), "none.mp3").getPath()).getFile());
        File text = folder.newFile("page.html");
        Files.write(text.toPath(), "<html>404</html>".getBytes("UTF-8"));
        assertEquals(0, new MPG123(text.getPath()).getFile());
    }
}
