package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

public class StackSwitch implements Listener{
	private final Control c;
	public StackSwitch(Control c){
		this.c = c;
	}
	/**
	 * This only works when the parent uses StackLayout, and does nothing otherwise. layout() makes
	 * the new top control show.
	 */
	public void pop(){
		Composite parent = c.getParent();
		Layout l = parent.getLayout();

		if (l instanceof StackLayout) {
			((StackLayout)l).topControl = c;
			parent.layout();
		}
	}
	public void handleEvent(Event event) {
		pop();
	}
}
