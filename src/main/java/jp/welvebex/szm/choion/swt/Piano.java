/*
 * Draws a clickable piano keyboard for MIDI numbers lo..hi, one small canvas per key, inside a
 * composite placed by PianoLayout. Pressing or dragging across keys sends noteOn to the play
 * model, while Ctrl-click makes that key the scale model's home number. Play events from the model
 * move the highlighted key. Any property change from the scale model repaints every key's color
 * and bottom mark. Keys carry their ScaleModel.Rec as widget data, which the mouse handler reads
 * back.
 */
package jp.welvebex.szm.choion.swt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import jp.welvebex.szm.choion.IPlayModel;
import jp.welvebex.szm.choion.IPlayerListener;
import jp.welvebex.szm.choion.PlayEvent;
import jp.welvebex.szm.choion.ScaleModel;
import jp.welvebex.szm.choion.ScaleModel.Rec;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class Piano implements PropertyChangeListener {
	private Color lightYellow = new Color(null, 255, 255, 153);
	private Color lightOrange = new Color(null, 0xff, 204, 153);
	private Color mark_home = Colors.RED;
	private Color mark_tonic = Colors.RED;
	private Color mark_scale = lightOrange;
	private Color COL_BORDER = Colors.GRAY;
	private Color COL_BG_KEY_ON = lightYellow;
	private Color COL_BG_WHITE= Colors.WHITE;
	private Color COL_BG_BLACK = Display.getCurrent().getSystemColor(
			SWT.COLOR_DARK_GRAY);


	boolean showScaleMark = false;


	int top = 0;
	int keyWidth = 18;
	int blackHeight = 30;
	int whiteHeight = 50;

	int lo = 53;
	int hi = 84;

	Composite compo;

	class PianoLayout extends Layout {
		/**
		 * Width is the count of white-key columns times keyWidth: rank difference times seven,
		 * plus the r7Index difference, plus one, minus lo's r7Adjust; e.g. keys one rank apart
		 * with equal r7Index and no adjust give 8 columns, 144 px.
		 */
		protected Point computeSize(Composite composite, int wHint, int hHint,
				boolean flushCache) {
			Rec l = ScaleModel.getPianoRec(lo);
			Rec h = ScaleModel.getPianoRec(hi);
			int x = ((h.rank - l.rank) * 7 + (h.r7Index - l.r7Index) + 1 - l.r7Adjust)
					* keyWidth;
			return new Point(x, whiteHeight);
		}

		/**
		 * White keys sit side by side; a black key does not advance x and is drawn two thirds as
		 * wide and 30 px tall, straddling the boundary (x - 6 to x + 6 with keyWidth 18).
		 */
		protected void layout(Composite composite, boolean flushCache) {
			int n = lo;
			Rec r;
			int x = 0;
			int y = top;
			for (; n <= hi; n++) {
				r = ScaleModel.getPianoRec(n);
				Composite c = keyCompos[n];
				if (r.r7Adjust == 0) {
					c.setBounds(x, y, keyWidth, whiteHeight);
					x += keyWidth;
				} else {
					c.setBounds(x - keyWidth / 3, y, keyWidth * 2 / 3,
							blackHeight);
				}
			}
		}
	}

	/**
	 * Indexed by MIDI number; only lo..hi are filled.
	 */
	BorderLabel[] keyCompos = new BorderLabel[128];

	/**
	 * Key canvas with a gray border, a left edge only on black keys, and an optional colored bar
	 * markHeight pixels tall just above the bottom border.
	 */
	class BorderLabel extends Canvas implements PaintListener {
		boolean drawLeft;
		int markHeight = 3;

		public BorderLabel(Composite parent, boolean black) {
			super(parent, SWT.NONE);
			this.addPaintListener(this);
			this.drawLeft = black;
		}

		Color markColor;
		void setMarkColor(Color col,int markHeight) {
			// Repaints only on an actual change, so updateAll does not redraw unchanged keys.
			if (col != markColor || this.markHeight != markHeight) {
				markColor = col;
				this.markHeight = markHeight;
				redraw();
			}
		}

		public void paintControl(PaintEvent e) {
			Rectangle b = getClientArea();
			e.gc.setForeground(COL_BORDER);
			e.gc.drawLine(b.x, b.y, b.x+b.width, b.y);
			if(drawLeft){
				e.gc.drawLine(b.x, b.y, b.x, b.y+b.height);
			}
			e.gc.drawLine(b.x+b.width-1, b.y, b.x+b.width-1, b.y+b.height);
			e.gc.drawLine(b.x, b.y+b.height-1, b.x+b.width-1, b.y+b.height-1);

			if(markColor!=null){
				e.gc.setBackground(markColor);
				if(this.drawLeft){
					e.gc.fillRectangle(b.x+1,b.y+b.height-1-this.markHeight,b.width-2,this.markHeight);
				}else{
					e.gc.fillRectangle(b.x,b.y+b.height-1-this.markHeight,b.width-1,this.markHeight);
				}
			}
		}
	}

	public Piano(IPlayModel model, ScaleModel scaleModel, Composite parent, int style) {
		this(model, scaleModel, parent, style, 53, 84);
	}

	public Piano(IPlayModel model, ScaleModel scaleModel, Composite parent, int style, Properties props) {
		this(model, scaleModel, parent, style, 53, 84);
	}

	/**
	 * The keys are built only after lo, hi, the composite and its layout are set.
	 */
	public Piano(IPlayModel model, ScaleModel scaleModel, Composite parent, int style, int lo, int hi) {
		this.lo = lo;
		this.hi = hi;
		setPlayModel(model);
		setScaleModel(scaleModel);
		compo = new Composite(parent, style);
		compo.setLayout(new PianoLayout());
		init();
		recreate();
	}

	private void init() {
	}


	/**
	 * Shared by all keys; dragging remembers the pressed button and playing holds the last key
	 * sounded, so a drag sounds each key once as the pointer enters it.
	 */
	private Listener defaultListener = new Listener() {
		boolean draging = false;
		Widget playing = null;
		public void handleEvent(Event event) {
			if (event.doit == false){
				return;
			}
			if (event.type == SWT.MouseDown) {
				// Ctrl-click sets doit false so nothing else handles the press; the -4 default
				// makes widgets without Rec or Integer data fail the n > 0 test.
				if ((event.stateMask & SWT.CTRL) > 0) {
					event.doit = false;
					Widget w = event.widget;
					Object o = w.getData();
					int n = -4;
					if (o instanceof Rec) {
						n = ((Rec) o).absNumber;
					} else if (o instanceof Integer) {
						n = ((Integer) o).intValue();
					}
					if (n > 0) {
						ScaleModel sm = model.getScaleModel();
						if (sm != null) {
							sm.setHomeNumber(n);
						}
					}
					return;
				} else {
					draging = true;
					play(event.widget);
				}
			} else if (event.type == SWT.MouseMove) {
				if (draging) {
					// Events keep going to the pressed key, so the point is mapped through display
					// coordinates into the composite. getChildren lists the topmost control first,
					// so black keys win where they overlap white ones.
					Control c = (Control) event.widget;
					Point p = c.toDisplay(event.x, event.y);
					p = compo.toControl(p);
					Control[] cs = compo.getChildren();
					for (int i = 0; i < cs.length; i++) {
						if (cs[i].getBounds().contains(p)) {
							play(cs[i]);
							return;
						}
					}
					// Leaving every key clears playing, so returning to the same key sounds it
					// again.
					playing = null;
				}
			} else if (event.type == SWT.MouseUp) {
				draging = false;
				playing = null;
			}
		}
		void play(Widget w) {
			if (w == playing) {
				return;
			}
			int n = -4;
			Object o = w.getData();
			if (o instanceof Rec) {
				n = ((Rec) o).absNumber;
			} else if (o instanceof Integer) {
				n = ((Integer) o).intValue();
			}
			// Only -1..127 reaches noteOn; anything else, such as the -4 default, clears playing.
			if (!(-1 <= n && n < 128)) {
				playing = null;
				return;
			}
			playing = w;
			model.noteOn(n);
		}
	};

	private void recreate() {
		Rec r;
		for (int n = lo; n <= hi; n++) {
			r = ScaleModel.getPianoRec(n);
			BorderLabel keyCompo;
			if (r.r7Adjust == 0) {
				keyCompo = new BorderLabel(compo, false);
			} else {
				keyCompo = new BorderLabel(compo, true);
				// Puts black keys on top so they are drawn over the white keys they overlap.
				keyCompo.moveAbove(null);
			}
			keyCompo.setData(r);
			keyCompo.addListener(SWT.MouseDown, defaultListener);
			keyCompo.addListener(SWT.MouseUp, defaultListener);
			keyCompo.addListener(SWT.MouseMove, defaultListener);
			keyCompos[n] = keyCompo;
			this.updateColor(n);
		}
	}

	public Control getComposite() {
		return compo;
	}

	private void updateAll(boolean color, boolean label) {
		for (int n = lo; n <= hi; n++) {
			if (color) {
				updateColor(n);
			}
		}
	}

	/**
	 * The sounding key gets the highlight and returns early, leaving its mark as it was. Others
	 * get the white or black base color, then a mark: red for the home number and, only with
	 * showScaleMark on, red for r12mod 0 or orange for r7Adjust 0; otherwise none.
	 */
	private void updateColor(int n) {
		if (compo.isDisposed()) {
			return;
		}
		Rec r = ScaleModel.getPianoRec(n);
		BorderLabel c = keyCompos[n];
		if (n == onKey) {
			c.setBackground(COL_BG_KEY_ON);
			return;
		}
		if(r.r7Adjust == 0){
			c.setBackground(this.COL_BG_WHITE);
		}else{
			c.setBackground(this.COL_BG_BLACK);
		}
		if (this.scaleModel == null) {
			return;
		}
		Rec r1 = scaleModel.getRec(n);
		if(scaleModel.getHomeNumber()==n){
			c.setMarkColor(mark_home,3);
		} else if (r1.r12mod == 0 && showScaleMark) {
			c.setMarkColor(mark_tonic,3);
		} else if (r1.r7Adjust == 0 && showScaleMark) {
			c.setMarkColor(mark_scale,3);
		} else {
			c.setMarkColor(null,3);
		}
	}

	public void setPlayModel(IPlayModel model) {
		this.model = model;
		model.addPlayerListner(new IPlayerListener(){
			public void onEvent(PlayEvent e) {
				setOnKey(e.number);
			}
		});
	}
	private IPlayModel model;
	private int onKey = -1;

	/**
	 * Numbers below -1 and repeats are ignored; -1 matches no key and so clears the highlight.
	 * Only keys in lo..hi are repainted, since others have no canvas.
	 */
	private void setOnKey(int number) {
		if (number < -1 || onKey == number) {
			return;
		}
		int old = onKey;
		onKey = number;
		if(lo<=old && old<=hi){
			updateColor(old);
		}
		if(lo<=number && number<=hi){
			updateColor(number);
		}

	}

	private ScaleModel scaleModel;
	public void setScaleModel(ScaleModel scaleModel) {
		// Detaches from the previous model so its changes stop repainting this keyboard; null
		// leaves keys without marks.
		if(this.scaleModel!=null){
			this.scaleModel.removePropertyChangeListener(this);
		}
		this.scaleModel = scaleModel;
		if(scaleModel!=null){
			scaleModel.addPropertyChangeListener(this);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == this.scaleModel) {
			updateAll(true, true);
		}
	}


}
