package jp.welvebex.szm.choion.swt;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs ChoiOnSWT.main in its own process. Once the window is open it prints what it shows, types
 * each argument (a key, or pref:X to choose X as 主音位置 in ファイル > 設定) and prints the status,
 * then chooses ファイル > 終了.
 */
public class MainDriver {
	public static void main(final String[] args) throws Exception {
		final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		final Display d = Display.getDefault();
		d.timerExec(200, new Runnable() {
			public void run() {
				TestApp t = new TestApp(d.getShells()[0]);
				if (t.status1() == null) { // standby has not run yet
					d.timerExec(200, this);
					return;
				}
				out.println("TITLE " + t.shell.getText());
				out.println("ICON " + (t.shell.getImage() != null));
				out.println("KEYS " + ((Composite) t.shell.getChildren()[0]).getChildren().length);
				out.println("STATUS " + t.status1().trim());
				out.println("HOME " + t.homeLabel());
				for (String a : args) {
					if (a.startsWith("pref:")) {
						t.select("ファイル", "設定");
						Shell pref = d.getShells()[1];
						for (Control c : pref.getChildren())
							if (c instanceof Combo) {
								((Combo) c).select(((Combo) c).indexOf(a.substring(5)));
								c.notifyListeners(SWT.Selection, null);
							}
						pref.close();
					} else {
						t.key(a.charAt(0), 0);
						out.println("KEY " + a + " " + t.status2().trim());
					}
				}
				t.select("ファイル", "終了");
			}
		});
		ChoiOnSWT.main(args);
	}
}
