/*
 * Supplies the default KEYBOARD resource: the four US keyboard rows as one string, returned under
 * the key KEYBOARD.
 */
package jp.welvebex.szm.choion.swt;

import java.util.ListResourceBundle;

public class messages extends ListResourceBundle {
	/**
	 * US配列の4行。messages_jaと同じく、SWT_KeyToPosition.create(String)の形式。
	 */
	static final String US_CHARS1 = 
				"1234567890-=\\ " +
				"qwertyuiop[] " +
				"asdfghjkl;' " +
				"zxcvbnm,./";

	String[][] list = new String[][]{
		{"KEYBOARD",US_CHARS1},
	};

	protected Object[][] getContents(){
		return list;
	}	
}
