/*
 * Renders a treble staff on a double-buffered SWT canvas: five lines, a G clef, a key signature of
 * up to seven sharps or flats, and at most one note with an optional accidental. Glyph textures
 * load once per class from classpath images. Each instance turns them into colored images that it
 * frees when the canvas is disposed. Callers change state through setNote, clearNote,
 * setScaleShift or setHomeNumber, and each of these asks for a redraw. The paint listener then
 * rebuilds the whole picture in an offscreen image and copies it to the screen.
 */
package jp.welvebex.szm.choion.swt;

import java.io.IOException;
import java.io.InputStream;

import jp.welvebex.szm.choion.Constants;
import jp.welvebex.szm.utils.swt.Texture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class Gosenfu implements Constants {
	/**
	 * Reads a PNG resource beside this class, keeps only the extracted texture and disposes the
	 * temporary Image at once, so no native image is held after class initialization.
	 */
	private static Texture createTexture(String path) {
		InputStream in = Gosenfu.class.getResourceAsStream(path);
		Image image = new Image(null, in);
		try {
			in.close();
		} catch (IOException e) {
		}
		Texture texture = Texture.extractImageTexture(image);
		image.dispose();
		return texture;
	}

	static final Texture t_clef = createTexture("gclef.png");
	static final Texture t_sharp = createTexture("sharp.png");
	static final Texture t_flat = createTexture("flat.png");
	static final Texture t_natural = createTexture("natural.png");
	static final Texture t_note = createTexture("note.png");
	/**
	 * Staff steps, in calcY units, of the flats and sharps in key-signature order; setScaleShift
	 * caps the count at seven, so indexing stays inside these seven entries.
	 */
	static int[] fPos = { 6, 9, 5, 8, 4, 7, 3 };
	static int[] sPos = { 10, 7, 11, 8, 5, 9, 6 };
	static int gap = 5;
	static int originLeft = 20;
	static int originTop = 40;
	static int width = 150;
	static int gcleftop = originTop - 15;
	/**
	 * Vertical offsets from the y of a glyph's staff step to the top of its image, so each glyph
	 * sits at the step it is drawn for.
	 */
	static int yAdjSharp = -16;
	static int yAdjFlat = -19;
	static int yAdjNatural = -16;
	static int yAdjNote = -4;

	private Canvas canvas;
	private Image imGClef;
	private Image imSharp;
	private Image imFlat;
	private Image imNatural;
	private Image imNote;
	Point origin = new Point(originLeft, originTop);

	public Gosenfu(Composite parent, int style) {
		// NO_BACKGROUND leaves every pixel to the paint handler, which clears its own buffer
		// before copying it over the whole area.
		canvas = new Canvas(parent, SWT.NO_BACKGROUND);
		canvas.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintCanvas(e);
			}

		});
		canvas.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				onDispose();
			}
		});
		canvas.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WHITE));
		canvas.setForeground(Display.getDefault().getSystemColor(
				SWT.COLOR_DARK_GRAY));
		createImages();
	}

	public void clearNote() {
		if (note != null) {
			note = null;
			canvas.redraw();
		}
	}

	private void createImages() {
		// Clef and accidentals take the canvas foreground color, while the note head is black;
		// these Images belong to this instance and are freed in onDispose.
		imGClef = t_clef.createAlphaImage(canvas.getForeground());
		imSharp = t_sharp.createAlphaImage(canvas.getForeground());
		imFlat = t_flat.createAlphaImage(canvas.getForeground());
		imNatural = t_natural.createAlphaImage(canvas.getForeground());
		imNote = t_note.createAlphaImage(Display.getDefault().getSystemColor(
				SWT.COLOR_BLACK));
	}

	private Image imageBuffer;

	private int scaleShift = 0;

	/**
	 * Staff step of the shown note, null meaning no note; modifier picks the accidental drawn
	 * beside it (1 sharp, 2 flat, 3 natural, any other value none).
	 */
	private Integer note = null;
	private int modifier = 0;

	private void drawImage(GC gc) {
		int x = originLeft;
		// Staff lines sit at steps 10, 8, 6, 4 and 2, which calcY maps to y 40, 50, 60, 70 and 80.
		int y = calcY(10);
		{
			for (int i = 1; i <= 5; i++) {
				gc.drawLine(x, y, x + width, y);
				y += gap * 2;
			}
		}
		{
			x += 3;
			gc.drawImage(imGClef, x, gcleftop);
			x += imGClef.getBounds().width;
			x+=3;
		}
		// A positive shift draws that many sharps and a negative one that many flats, each 7 px
		// right of the previous.
		if (scaleShift != 0) {
			if (scaleShift > 0) {
				for (int i = 0; i < scaleShift; i++) {
					this.drawSharp(gc, x, sPos[i]);
					x += 7;
				}
			} else {
				for (int i = 0; i < -scaleShift; i++) {
					this.drawFlat(gc, x, fPos[i]);
					x += 7;
				}
			}
		}
		x+=3;
		// The note goes midway between the end of the signature and the staff's right end, but at
		// least 30 px past the signature; e.g. with x = 60 the midpoint (60 + 20 + 150) / 2 = 115
		// beats 90.
		x = Math.max((x + originLeft + width) / 2, x + 30);
		if (note != null) {
			int n = note;
			// Steps are clamped to -4..16 so the note never lands more than two ledger lines away
			// from the staff.
			if (n < -3) {
				n = -4;
			} else if (n > 15) {
				n = 16;
			}
			// Ledger lines at steps 12 and 14 above the staff and 0 and -2 below it, each 20 px
			// wide and starting 3 px left of the note.
			if (n >= 11) {
				y = calcY(12);
				gc.drawLine(x - 3, y, x + 17, y);
				if (n >= 14) {
					y = calcY(14);
					gc.drawLine(x - 3, y, x + 17, y);
				}
			} else if (n <= 0) {
				y = calcY(0);
				gc.drawLine(x - 3, y, x + 17, y);
				if (n <= -2) {
					y = calcY(-2);
					gc.drawLine(x - 3, y, x + 17, y);
				}
			}
			y = calcY(n);
			if (modifier == 1) {
				gc.drawImage(imSharp, x - 10, y + yAdjSharp);
			} else if (modifier == 2) {
				gc.drawImage(imFlat, x - 10, y + yAdjFlat);
			} else if (modifier == 3) {
				gc.drawImage(imNatural, x - 10, y + yAdjNatural);
			}
			gc.drawImage(imNote, x, y + yAdjNote);
		}
	}

	private void drawSharp(GC gc, int x, int i) {
		gc.drawImage(imSharp, x, calcY(i) + yAdjSharp);
	}

	private void drawFlat(GC gc, int x, int i) {
		gc.drawImage(imFlat, x, calcY(i) + yAdjFlat);
	}

	private void drawNatural(GC gc, int x, int i) {
		gc.drawImage(imNatural, x, calcY(i) + yAdjNatural);
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	/**
	 * Frees only this instance's images; the static textures are shared by every instance and stay
	 * alive.
	 */
	private void onDispose() {
		imGClef.dispose();
		imSharp.dispose();
		imFlat.dispose();
		imNatural.dispose();
		imNote.dispose();
		if (imageBuffer != null) {
			imageBuffer.dispose();
		}
	}

	private void paintCanvas(PaintEvent e) {
		// The offscreen buffer is rebuilt only when the canvas size changes, with the old one
		// disposed first; setData exposes the current buffer on the canvas under a key.
		if (imageBuffer == null
				|| imageBuffer.getBounds().width != canvas.getSize().x
				|| imageBuffer.getBounds().height != canvas.getSize().y) {
			if (imageBuffer != null) {
				imageBuffer.dispose();
			}
			imageBuffer = new Image(null, canvas.getSize().x, canvas.getSize().y);
			canvas.setData("double-buffer-image", imageBuffer);
		}
		GC imageGC = new GC(imageBuffer);
		imageGC.setBackground(e.gc.getBackground());
		imageGC.setForeground(e.gc.getForeground());
		imageGC.setFont(e.gc.getFont());

		Rectangle imageSize = imageBuffer.getBounds();
		// Filling with the background color erases the previous frame, since NO_BACKGROUND leaves
		// clearing to this code.
		imageGC.fillRectangle(0, 0, imageSize.width+1, imageSize.height+1);

		drawImage(imageGC);

		e.gc.drawImage(imageBuffer, 0, 0);
		// The buffer's GC is disposed every paint, but the buffer itself is reused for the next
		// one.
		imageGC.dispose();
	}

	/**
	 * Stores the step without range checks; drawImage clamps it when painting.
	 */
	public void setNote(int r7FromMidi60, int modifier) {
		this.note = r7FromMidi60;
		this.modifier = modifier;
		this.canvas.redraw();
	}

	public void setScaleShift(int shift) {
		// Seven is the length of sPos and fPos, so this check keeps the signature loops in bounds.
		if (!(-7 <= shift && shift <= 7)) {
			throw new IllegalArgumentException(
					"shift must between -7 and 7 : " + shift);
		}
		this.scaleShift = shift;
		this.canvas.redraw();
	}

	private int calcY(int rNote) {
		// Each step is half a line gap, counted upward from y = 90 at step 0; e.g. step 10 gives
		// 90 - 50 = 40, the top staff line.
		return originTop + 50 - gap * rNote;
	}

	int homeNumber = 60;

	/**
	 * Picks the signature size from the pitch class relative to 60; e.g. 62 gives 2, two sharps,
	 * and 57 gives -3, which the wrap turns into 9, three sharps. Passing the current number
	 * returns without redrawing.
	 */
	public void setHomeNumber(int n) {
		if (n == homeNumber) {
			return;
		}
		homeNumber = n;
		int mod = (n - 60) % 12;
		if (mod < 0) {
			mod += 12;
		}
		this.setScaleShift(shifts[mod]);
	}

	/**
	 * Signature size for each pitch class offset from 60; index 0 keeps its default 0, so that
	 * class shows no sharps or flats.
	 */
	static int[] shifts = new int[12];
	static {
		shifts[1] = -5;
		shifts[2] = 2;
		shifts[3] = -3;
		shifts[4] = 4;
		shifts[5] = -1;
		shifts[6] = -6;
		shifts[7] = 1;
		shifts[8] = -4;
		shifts[9] = 3;
		shifts[10] = -2;
		shifts[11] = 5;
	}
}
