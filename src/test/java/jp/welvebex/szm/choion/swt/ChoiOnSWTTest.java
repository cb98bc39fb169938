/*
 * Drives the main window through TestApp: the piano strip, menus and status at start, typed keys
 * playing do-re-mi notes and marking piano keys, a held key that plays once, drag and Ctrl-click
 * on the piano, GM program menus, the scale and key menus, and a CLabelSupport message whose
 * window is disposed early. The pitch actually sounded is measured from the recorded audio by
 * recordedPitch, which autocorrelates the left channel.
 */
package jp.welvebex.szm.choion.swt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import jp.welvebex.szm.utils.swt.CLabelSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 5 of the window, driven through its keys, mouse and menus. */
public class ChoiOnSWTTest {
	TestApp t;

	@Before
	public void open() throws Exception {
		t = new TestApp();
	}

	@After
	public void close() {
		t.close();
	}

	@Test
	public void startShowsPianoMenusAndStatus() {
		Composite piano = (Composite) t.shell.getChildren()[0];
		// One key per note from 53 to 84 inclusive, 32 controls.
		assertEquals(84 - 53 + 1, piano.getChildren().length);
		t.pianoKey(53);
		t.pianoKey(84);
		String[] menus = Arrays.stream(t.shell.getMenuBar().getItems()).map(MenuItem::getText)
				.toArray(String[]::new);
		assertArrayEquals(new String[] { "ファイル(&F)", "音色(&S)", "階調(&K)" }, menus);
		assertEquals("1. アコースティックピアノ", t.status1().trim());
		// Home note 60 is labelled C3; later 67 is G3 and 73 is C#4.
		assertEquals(" = C3", t.homeLabel());
		assertTrue(t.item("音色", "MIDI GM", "ピアノ", "1.").getSelection());
	}

	@Test
	public void typedKeysPlayDoremiNotes() throws Exception {
		File rec = TestApp.recording("44100Hz-16bit-2ch.raw");
		long from = rec.length();
		t.key('b', 0);
		assertEquals(60, t.app.getVoiceNote());
		assertEquals("ド", t.status2());
		// The played key turns yellow, and returns to white once another note plays.
		assertEquals(new RGB(255, 255, 153), t.pianoKey(60).getBackground().getRGB());
		// The sound itself must measure as note 60, not just the note number.
		assertEquals(60, Math.round(recordedPitch(rec, from)));

		t.key('f', 0);
		assertEquals(64, t.app.getVoiceNote());
		assertEquals("ミ", t.status2());
		assertEquals(new RGB(255, 255, 255), t.pianoKey(60).getBackground().getRGB());
		// Shift raises f from 64 to 65.
		t.key('f', SWT.SHIFT);
		assertEquals(65, t.app.getVoiceNote());
		t.key(' ', 0);
		assertEquals(-1, t.app.getVoiceNote());
		assertEquals("", t.status2().trim());
		// Space plays nothing, so played lists only the three notes.
		assertEquals(Arrays.asList(60, 64, 65), t.played);
	}

	@Test
	public void heldKeyRepeatsNothing() {
		// Two KeyDown events with no KeyUp between, as auto-repeat sends, must sound g, 65, only
		// once.
		t.shell.notifyListeners(SWT.KeyDown, keyEvent('g'));
		t.shell.notifyListeners(SWT.KeyDown, keyEvent('g'));
		TestApp.pump(50);
		assertEquals(Arrays.asList(65), t.played);
	}

	private static Event keyEvent(char c) {
		Event e = new Event();
		e.character = c;
		e.keyCode = c;
		return e;
	}

	/**
	 * midi note number of the first sound in the recording after byte from (left channel), waiting
	 * up to 5 s for it
	 */
	static double recordedPitch(File rec, long from) throws Exception {
		double[] s = new double[0];
		int start = -1;
		// Rereads the recording every 100 ms, up to 50 times, until a sound is found with 5100
		// samples after its start; the longest lag, 999, plus 4096 samples needs 5095.
		for (int wait = 0; wait < 50 && (start < 0 || s.length < start + 5100); wait++) {
			TestApp.pump(100);
			byte[] b = new byte[(int) (rec.length() - from)];
			try (RandomAccessFile f = new RandomAccessFile(rec, "r")) {
				f.seek(from);
				f.readFully(b);
			}
			s = new double[b.length / 4];
			start = -1;
			for (int i = 0; i < s.length; i++) {
				// Left sample of each 4-byte frame: the low byte masked unsigned, the high byte
				// shifted with its sign, so the short is signed.
				s[i] = (short) ((b[i * 4] & 0xff) | (b[i * 4 + 1] << 8));
				if (start < 0 && Math.abs(s[i]) > 1000)
					start = i + 2000;
			}
		}
		int best = 0;
		double bestCorr = 0;
		// Lags 40 to 999 are tried; a later lag must beat the best by 5%, so a multiple of the
		// period does not replace the first strong lag on a small margin.
		for (int lag = 40; lag < 1000; lag++) {
			double c = 0;
			for (int i = start; i < start + 4096; i++)
				c += s[i] * s[i + lag];
			if (c > bestCorr * 1.05) {
				bestCorr = c;
				best = lag;
			}
		}
		// Example: a lag of 168 is 44100 / 168 = 262.5 Hz, 69 + 12 log2(262.5 / 440), about 60.06.
		return 69 + 12 * Math.log(44100.0 / best / 440) / Math.log(2);
	}

	@Test
	public void clickDragAndCtrlClickOnPiano() {
		Piano.BorderLabel d = t.pianoKey(62);
		// Press on D, move the pointer by the gap between the two keys' left edges so it lies on
		// E, and release; coordinates stay relative to the pressed key.
		t.mouse(d, SWT.MouseDown, 5, 40, 0);
		Point e = t.pianoKey(64).getLocation();
		Point dl = d.getLocation();
		t.mouse(d, SWT.MouseMove, e.x - dl.x + 5, 40, 0);
		t.mouse(d, SWT.MouseUp, e.x - dl.x + 5, 40, 0);
		assertEquals(Arrays.asList(62, 64), t.played);

		// Ctrl-click plays nothing but makes 67 the home note and moves the red mark from 60 to
		// 67.
		t.mouse(t.pianoKey(67), SWT.MouseDown, 5, 40, SWT.CTRL);
		assertEquals(Arrays.asList(62, 64), t.played);
		assertEquals(67, t.app.getScaleModel().getHomeNumber());
		assertEquals(" = G3", t.homeLabel());
		assertEquals(Colors.RED, t.pianoKey(67).markColor);
		assertNull(t.pianoKey(60).markColor);
	}

	@Test
	public void gmProgramsAreChosenStepwiseAndAtRandom() {
		t.select("音色", "MIDI GM", "オルガン", "17.");
		assertTrue(t.item("音色", "MIDI GM", "オルガン", "17.").getSelection());
		assertFalse(t.item("音色", "MIDI GM", "ピアノ", "1.").getSelection());
		assertEquals("17. ドローバーオルガン", t.status1().trim());
		// 前へ from 17 gives 16; from 1 it wraps to 128, and 次へ from 128 wraps to 1.
		t.select("音色", "MIDI GM", "前へ");
		assertEquals("16. ダルシマー", t.status1().trim());
		t.select("音色", "MIDI GM", "ピアノ", "1.");
		t.select("音色", "MIDI GM", "前へ");
		assertTrue(t.status1().startsWith("128. "));
		t.select("音色", "MIDI GM", "次へ");
		assertTrue(t.status1().startsWith("1. "));
		assertEquals(SWT.CTRL + 'P', t.item("音色", "MIDI GM", "ピアノ", "1.").getAccelerator());
		t.select("音色", "MIDI GM", "ランダムセレクト");
		// The random choice is checked only for its number-and-name form.
		assertTrue(t.status1().matches("\\d+\\. .+"));
	}

	@Test
	public void scaleAndKeyChanges() {
		t.select("階調", "♪ドレミ");
		// The scale plays over time, so events are pumped until eight notes arrive, then 300 ms
		// more so that any extra note would show.
		for (int wait = 0; wait < 50 && t.played.size() < 8; wait++)
			TestApp.pump(100);
		TestApp.pump(300);
		assertEquals(Arrays.asList(60, 62, 64, 65, 67, 69, 71, 72), t.played);

		// Twenty steps each way show the home note stays between 57 and 73; after raising, the
		// home key b plays 73.
		for (int i = 0; i < 20; i++)
			t.select("階調", "キー上げ");
		assertEquals(73, t.app.getScaleModel().getHomeNumber());
		assertEquals("キー変更", t.status2());
		assertEquals(" = C#4", t.homeLabel());
		assertEquals(Colors.RED, t.pianoKey(73).markColor);
		t.key('b', 0);
		assertEquals(73, t.app.getVoiceNote());
		for (int i = 0; i < 20; i++)
			t.select("階調", "キー下げ");
		assertEquals(57, t.app.getScaleModel().getHomeNumber());
		// &C Major puts the home note back to 60.
		t.select("階調", "&C Major");
		assertEquals(60, t.app.getScaleModel().getHomeNumber());
		assertEquals(" = C3", t.homeLabel());
	}

	@Test
	public void aMessageOutlivingItsWindowLeavesTheTimerRunning() throws Exception {
		Shell s = new Shell(Display.getDefault());
		Timer timer = new Timer();
		// The shell is disposed right after the message is set; 200 ms later the timer must still
		// take a new task.
		new CLabelSupport(new CLabel(s, SWT.NONE), timer).message("キー変更", null, 10);
		s.dispose();
		Thread.sleep(200);
		timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0); // throws once the timer's thread has died
		timer.cancel();
	}
}
