/*
 * Builds and shows a settings dialog for playing from the PC keyboard, and sends each choice
 * straight to the host. open() creates the shell and widgets only once; a dispose listener resets
 * the shell field so the next open() rebuilds everything. Key-layout radios pass their data string
 * to setKeyLocationResolver. Note-layout radios pass "doremi" or "piano" to setNoteNumberResolver,
 * and each radio also triggers a StackSwitch tied to its own detail panel. A letter combo looks
 * the letter up in the character rows and passes the row and column to setChoiOnNoteLayoutHome.
 */
package jp.welvebex.szm.choion.swt;

import jp.welvebex.szm.choion.ChoiOn;
import jp.welvebex.szm.utils.swt.StackSwitch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ChoiOnPref extends Dialog {
	Object result;
	ChoiOn host;
	/**
	 * Null while no dialog is open; set by open() and cleared when the shell is disposed.
	 */
	Shell shell;

	/**
	 * The dialog's parent is the host's shell, so the settings window belongs to the main window.
	 */
	ChoiOnPref(ChoiOnSWT host) {
		super(host.shell, 36);
		this.host = host;
		setText("設定");
	}

	/**
	 * A second call while the dialog is open only brings the existing shell to the front, so at
	 * most one settings window exists at a time.
	 */
	public void open() {
		if(shell != null) {
			shell.forceActive();
			return;
		}
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(getText());
		create(shell);
		shell.open();
		// Without this reset the guard above would keep calling forceActive on a disposed shell,
		// and the dialog could never be reopened.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shell = null;
			}
		});
	}

	private void create(final Composite parent) {
		GridLayout gl = new GridLayout();
		parent.setLayout(gl);

		Label lbl = new Label(parent,SWT.NONE);
		lbl.setText("PCキーボードでの演奏");

		// キーレイアウト選択
		Group grp= new Group(parent,SWT.NONE);
		gl = new GridLayout(2,false);
		grp.setLayout(gl);
		grp.setText("キー配列");

		// Each radio button's data string is passed on as is, so the setData values must be names
		// the host accepts. The button being deselected also gets a selection event, and is skipped.
		Listener ls = new Listener(){
			public void handleEvent(Event event) {
				if(((Button)event.widget).getSelection())
					host.setKeyLocationResolver((String)event.widget.getData());
			}
		};

		// If the stored layout is null or matches neither JP nor US, both radios start unselected,
		// because equals then returns false for each.
		String keylayout = host.getProperty("KEY_LAYOUT");

		Button btn = new Button(grp,SWT.RADIO);
		btn.setText("JIS/JP系");
		btn.setData(SWT_KeyToPosition.JP);
		lbl = new Label(grp,SWT.NONE);
		lbl.setText("'@'キーが'L'キーの右にあるタイプ。");
		btn.addListener(SWT.Selection, ls);
		if(SWT_KeyToPosition.JP.equals(keylayout))
			btn.setSelection(true);

		btn = new Button(grp,SWT.RADIO);
		btn.setData(SWT_KeyToPosition.US);
		btn.setText("US系");
		lbl = new Label(grp,SWT.NONE);
		lbl.setText("'@'キーが'2'キーの上にあるタイプ。");
		btn.addListener(SWT.Selection, ls);
		if(SWT_KeyToPosition.US.equals(keylayout))
			btn.setSelection(true);

		// 音名/位置
		Group g = new Group(parent,SWT.NONE);
		g.setText("音階レイアウト");
		gl = new GridLayout(1,false);
		g.setLayout(gl);

		Composite selCompo = new Composite(g,SWT.NONE);
		selCompo.setLayout(new GridLayout(2,true));
		
		Listener propUD = new Listener(){
			public void handleEvent(Event event) {
				if(((Button)event.widget).getSelection())
					host.setNoteNumberResolver((String)event.widget.getData());
			}
		};
		Button btnDoremi = new Button(selCompo,SWT.RADIO);
		btnDoremi.setText("ドレミ");
		btnDoremi.setData("doremi");
		// Doremi starts selected, which must agree with the panel set as topControl below.
		btnDoremi.setSelection(true);
		btnDoremi.addListener(SWT.Selection, propUD);
		Button btnPiano = new Button(selCompo,SWT.RADIO);
		btnPiano.setText("ピアノ");
		btnPiano.setData("piano");
		btnPiano.addListener(SWT.Selection, propUD);

		Composite detail = new Composite(g,SWT.NONE);
		StackLayout sl = new StackLayout();
		detail.setLayout(sl);

		Composite doremiCompo = new Composite(detail,SWT.NONE);
		StackSwitch sd = new StackSwitch(doremiCompo);
		// Both propUD and sd listen on the same button, so one click updates the host and switches
		// the detail panel shown.
		btnDoremi.addListener(SWT.Selection, sd);
		fillDoremiCompo(doremiCompo);

		Composite pianoCompo = new Composite(detail,SWT.NONE);
		StackSwitch sp = new StackSwitch(pianoCompo);
		btnPiano.addListener(SWT.Selection, sp);
		fillPianoCompo(pianoCompo);

		sl.topControl = doremiCompo;


		// 音名/位置
		lbl = new Label(parent,SWT.NONE);
		lbl.setText("主音位置");
		final Combo cmb = new Combo(parent,SWT.READ_ONLY);
		// Fills the combo with 26 single letters: i=0 gives "A" and i=25 gives "Z".
		String[] ss = new String[26];
		for(int i=0;i<26;i++)
			ss[i]= new Character((char)('A'+i)).toString();
		cmb.setItems(ss);
		cmb.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				// 選んだキーの位置を主音の位置にする。文字の行はJPもUSも同じ。
				String[] rows = SWT_KeyToPosition.US_CHARS;
				// Every row is searched. Rows without the letter return -1 and are skipped. If the
				// letter appears in several rows, the host is called once for each, and the last
				// matching row is applied last.
				for(int line=0;line<rows.length;line++){
					int index = rows[line].indexOf(cmb.getText());
					if(index >= 0)
						host.setChoiOnNoteLayoutHome(line, index);
				}
			}
		});
		// Sizes the shell to fit its contents; the shell is opened only after create returns.
		parent.pack();
	}
	private void fillDoremiCompo(Composite parent){

		GridLayout gl = new GridLayout(3,false);
		parent.setLayout(gl);

		Label desc = new Label(parent,SWT.WRAP);
		desc.setText("片手で簡単に演奏できる配置。\n"
					+"階調を変えても、キーは同じまま演奏できる（移動ド対応）。");
		// A width hint of 200 on a WRAP label makes long text wrap instead of widening the dialog,
		// and a span of 3 fills the whole grid row.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 200;
		gd.horizontalSpan=3;
		desc.setLayoutData(gd);

		//キーレイアウトの表示

		Label doremi = new Label(parent,SWT.WRAP);
		// A fixed text picture of the keyboard rows; it is display only.
		doremi.setText(
			"  2  3  4  5  6  7  8  9  0  \n"+
			"Q  W  E  R  T  Y  U  I  O  P\n"+
			" A  S  D  F  G  H  J  K  L\n"+
			"  Z  X  C  V  B  N  M  ,  .\n"
		);
	}

	private void fillPianoCompo(Composite parent) {
		GridLayout gl = new GridLayout();
		parent.setLayout(gl);

		Label desc = new Label(parent,SWT.NONE);
		desc.setText("２段組のピアノ鍵盤を模した配置。");

		Label l = new Label(parent,SWT.NONE);
		l.setText("'Q'キーの音");
		Combo c = new Combo(parent,SWT.NONE);
		c.setItems(new String[]{"A","B","C","D","E","F","G"});

		l = new Label(parent,SWT.NONE);
		l.setText("'Z'キーの音");
		c = new Combo(parent,SWT.NONE);
		c.setItems(new String[]{"A","B","C","D","E","F","G"});
	}

	private void showPiano() {
		
	}
}
