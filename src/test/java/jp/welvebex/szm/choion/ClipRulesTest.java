/*
 * Checks the audio rules behind voice clips. A registry built over a small WAV written to a
 * temporary folder must turn milliseconds into whole frames, trim all-zero frames at both ends,
 * and return null for silent or unknown clips. It must also read a clip that lies before the
 * position the stream has already reached. A chunk reader must decode and encode 16-bit samples in
 * both byte orders, and a playback worker must fade an old clip out, both channels alike, when a
 * new one arrives.
 */
package jp.welvebex.szm.choion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.welvebex.szm.choion.swt.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that voice clips rest on. */
public class ClipRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a registry over a 16-bit stereo WAV of these bytes, at the given rate */
	ResourceSoundClipRegistry registry(float rate, int... values) throws Exception {
		// Each int is cut to one byte, so the values are raw sample bytes; at 4 bytes a frame (16
		// bits, 2 channels) the frame count passed below is data.length / 4.
		byte[] data = new byte[values.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) values[i];
		File f = tmp.newFile("clips.wav");
		// Signed, little-endian, 16-bit stereo: the byte values given by each test are laid out as
		// left low, left high, right low, right high.
		AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 4),
				AudioFileFormat.Type.WAVE, f);
		return new ResourceSoundClipRegistry(f.toURI().toURL());
	}

	@Test
	public void millisecondsBecomeWholeFrames() throws Exception {
		ResourceSoundClipRegistry reg = registry(44100, 0, 0, 0, 0);
		// At 44100 Hz, 10 ms is 441 frames of 4 bytes, 1764 bytes; 1 ms is 44.1 frames, and 176 is
		// 44 whole frames, so the fraction is dropped rather than kept as a partial frame.
		assertEquals(1764, reg.ms2byte(10));
		assertEquals(176, reg.ms2byte(1)); // 44.1 frames
	}

	@Test
	public void trimDropsWholeZeroFramesAtBothEnds() throws Exception {
		// at 1000 Hz a millisecond is one 4-byte frame
		ResourceSoundClipRegistry reg = registry(1000, 0, 0, 0, 0, 0, 0, 5, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0);
		reg.addClip("trimmed", 0, 5, true);
		reg.addClip("kept", 0, 5, false);
		reg.addClip("silent", 3, 3, true);
		byte[] trimmed = { 0, 0, 5, 0, 7, 0, 0, 0 };
		assertArrayEquals(trimmed, reg.getClipData("trimmed"));
		// Asked a second time, the same clip must give the same bytes.
		assertArrayEquals(trimmed, reg.getClipData("trimmed"));
		assertEquals(20, reg.getClipData("kept").length);
		// Frames 3 to 5 hold only zeros, so trimming leaves nothing and the clip comes back as
		// null.
		assertNull(reg.getClipData("silent"));
		assertNull(reg.getClipData("unknown"));
		assertNull(reg.getExceptionState());
	}

	@Test
	public void aClipBeforeTheStreamPositionIsReadFromTheStart() throws Exception {
		// Three frames of values 1, 2 and 3; reading third first moves past first, which must
		// still come back whole.
		ResourceSoundClipRegistry reg = registry(1000, 1, 0, 1, 0, 2, 0, 2, 0, 3, 0, 3, 0);
		reg.addClip("first", 0, 1, false);
		reg.addClip("third", 2, 1, false);
		assertArrayEquals(new byte[] { 3, 0, 3, 0 }, reg.getClipData("third"));
		assertArrayEquals(new byte[] { 1, 0, 1, 0 }, reg.getClipData("first"));
		assertArrayEquals(new byte[] { 3, 0, 3, 0 }, reg.getClipData("third"));
	}

	@Test
	public void chunkReaderReadsAndWritesBothByteOrders() {
		// le and be differ only in byte order, so the same sample values must come back from bytes
		// in opposite order.
		AudioChunkReader le = new AudioChunkReader(new AudioFormat(44100, 16, 2, true, false));
		AudioChunkReader be = new AudioChunkReader(new AudioFormat(44100, 16, 2, true, true));
		byte[] l = { 0x34, 0x12, (byte) 0xfe, (byte) 0xff };
		byte[] b = { 0x12, 0x34, (byte) 0xff, (byte) 0xfe };
		assertEquals(0x1234, le.readChunk(l, 0, 0));
		// 0xfe then 0xff read little-endian is 0xfffe, which as a signed 16-bit value is -2.
		assertEquals(-2, le.readChunk(l, 0, 1));
		assertEquals(0x1234, be.readChunk(b, 0, 0));
		assertEquals(-2, be.readChunk(b, 0, 1));
		// Frame 1, channel 1 is bytes 6 and 7, 0xff 0xfe, which big-endian is -2.
		assertEquals(-2, be.readFrameChunk(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xfe }, 1, 1));
		byte[] out = new byte[4];
		// The second argument is a byte offset: channel 1 of frame 0 starts at byte 2.
		le.writeChunk(out, 0, 0x1234);
		le.writeChunk(out, 2, -2);
		assertArrayEquals(l, out);
		be.writeChunk(out, 0, 0x1234);
		be.writeChunk(out, 2, -2);
		assertArrayEquals(b, out);
	}

	@Test
	public void aNewClipFadesTheOldOneOutChannelByChannel() throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
		SourceDatalineWorker2 worker = new SourceDatalineWorker2(format);
		worker.start();
		// 32000 bytes are 8000 frames, one second at 8000 Hz, so the silent frame pushed 100 ms
		// later arrives while the tone is still playing.
		ByteBuffer old = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
		while (old.hasRemaining())
			old.putShort((short) 1000).putShort((short) -1000);
		worker.push(old.array());
		Thread.sleep(100);
		worker.push(new byte[4]);
		Thread.sleep(200);
		worker.close();
		File rec = TestApp.recording("8000Hz-16bit-2ch.raw");
		ShortBuffer played = ByteBuffer.wrap(Files.readAllBytes(rec.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		int faded = 0;
		while (played.hasRemaining()) {
			short left = played.get(), right = played.get();
			// left == -right for every sample shows both channels are scaled by the same fade; the
			// faded count counts samples strictly between 0 and 1000.
			assertTrue(left >= 0 && right <= 0 && left == -right);
			if (0 < left && left < 1000)
				faded++;
		}
		assertTrue(faded > 50);
	}
}
