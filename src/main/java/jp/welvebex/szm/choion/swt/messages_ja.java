/*
 * Entries for the ja locale of the messages bundle: KEYBOARD holds a key layout as four
 * space-separated lowercase rows, the form SWT_KeyToPosition.create(String) parses.
 */
package jp.welvebex.szm.choion.swt;

import java.util.ListResourceBundle;

public class messages_ja extends ListResourceBundle {
	static final String JP_CHARS1 = 
				"1234567890-^\\ " +
				"qwertyuiop@[ " +
				"asdfghjkl;:] " +
				"zxcvbnm,./\\";

	String[][] list = new String[][]{
		{"KEYBOARD",JP_CHARS1},
	};

	protected Object[][] getContents(){
		return list;
	}	
}
