/*
 * SWT Composite subclass that passes parent and style straight to Composite.
 */
package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.widgets.Composite;

public class KeyBoardFig extends Composite{

	public KeyBoardFig(Composite parent, int style) {
		super(parent, style);
	}
}
