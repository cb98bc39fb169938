/*
 * Runs the keyboard-playable instrument as an SWT desktop window, layering a piano panel, a
 * two-part status bar and menus onto the sound and key-dispatch logic it inherits. main loads
 * config.xml, builds the window, runs the event loop, then writes the current properties back to
 * config.xml. Construction runs init, then builds the widgets, then attaches the key listener.
 * Note and error feedback reaches the status bar through setVoiceNote and onEvent, and onEvent
 * moves calls from other threads onto the UI thread. One Timer is shared by the status labels and
 * the scale player and is cancelled in dispose.
 */
package jp.welvebex.szm.choion.swt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;

import jp.welvebex.szm.choion.AudioNotePlayer;
import jp.welvebex.szm.choion.ChoiOn;
import jp.welvebex.szm.choion.GMStrings;
import jp.welvebex.szm.choion.INotePlayer;
import jp.welvebex.szm.choion.ISoundProgram;
import jp.welvebex.szm.choion.ManifestReader;
import jp.welvebex.szm.choion.NoteRequestDispatcher;
import jp.welvebex.szm.choion.NoteUtils;
import jp.welvebex.szm.choion.PlayEvent;
import jp.welvebex.szm.choion.ScaleModel;
import jp.welvebex.szm.choion.SimpleSequence;
import jp.welvebex.szm.utils.RequestHandler;
import jp.welvebex.szm.utils.swt.CLabelSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class ChoiOnSWT extends ChoiOn {
	/**
	 * Error text color; created in main after the display exists and disposed there after the loop
	 * ends.
	 */
	protected static Color COL_ERR;
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Colors.init();
		COL_ERR = new Color(display, 100, 50, 50);
		Shell s = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		s.setText("ちょいおん！");
		InputStream is =  ChoiOnSWT.class.getResourceAsStream("ChoiOn.ico");
		Image icon = new Image(display, is);
		try {
			is.close();
		} catch (IOException e) {
		}
		s.setImage(icon);
		Properties up = null;
		File config = new File("config.xml");
		// A missing config.xml, or one that fails to parse, leaves up null, so the constructor
		// receives no user map.
		if (config.isFile()) {
			up = new Properties();
			try {
				up.loadFromXML(new FileInputStream(config));
			} catch (Exception e) {
				up = null;
			}
		}
		ChoiOnSWT app = new ChoiOnSWT(s, up);
		s.pack();
		s.open();

		// Runs after the shell is open so the first sound's label appears in the status bar.
		app.standby();
		while(!s.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		app.dispose();
		display.dispose();
		
		// Saving happens after the display is disposed; getProperties does not touch widgets.
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(new File("config.xml")));
			String comment = 
				"ChoiOn User Configuration.\n" +
				"Discard this file and you can restore default setting.";
			app.getProperties().storeToXML(os, comment, "Shift_JIS");
			os.close();
		} catch (IOException e) {
			// これはもう仕方ない
		}
		COL_ERR.dispose();
		icon.dispose();
		// System.exit stops the JVM even if other non-daemon threads are still running.
		System.exit(0); // 終われない！
	}
	
	/**
	 * Programs loaded from the Extra folder; fillMenubar reads this list to build the EXTRA menu,
	 * so it must be filled first.
	 */
	private List<ISoundProgram> extras = new ArrayList<ISoundProgram>();

	private CLabelSupport line1;
	private CLabelSupport line2;
	private Menu menubar;
	private ChoiOnPref pref;
	private KeyListener playHandler;
	Shell shell;
	private CLabel status1;
	private CLabel status2;
	private Timer timer = new Timer();
	
	/**
	 * QID that line2 reported when the last note-on text was shown; note-off clears only through
	 * this value.
	 */
	private long lastNoteOnQID;
	
	private ChoiOnSWT(Shell shell, Map props) {
		super(props);
		this.shell = shell;
		init();
		createVisuals();
		initVisuals();
	}

	@Override
	protected void activateSound(ISoundProgram sound) {
		super.activateSound(sound);
		if (sound != null) {
			Exception e = sound.getExceptionState();
			if (e != null) {
				line1.setText(sound.getLabel() + "  (使用不可)");
				StringBuilder sb = new StringBuilder();
				sb.append(sound.getID()).append("\n");
				sb.append(e.getLocalizedMessage());
				// Follows causes only while each is an Exception, so the chain stops at a null
				// cause or an Error.
				while(e.getCause() instanceof Exception) {
					e = (Exception) e.getCause();
					sb.append("\n").append(e.getMessage());
				}
				line1.setToolTip(sb.toString());
				line1.setForeGround(Colors.DARK_GRAY);
				return;
			}
			line1.restoreDefault();
			line1.setText(sound.getLabel());
			line1.setToolTip(sound.getID());
		}
	}
	
	/**
	 * Returns the activated program, or null after showing the unknown ID in line1 in the error
	 * color with a duration of 0.
	 */
	protected ISoundProgram activateSound(String id) {
		ISoundProgram s = getSound(id);
		if (s != null) {
			activateSound(s);
			return s;
		}
		line1.message("can't find sound : " + id, COL_ERR, 0);
		return null;
	}

	protected void init() {
		super.init();
	}
	
	@Override 
	protected Properties createDefaultProperties() {
		Properties p = super.createDefaultProperties();
		try (InputStream in = ChoiOnSWT.class.getResourceAsStream("choionswt.properties")) {
			p.load(in);
		} catch (IOException e) { 
			// ないことはありえない
		}
		p.put(KEY_KEYBOARD, Messages.get("KEYBOARD"));
		return p;
	}
	
	@Override 
	protected Properties initProperties(Map userProps) {
		Properties props = super.initProperties(userProps);
		if (userProps == null) {
			// 標準では漏れた。
			props.setProperty(KEY_KEYBOARD, props.getProperty(KEY_KEYBOARD));
		}
		return props;
	}
	
	@Override
	protected void initPlayers() {
		super.initPlayers();
		// Requesting the audio player here makes createNotePlayer build it during player setup.
		getNotePlayer(AudioNotePlayer.KEY);
		installExtraSounds();
	}
	
	@Override
	protected INotePlayer createNotePlayer(String key) {
		if (AudioNotePlayer.KEY.equals(key)) {
			return new AudioNotePlayer();
		} else return super.createNotePlayer(key);
	}
	
	/**
	 * Each subfolder of Extra with a readable extra.xml adds its sound clip banks and programs;
	 * programs are registered by ID and also kept for the menu.
	 */
	private void installExtraSounds() {
		// 表示もするので、ここだけ特別
		File voiceDir = new File("Extra");
		if (!voiceDir.isDirectory()) return;
		for (File f: voiceDir.listFiles()) {
			if (f.isDirectory()) {
				ManifestReader reader = ManifestReader.tryRead(new File(f, "extra.xml"), this);
				if (reader != null) {
					soundClipRegistries.putAll(reader.getSoundClipBanks());
					for (ISoundProgram sp: reader.getPrograms()) {
						extras.add(sp);
						registerSound(sp.getID(), sp);
					}
				}
			}
		}
	}

	@Override
	protected void configureKeyEventDispatcher(
			NoteRequestDispatcher dispatcher) {
		super.configureKeyEventDispatcher(dispatcher);
		SWT_KeyToPosition kr = SWT_KeyToPosition.create(
				getProperty(KEY_KEYBOARD)
		);
		// An unrecognised keyboard name falls back to the default setting's layout.
		if (kr == null) {
			// 標準設定は必ずある
			kr = SWT_KeyToPosition.create(
					getDefaultProperties().getProperty(KEY_KEYBOARD)); 
		}
		setKeyLocationResolver(kr);
	}

	@Override
	protected RequestHandler createRequestResolver(
			String name) {
		// The US and JP names map to the SWT key layouts; every other name goes to the inherited
		// resolver.
		if (SWT_KeyToPosition.US.equals(name)) {
			return SWT_KeyToPosition.get(SWT_KeyToPosition.US);
		}
		else if (SWT_KeyToPosition.JP.equals(name)) {
			return SWT_KeyToPosition.get(SWT_KeyToPosition.JP);
		}
		return super.createRequestResolver(name);
	}

	@Override
	protected void createKeyHandler(NoteRequestDispatcher dispatcher) {
		playHandler = new KeyAdapter() {
			private int handlingKeyCode = -1;
			// Only events carrying a character are consumed and dispatched. handlingKeyCode
			// ignores auto-repeat: while a dispatched key stays down, further presses of the same
			// keyCode return early until keyReleased resets it.
			public void keyPressed(KeyEvent e) {
				if (!e.doit) return;
				if (e.character > 0) {
					e.doit = false;
					if (handlingKeyCode == e.keyCode) return;
					// The key is remembered only when the dispatcher accepted it, so a rejected
					// key is tried again on its next press.
					if (dispatcher.dispatch(e)) {
						handlingKeyCode = e.keyCode;
					}
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == handlingKeyCode) {
					handlingKeyCode = -1;
				}
			}
		};
	}
	
	private void createVisuals() {
		createPanel(shell);
		createMenus();
	}

	/**
	 * Stacks the piano (fills and grabs space), a separator and a status row. The status row's six
	 * columns are line1 (180 wide), a border, line2 (fills), a border, the red do label and the
	 * home note label.
	 */
	private void createPanel(Composite parent) {
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		
		parent.setLayout(gl);
		Piano p = new Piano(this, scaleModel, parent, 0, getIntProperty("PIANO.RANGE.LO"), getIntProperty("PIANO.RANGE.HI"));
		p.getComposite().setLayoutData(
				new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		Label l = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite status = new Composite(parent, SWT.NONE);
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		status.setLayoutData(gd);
		
		gl = new GridLayout(6, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		status.setLayout(gl);

		
		status1 = new CLabel(status, SWT.NONE);
		gd = new GridData();
		gd.widthHint = 180;
		status1.setLayoutData(gd);
		line1 = new CLabelSupport(status1, timer);
		
		l = new Label(status, SWT.BORDER);
		
		status2 = new CLabel(status, SWT.NONE);
		status2.setText(" ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		status2.setLayoutData(gd);
		line2 = new CLabelSupport(status2, timer);
		// A home note change shows a short key-change message in line2 for 2000.
		scaleModel.addPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (ScaleModel.PROPERTY_HOME_NUMBER.equals(evt.getPropertyName()))
					line2.message("キー変更", null, 2000);
			}
		});
		
		l = new Label(status, SWT.BORDER);
		
		l = new Label(status, SWT.NONE);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.widthHint = 12;
		l.setLayoutData(gd);
		l.setText("ド");
		l.setBackground(Colors.RED);
		l.setForeground(Colors.WHITE);
		l.setAlignment(SWT.CENTER);
	
		l = new Label(status, SWT.NONE);
		// Keeps the label beside do showing the absolute name of the home note.
		class ScaleLabelUpdate implements PropertyChangeListener {
			Label label;
			ScaleLabelUpdate(Label l) {
				label = l;
			}
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (ScaleModel.PROPERTY_HOME_NUMBER == evt.getPropertyName()) 
					updateLabel();
			}
			
			void updateLabel() {
				ScaleModel.Rec h = scaleModel.getRec(scaleModel.getHomeNumber());
				label.setText(" = " + NoteUtils.midiNoToAbsName(h.absNumber));
			}
		}
		ScaleLabelUpdate update = new ScaleLabelUpdate(l);
		// Fills the label once now, since the listener fires only on later changes.
		update.updateLabel();
		scaleModel.addPropertyChangeListener(update);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.widthHint = 40;
		l.setLayoutData(gd);
		l.setAlignment(SWT.LEFT);
	}

	private void createMenus() {
		menubar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menubar);
		
		fillMenubar(menubar);
	}
	
	private void initVisuals() {
		shell.addKeyListener(playHandler);
	}

	public void dispose() {
		super.dispose();
		timer.cancel();
	}
	
	/**
	 * Builds File, Sound and Scale menus; program items are created here, so the GM programs and
	 * the extras list must already be registered.
	 */
	void fillMenubar(Menu menubar) {
		class CascadeMenu {
			MenuItem item;
			Menu subMenu;
			CascadeMenu(Menu parent, String text) {
				item = new MenuItem(parent, SWT.CASCADE);
				item.setText(text);
				subMenu = new Menu(item);
				item.setMenu(subMenu);
			}
		}
		
		Menu menuFile = new CascadeMenu(menubar, "ファイル(&F)").subMenu;
		final MenuItem mItemPref = new MenuItem(menuFile, SWT.PUSH);
		mItemPref.setText("設定(&P)");
		mItemPref.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// 設定ダイアログはひとつだけ。開いていれば前に出す。
				if (pref == null) pref = new ChoiOnPref(ChoiOnSWT.this);
				pref.open();
			}
		});
		final MenuItem mItemExit = new MenuItem(menuFile, SWT.PUSH);
		mItemExit.setText("終了(&X)");
		mItemExit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		Menu menuOnsyoku = new CascadeMenu(menubar, "音色(&S)").subMenu;
		Menu mMGM = new CascadeMenu(menuOnsyoku, "MIDI GM").subMenu;
		
		String [] genre = GMStrings.getGM_genre();
		int [] genreCount = GMStrings.getGM_genreCounts();
		// m carries on across genres, so each submenu lists its own number range; a first genre of
		// 8 programs gives ( 1 - 8 ) and the next starts at 9.
		for (int g = 0, m = 1; g < genre.length; g++) {
			int c = 0;
			String label = String.format("%s ( %d - %d )", genre[g], m, m + genreCount[g] - 1);
			Menu genm = new CascadeMenu(mMGM, label).subMenu;
			for (c = 0; c < genreCount[g]; c++, m++) {
				final ISoundProgram s = this.getSound("midi.gm." + m);
				createProgramItem(genm, s);
			}
		}
		
		new MenuItem(mMGM, SWT.SEPARATOR);
		final MenuItem mItemPC = new MenuItem(mMGM, SWT.PUSH);
		mItemPC.setText("前へ	Ctrl + <");
		mItemPC.setAccelerator(SWT.CTRL + '<');
		mItemPC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// gm.program goes into the ID as is for previous and with 2 added for next, so
				// program 5 gives midi.gm.5 and midi.gm.7. At program 0, or when the active sound
				// is not a GMSound, previous wraps to midi.gm.128.
				if (activeSound instanceof GMSound) {
					GMSound gm = (GMSound) activeSound;
					if (gm.program > 0) {
						activateSound("midi.gm." + gm.program);
						return;
					}
				}
				activateSound("midi.gm.128");
			}
		});
		
		final MenuItem mItemNC = new MenuItem(mMGM, SWT.PUSH);
		mItemNC.setText("次へ	Ctrl + >");
		mItemNC.setAccelerator(SWT.CTRL + '>');
		mItemNC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (activeSound instanceof GMSound) {
					GMSound gm = (GMSound) activeSound;
					// At program 127 or higher, or for a sound other than GMSound, next wraps to
					// midi.gm.1.
					if (gm.program < 127) {
						activateSound("midi.gm." + (gm.program + 2));
						return;
					}
				}
				activateSound("midi.gm.1");
			}
		});
		
		final MenuItem mItemRC = new MenuItem(mMGM, SWT.PUSH);
		mItemRC.setText("ランダムセレクト	Ctrl + R");
		mItemRC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// nextInt(128) gives 0 to 127, so IDs midi.gm.1 to midi.gm.128.
				activateSound("midi.gm." + (1 + new Random().nextInt(128)));
			}
		});
		mItemRC.setAccelerator(SWT.CTRL + 'R');

		Menu menuExtra = new CascadeMenu(menuOnsyoku, "EXTRA").subMenu;
		for (final ISoundProgram s: extras) {
			createProgramItem(menuExtra, s);
		}
		
		////////////////////////////////////////
		// menu 階調(&K)
		////////////////////////////////////////
		Menu menuScale = new CascadeMenu(menubar, "階調(&K)").subMenu;

		final MenuItem mItemPlayScale = new MenuItem(menuScale, SWT.PUSH);
		mItemPlayScale.setText("♪ドレミファソラシド	Ctrl + &D");
		mItemPlayScale.setAccelerator(SWT.CTRL + 'D');
		mItemPlayScale.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Semitone offsets of a major scale from the home note up to its octave.
				int[] seq = new int[] {0, 2, 4, 5, 7, 9, 11, 12};
				SimpleSequence.play(getScaleModel().getHomeNumber(), seq, null, 0, timer, ChoiOnSWT.this);
			}
		});

		new MenuItem(menuScale, SWT.SEPARATOR);
		
		final MenuItem mItemHU = new MenuItem(menuScale, SWT.PUSH);
		mItemHU.setText("キー上げ(&U)	Ctrl + →");
		mItemHU.setAccelerator(SWT.CTRL + SWT.ARROW_RIGHT);
		mItemHU.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int n = getScaleModel().getHomeNumber();
				// Raising stops at 73: from 72 it becomes 73, and from 73 nothing happens.
				if (n <= 72) getScaleModel().setHomeNumber(n + 1);
			}
		});
		
		final MenuItem mItemHD = new MenuItem(menuScale, SWT.PUSH);
		mItemHD.setText("キー下げ(&D)	Ctrl + ←");
		mItemHD.setAccelerator(SWT.CTRL + SWT.ARROW_LEFT);
		mItemHD.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int n = getScaleModel().getHomeNumber();
				// Lowering stops at 57: from 58 it becomes 57, and from 57 nothing happens.
				if (n > 57) getScaleModel().setHomeNumber(n - 1);
			}
		});
		
		new MenuItem(menuScale, SWT.SEPARATOR);
		
		final MenuItem mItemKD = new MenuItem(menuScale, SWT.PUSH);
		mItemKD.setText("&C Major	Home");
		mItemKD.setAccelerator(SWT.HOME);
		mItemKD.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Resets the home note to 60.
				getScaleModel().setHomeNumber(60);
			}
		});
	}
	
	/**
	 * Check item for one program. The first character of ACC_CHAR, uppercased, becomes a Ctrl
	 * accelerator, so r gives Ctrl + R.
	 */
	private MenuItem createProgramItem(Menu parent, final ISoundProgram program) {
		final MenuItem item = new MenuItem(parent, SWT.CHECK);
		String text = program.getLabel();
		String acc = program.getProperty("ACC_CHAR");
		if (acc != null && acc.length() > 0) {
			char accchar = acc.toUpperCase().charAt(0);
			text += "	Ctrl + " + accchar;
			item.setAccelerator(SWT.CTRL + accchar);
		}
		item.setText(text);
		item.setData(program.getID());
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				activateSound(program);
			}
		});
		// Each item listens for program changes and is checked only when the new program is this
		// very object, so at most one program item is checked.
		support.addPropertyChangeListener(PROPERTY_PROGRAM, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				item.setSelection(program == evt.getNewValue()); 
			}
		});
		return item;
	}

	@Override
	public void onEvent(final PlayEvent e) {
		// Calls from other threads are re-queued onto the display thread and handled there by the
		// same method.
		if (Display.getDefault() != Display.getCurrent()) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					onEvent(e);
				}
			});
			return;
		}
		super.onEvent(e);
		// An event with no duration and a message is shown in line2 as message:number in the error
		// color, cleared after 2000.
		if (e.duration <= 0 && e.message != null) {
			line2.setText(e.message + ":" + e.number);
			line2.setForeGround(COL_ERR);
			line2.setClearTimer(2000);
		}
	}
	
	@Override
	protected void setVoiceNote(int note) {
		super.setVoiceNote(note);
		if (note >= 0) {
			line2.restoreDefault();
			// Shows the note's solfege name relative to the home note.
			line2.setText(NoteUtils.doremi12(note - getScaleModel().getHomeNumber()));
			lastNoteOnQID = line2.getQID();
		} else {
			// Clears line2 only when passed the QID saved at the matching note-on.
			line2.clearIf(lastNoteOnQID);
		}
	}
	
	private void standby() {
		activateSound("midi.gm.1");
	}
}
