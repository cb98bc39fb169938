/*
 * Starts the ChoiOnSWT window for tests and drives it with synthetic input, then reads the results
 * back from its widgets and from recorded audio files. The main constructor sets up shared colors
 * and builds the app through its non-public constructor by reflection. It then opens the shell,
 * calls standby, and registers a listener that collects sounding notes into played. key, mouse and
 * select send events straight to widgets with notifyListeners, and pump then runs the SWT event
 * loop so the handlers finish before a test checks anything. The readers find widgets by fixed
 * child positions of the shell, so they depend on its layout order.
 */
package jp.welvebex.szm.choion.swt;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.welvebex.szm.choion.IPlayerListener;
import jp.welvebex.szm.choion.PlayEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Opens ChoiOnSWT the way main does, and drives it as a user would. */
public class TestApp {
	final ChoiOnSWT app;
	final Shell shell;
	/** notes that the active player reported as sounding, in order */
	final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());

	TestApp() throws Exception {
		Display display = Display.getDefault();
		Colors.init();
		// COL_ERR is created only when nothing has set it yet, so later TestApps in the same JVM
		// reuse the first color.
		if (ChoiOnSWT.COL_ERR == null)
			ChoiOnSWT.COL_ERR = new Color(display, 100, 50, 50);
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		Constructor<ChoiOnSWT> c = ChoiOnSWT.class.getDeclaredConstructor(Shell.class, Map.class);
		c.setAccessible(true);
		app = c.newInstance(shell, null);
		shell.pack();
		shell.open();
		// standby is not public either, so it is reached by reflection, and it is called only
		// after the shell is open.
		Method standby = ChoiOnSWT.class.getDeclaredMethod("standby");
		standby.setAccessible(true);
		standby.invoke(app);
		app.addPlayerListner(new IPlayerListener() {
			public void onEvent(PlayEvent e) {
				// Only events with a positive duration are kept, so played lists just the notes
				// reported with a length.
				if (e.duration > 0)
					played.add(e.number);
			}
		});
		pump(100);
	}

	/** for a window that main opened */
	TestApp(Shell shell) {
		this.shell = shell;
		// With this constructor app is null, so close and played cannot be used; only the widget
		// helpers work.
		app = null;
	}

	void close() {
		app.dispose();
		shell.dispose();
	}

	/**
	 * Always runs the loop for the full time, sleeping 5 ms whenever no event is waiting; pump(50)
	 * takes at least 50 ms even on an idle queue, and an interrupt is swallowed.
	 */
	static void pump(long ms) {
		Display d = Display.getDefault();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!d.readAndDispatch())
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
		}
	}

	void key(char c, int stateMask) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			// SHIFT only uppercases character while keyCode keeps the given char, so key('a',
			// SWT.SHIFT) sends 'A' with keyCode 'a', first as KeyDown and then as KeyUp, to the
			// shell itself.
			e.character = (stateMask & SWT.SHIFT) != 0 ? Character.toUpperCase(c) : c;
			e.keyCode = c;
			e.stateMask = stateMask;
			shell.notifyListeners(type, e);
		}
	}

	/** the menu item found by following the texts' beginnings, from the menu bar */
	MenuItem item(String... path) {
		Menu m = shell.getMenuBar();
		MenuItem found = null;
		for (String p : path) {
			found = null;
			// Every item is scanned and the last prefix match wins, so "Save" picks "Save As" if
			// that item comes after "Save".
			for (MenuItem i : m.getItems())
				if (i.getText().startsWith(p))
					found = i;
			if (found == null)
				throw new AssertionError("no menu item " + p);
			// If a step before the last has no submenu, m becomes null and the next step throws
			// NullPointerException.
			m = found.getMenu();
		}
		return found;
	}

	void select(String... path) {
		item(path).notifyListeners(SWT.Selection, new Event());
		pump(50);
	}

	Piano.BorderLabel pianoKey(int note) {
		// Expects the shell's first child to hold controls whose data are ScaleModel.Rec; any
		// other data makes the cast fail.
		for (Control c : ((Composite) shell.getChildren()[0]).getChildren())
			if (((jp.welvebex.szm.choion.ScaleModel.Rec) c.getData()).absNumber == note)
				return (Piano.BorderLabel) c;
		throw new AssertionError("no piano key " + note);
	}

	void mouse(Widget w, int type, int x, int y, int stateMask) {
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		e.stateMask = stateMask;
		w.notifyListeners(type, e);
		pump(50);
	}

	Control[] statusBar() {
		// The status bar is the shell's third child; the readers below take its children 0, 2 and
		// 5 by position.
		return ((Composite) shell.getChildren()[2]).getChildren();
	}

	String status1() {
		return ((CLabel) statusBar()[0]).getText();
	}

	String status2() {
		return ((CLabel) statusBar()[2]).getText();
	}

	String homeLabel() {
		return ((Label) statusBar()[5]).getText();
	}

	/** the recording of the audio device stand-in, ending so, that was written last */
	public static File recording(String suffix) {
		File newest = null;
		// Needs audio.out to name an existing folder, otherwise this throws NullPointerException;
		// it gives null when no file ends with suffix.
		for (File f : new File(System.getProperty("audio.out")).listFiles())
			if (f.getName().endsWith(suffix) && (newest == null || f.lastModified() > newest.lastModified()))
				newest = f;
		return newest;
	}
}
