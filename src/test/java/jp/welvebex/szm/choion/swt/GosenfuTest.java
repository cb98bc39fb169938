/*
 * Paints a Gosenfu canvas into a 200 by 120 image and samples pixel rows. The checks cover the
 * five staff lines, a middle C ledger line that appears with setNote, shifts right after a
 * two-sharp key signature and goes with clearNote, and setScaleShift rejecting more than seven
 * signs.
 */
package jp.welvebex.szm.choion.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Job 9: the staff loads and draws. */
public class GosenfuTest {
	static final RGB WHITE = new RGB(255, 255, 255);

	static RGB[] row(Gosenfu g, int y) {
		Image im = new Image(Display.getDefault(), 200, 120);
		GC gc = new GC(im);
		// print draws the canvas into the image, so pixels are read without capturing the screen.
		g.getCanvas().print(gc);
		gc.dispose();
		ImageData d = im.getImageData();
		im.dispose();
		RGB[] rgb = new RGB[200];
		for (int x = 0; x < 200; x++)
			rgb[x] = d.palette.getRGB(d.getPixel(x, y));
		return rgb;
	}

	@Test
	public void drawsStaffAndMovesTheNoteAfterTheKeySignature() {
		Shell s = new Shell(Display.getDefault());
		Gosenfu g = new Gosenfu(s, SWT.NONE);
		g.getCanvas().setSize(200, 120);
		s.open();
		// Rows 40 to 80 every 10 are the staff lines at x 100, with row 45 between two lines left
		// white.
		for (int y = 40; y <= 80; y += 10)
			assertNotEquals(WHITE, row(g, y)[100]);
		assertEquals(WHITE, row(g, 45)[100]);
		assertEquals(WHITE, row(g, 90)[110]);

		// middle C: a ledger line below the staff, after a signature of no sign
		g.setNote(0, 1);
		assertNotEquals(WHITE, row(g, 90)[110]);
		// D major: two sharps push the note to the right
		g.setHomeNumber(62);
		RGB[] ledger = row(g, 90);
		assertEquals(WHITE, ledger[110]);
		assertNotEquals(WHITE, ledger[120]);
		g.clearNote();
		assertEquals(WHITE, row(g, 90)[120]);
		s.dispose();
	}

	@Test(expected = IllegalArgumentException.class)
	public void keySignatureHasAtMostSevenSigns() {
		Shell s = new Shell(Display.getDefault());
		try {
			new Gosenfu(s, SWT.NONE).setScaleShift(8);
		} finally {
			s.dispose();
		}
	}
}
