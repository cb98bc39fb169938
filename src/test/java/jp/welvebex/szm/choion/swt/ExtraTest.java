/*
 * Builds an Extra/voices folder before the tests, with two generated WAV banks and an extra.xml of
 * five programs, and deletes it after the class. The tests check the EXTRA menu, the doremi7,
 * lalala and doremi1 allocations, and programs whose bank is undeclared or unreadable. Each clip
 * holds one sample value, so plays can tell which clip sounded by counting that value's samples in
 * the 8000 Hz mono recording.
 */
package jp.welvebex.szm.choion.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.eclipse.swt.widgets.MenuItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: voice programs from Extra/<folder>/extra.xml, played from their WAV clips. */
public class ExtraTest {
	static final File EXTRA = new File("Extra");
	static final String VOICE = "8000Hz-16bit-1ch.raw";
	TestApp t;

	/** one clip every 100 ms; a clip is 30 ms of the value, between 10 ms of silence each side */
	static void wav(File f, int... values) throws Exception {
		// Each value fills 800 samples, 100 ms at 8000 Hz, of which samples 80 to 319, 240 in all,
		// hold it and the rest are zero.
		ByteBuffer b = ByteBuffer.allocate(values.length * 1600).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			for (int i = 0; i < 800; i++)
				b.putShort((short) (80 <= i && i < 320 ? v : 0));
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), format, values.length * 800),
				AudioFileFormat.Type.WAVE, f);
	}

	static String bank(String id, String ref, String configurer, int noteStart, int noteEnd) {
		// Every bank uses step 100 and clipLength 50; only the id, file, configurer and note range
		// differ.
		return "<SoundClipBank id='" + id + "' ref='" + ref + "' configurer='" + configurer + "'>"
				+ "<property key='step' value='100'/><property key='clipLength' value='50'/>"
				+ "<property key='noteStart' value='" + noteStart + "'/><property key='noteEnd' value='"
				+ noteEnd + "'/></SoundClipBank>";
	}

	@BeforeClass
	public static void makeExtra() throws Exception {
		File dir = new File(EXTRA, "voices");
		dir.mkdirs();
		// doremi7 clips of notes 59 to 65 hold note * 10 + degree; doremi1 ones 1000 + note
		int[] seven = new int[49];
		for (int i = 0; i < seven.length; i++)
			seven[i] = (59 + i / 7) * 10 + i % 7;
		wav(new File(dir, "seven.wav"), seven);
		wav(new File(dir, "one.wav"), 1060, 1061, 1062);
		Files.write(new File(dir, "extra.xml").toPath(), ("<extra>"
				+ bank("seven", "seven.wav", "doremi7", 59, 65) + bank("one", "one.wav", "doremi1", 60, 62)
				+ bank("lost", "lost.wav", "doremi1", 60, 62)
				+ "<program id='x.doremi' allocate='doremi7' soundbank='seven' label='ドレミの声'/>"
				+ "<program id='x.lalala' allocate='lalala' soundbank='seven' label='ラララの声'/>"
				+ "<program id='x.one' allocate='doremi1' soundbank='one' label='ひとつの声'/>"
				+ "<program id='x.nobank' allocate='doremi7' soundbank='none' label='バンクなし'/>"
				+ "<program id='x.lost' allocate='doremi1' soundbank='lost' label='読めない声'/>"
				+ "</extra>").getBytes("UTF-8"));
	}

	@AfterClass
	public static void removeExtra() {
		// The files go first because File.delete removes only an empty folder.
		for (File f : new File(EXTRA, "voices").listFiles())
			f.delete();
		new File(EXTRA, "voices").delete();
		EXTRA.delete();
	}

	@Before
	public void open() throws Exception {
		t = new TestApp();
	}

	@After
	public void close() {
		t.close();
	}

	/**
	 * plays the key, asserts that the voice line recorded the whole clip of that value, and returns
	 * the status that the key showed
	 */
	String plays(char key, int value) throws Exception {
		// The status is read right after the key, before any pumping.
		t.key(key, 0);
		String shown = t.status2();
		int count = 0;
		// Pumps in 50 ms steps, up to 40 times, until 240 samples of the value appear; the count
		// covers the whole file, so each value can be asserted only once a test.
		for (int wait = 0; wait < 40 && count < 240; wait++) {
			TestApp.pump(50);
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(TestApp.recording(VOICE).toPath()))
					.order(ByteOrder.LITTLE_ENDIAN);
			count = 0;
			while (b.remaining() > 1)
				if (b.getShort() == value)
					count++;
		}
		assertEquals("samples of " + value, 240, count);
		return shown;
	}

	@Test
	public void extraMenuListsTheProgramsByLabel() {
		assertEquals(Arrays.asList("ドレミの声", "ラララの声", "ひとつの声", "バンクなし", "読めない声"),
				Arrays.stream(t.item("音色", "EXTRA").getMenu().getItems()).map(MenuItem::getText).toList());
	}

	@Test
	public void doremi7PlaysTheDegreeClipsAndFollowsTheKey() throws Exception {
		t.select("音色", "EXTRA", "ドレミの声");
		assertTrue(t.item("音色", "EXTRA", "ドレミの声").getSelection());
		assertEquals("ドレミの声", t.status1());
		// The clip follows note and degree: b is 60 degree 0, 600; n is 62 degree 1, 621.
		assertEquals("ド", plays('b', 600));
		assertEquals("レ", plays('n', 621));
		assertEquals("ミ", plays('m', 642));
		t.select("階調", "キー上げ");
		// With the home note 61, b is note 61, still degree 0, so 610.
		plays('b', 610);
		plays('n', 631);
		t.key('2', 0);
		// 72 is past the bank's noteEnd, 65, and the status names the note.
		assertEquals("音域外です:72", t.status2());
	}

	@Test
	public void lalalaPlaysLaWhateverTheKey() throws Exception {
		t.select("音色", "EXTRA", "ラララの声");
		// lalala always takes degree 5, so the value ends in 5 while the note follows the key: 60,
		// then 61 and 63 after キー上げ.
		plays('b', 605);
		t.select("階調", "キー上げ");
		plays('b', 615);
		plays('n', 635);
	}

	@Test
	public void doremi1PlaysOneClipANote() throws Exception {
		t.select("音色", "EXTRA", "ひとつの声");
		plays('b', 1060);
		plays('n', 1062);
		// v gives 59, below the bank's noteStart of 60.
		t.key('v', 0);
		assertEquals("音域外です:59", t.status2());
	}

	@Test
	public void unusableProgramsAreGreyedAndGmPlaysAgain() {
		t.select("音色", "EXTRA", "バンクなし");
		// An unusable program stays selectable but is marked in the status, with its id and reason
		// in the tooltip, and plays nothing.
		assertEquals("バンクなし  (使用不可)", t.status1());
		assertEquals("x.nobank\ncan't find soundclip registry : none", t.statusBar()[0].getToolTipText());
		assertEquals(Colors.DARK_GRAY, t.statusBar()[0].getForeground());
		t.key('b', 0);
		assertEquals(-1, t.app.getVoiceNote());

		t.select("音色", "EXTRA", "読めない声");
		assertEquals("読めない声  (使用不可)", t.status1());
		assertTrue(t.statusBar()[0].getToolTipText(),
				t.statusBar()[0].getToolTipText().startsWith("x.lost\nException in SoundRegistry Initializing\n"));

		// Choosing a GM program again restores play.
		t.select("音色", "MIDI GM", "ピアノ", "1.");
		t.key('b', 0);
		assertEquals(60, t.app.getVoiceNote());
	}
}
