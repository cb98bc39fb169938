/*
 * Drives ファイル > 設定 in a running TestApp and checks what its choices do to play: the JP and US key
 * layouts, the piano layout and back, and the home key. The home key choice is also made through
 * main in separate processes, to check that config.xml keeps it. Each test opens the dialog first
 * and closes the app after; choose and play act as a click and a key press.
 */
package jp.welvebex.szm.choion.swt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 7: ファイル > 設定 and what its choices do to keyboard play. */
public class ChoiOnPrefTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestApp t;
	Shell pref;

	@Before
	public void open() throws Exception {
		t = new TestApp();
		t.select("ファイル", "設定");
		// The dialog is taken as the display's second shell, so no other window may be open.
		pref = Display.getDefault().getShells()[1];
	}

	@After
	public void close() {
		t.close();
	}

	/** the control of the dialog that carries this data */
	static Control find(Composite c, Object data) {
		// Depth-first over the children, returning the first control whose data equals the given
		// value; data must not be null.
		for (Control child : c.getChildren()) {
			if (data.equals(child.getData()))
				return child;
			Control found = child instanceof Composite ? find((Composite) child, data) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** as a click does; the radio button that it deselects hears of it too, here last */
	void choose(String data) {
		// SWT sends no event for setSelection, so both buttons are notified by hand, the newly
		// selected one first.
		Button b = (Button) find(pref, data), old = null;
		for (Control c : b.getParent().getChildren())
			if (c instanceof Button && ((Button) c).getSelection())
				old = (Button) c;
		b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
		if (old != null && old != b) {
			old.setSelection(false);
			old.notifyListeners(SWT.Selection, new Event());
		}
	}

	int play(char key) {
		// The space clears the note first, so a key that maps nowhere returns -1 rather than the
		// previous note.
		t.key(' ', 0);
		t.key(key, 0);
		return t.app.getVoiceNote();
	}

	@Test
	public void settingsOpenOnce() {
		assertEquals("設定", pref.getText());
		t.select("ファイル", "設定");
		// A second 設定 opens no new shell, and after closing the dialog it opens again.
		assertEquals(2, Display.getDefault().getShells().length);
		pref.close();
		t.select("ファイル", "設定");
		assertEquals(2, Display.getDefault().getShells().length);
	}

	@Test
	public void keyLayoutsSwitchBackAndForth() {
		choose("JP");
		// Under JP '@' and ']' are keys of the layout; under US '@' plays nothing and ']' gives
		// another note, while 'b' stays 60 in both.
		assertEquals(81, play('@'));
		assertEquals(77, play(']'));
		assertEquals(60, play('b'));
		choose("US");
		assertEquals(83, play(']'));
		assertEquals(-1, play('@'));
		assertEquals(60, play('b'));
		choose("JP");
		assertEquals(64, play('f'));
	}

	@Test
	public void pianoLayoutAndBack() {
		choose("piano");
		// The layout page sits beside the radio group; its StackLayout must show the piano page,
		// whose combos offer A to G.
		Composite detail = (Composite) find(pref, "piano").getParent().getParent().getChildren()[1];
		Composite piano = (Composite) detail.getChildren()[1];
		assertSame(piano, ((StackLayout) detail.getLayout()).topControl);
		String[] notes = { "A", "B", "C", "D", "E", "F", "G" };
		assertArrayEquals(notes, ((Combo) piano.getChildren()[2]).getItems());
		assertArrayEquals(notes, ((Combo) piano.getChildren()[4]).getItems());
		// q, w and z are the first keys of rows 1 and 3, giving the same notes PianoMapper gives
		// there.
		assertEquals(59, play('q'));
		assertEquals(60, play('w'));
		assertEquals(71, play('z'));
		choose("doremi");
		assertEquals(60, play('b'));
	}

	@Test
	public void homeKeyIsChosenAndKeptInTheConfig() throws Exception {
		// The home key combo is the dialog's last child; choosing G makes g play 60, ド, and h the
		// next degree, 62.
		Combo home = (Combo) pref.getChildren()[pref.getChildren().length - 1];
		home.select(home.indexOf("G"));
		home.notifyListeners(SWT.Selection, new Event());
		assertEquals(60, play('g'));
		assertEquals("ド", t.status2());
		assertEquals(62, play('h'));

		// One run chooses G and exits; the next only presses g and must show ド, so the choice was
		// saved and read back; g lies on row 2.
		String out = MainTest.run(tmp.getRoot(), "en", "pref:G");
		assertTrue(out, out.contains("KEYS 32"));
		out = MainTest.run(tmp.getRoot(), "en", "g");
		assertTrue(out, out.contains("KEY g ド\n"));
		assertEquals("2", MainTest.config(tmp.getRoot()).getProperty("NOTEMAP.CHOION.BASELOCATION.LINE"));
	}
}
