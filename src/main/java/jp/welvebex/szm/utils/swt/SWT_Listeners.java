/*
 * Reusable SWT listeners. One prints a clicked control's bounds to standard output. The other lets
 * the user pick a colour for the control that fired the event.
 */
package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SWT_Listeners {

	public static MouseListener SHOW_BOUNDS = new MouseAdapter(){
		public void mouseDown(MouseEvent e) {
			System.out.println(((Control)e.widget).getBounds());
		}};

	public static class ColorChange implements Listener{
		boolean bg;
		public ColorChange(boolean backGround){
			bg = backGround;
		}

		/**
		 * Opens a colour dialog over the control's shell. A cancelled dialog returns null and
		 * leaves the colours as they are. Otherwise bg decides whether the background or the
		 * foreground changes.
		 */
		public void handleEvent(Event event) {
			Control c = (Control) event.widget;
			ColorDialog d = new ColorDialog(c.getShell());
			RGB rgb = d.open();
			if(rgb!=null){
				if(bg)
					c.setBackground(new Color(null,rgb));
				else
					c.setForeground(new Color(null,rgb));
			}
		}
	}
}
