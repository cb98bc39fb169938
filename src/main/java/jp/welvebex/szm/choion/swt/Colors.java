/*
 * Holds shared SWT system colors set up once from the default display, with getSysCol for other
 * system colors.
 */
package jp.welvebex.szm.choion.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class Colors {
	private static Display display;
	private static Color[][][] color_div_5;
	private static Color[][][] colors_b;
	private static Color[][][] colors_4;

	public static Color WHITE;
	public static Color RED;
	public static Color GRAY;
	public static Color DARK_GRAY;
	
	public static void init() {
		// Only the first call sets the colors; later calls return at once.
		if (display != null) return;
		display = Display.getDefault();
		if (display == null) return;
		WHITE = display.getSystemColor(SWT.COLOR_WHITE);
		RED = display.getSystemColor(SWT.COLOR_RED);
		GRAY = display.getSystemColor(SWT.COLOR_GRAY);
		DARK_GRAY = display.getSystemColor(SWT.COLOR_DARK_GRAY);
	}

	/**
	 * Needs init to have run, since display is set only there.
	 */
	public static Color getSysCol(int swt_ptr) {
		return display.getSystemColor(swt_ptr);
	}
	
}
