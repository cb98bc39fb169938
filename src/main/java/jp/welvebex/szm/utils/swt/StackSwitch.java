/*
 * Brings one control to the top of its parent's StackLayout, either directly through pop or as an
 * SWT listener. pop does nothing when the parent uses another layout. handleEvent also ignores the
 * event a radio button gets when it is deselected.
 */
package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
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
	public void pop(){
		Composite parent = c.getParent();
		Layout l = parent.getLayout();

		if (l instanceof StackLayout) {
			((StackLayout)l).topControl = c;
			// layout() is needed after changing topControl so that the stack actually shows the
			// new control.
			parent.layout();
		}
	}
	/**
	 * A radio button being deselected also gets a selection event; only the selected one pops.
	 */
	public void handleEvent(Event event) {
		if(event.widget instanceof Button && (event.widget.getStyle() & SWT.RADIO) != 0
				&& !((Button)event.widget).getSelection())
			return;
		pop();
	}
}
