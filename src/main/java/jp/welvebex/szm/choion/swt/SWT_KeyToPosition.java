/*
 * Adapts KeyToPosition to SWT by building its four-row layout from strings of key characters and
 * by reading key codes and Shift state from SWT KeyEvent or Event objects. Layouts come from the
 * built-in US or JP rows through get, or from one whitespace-separated string through
 * create(String).
 */
package jp.welvebex.szm.choion.swt;

import jp.welvebex.szm.choion.KeyToPosition;
import jp.welvebex.szm.utils.RequestHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Event;

class SWT_KeyToPosition extends KeyToPosition {
	public static final String US="US";
	public static final String JP="JP";
	static final String[] US_CHARS = new String[] {
			"1234567890-=\\",
			"QWERTYUIOP[]",
			"ASDFGHJKL;'",
			"ZXCVBNM,./"};
	static final String[] JP_CHARS = new String[] {
		"1234567890-^\\",
		"QWERTYUIOP@[",
		"ASDFGHJKL;:]",
		"ZXCVBNM,./\\"};
	static final String JP_CHARS1 = "1234567890-^\\ " +
				"QWERTYUIOP@[ " +
				"ASDFGHJKL;:] " +
				"ZXCVBNM,./\\";

	public static RequestHandler get(String type){
		if(US.equals(type))
			return create(US_CHARS);
		else if(JP.equals(type))
			return create(JP_CHARS);
		else
			return null;
	}
	public SWT_KeyToPosition(int[][] layout) {
		super(layout);
	}

	/**
	 * Each character's code becomes one entry, lowercased first to match SWT's lowercase letter
	 * key codes; chars must hold at least four rows.
	 */
	public static SWT_KeyToPosition create(String[] chars) {
		int[][] codes = new int[4][];
		for (int i = 0; i < 4; i++) {
			String s = chars[i].toLowerCase();
			codes[i] = new int[s.length()];
			for (int j = 0; j < s.length(); j++)
				codes[i][j] = s.charAt(j);
		}
		return new SWT_KeyToPosition(codes);
	}

	/**
	 * Returns -1 for objects that are neither kind of SWT event.
	 */
	protected int getKeyCode(Object rawEvent) {
		if(rawEvent instanceof KeyEvent)
			return ((KeyEvent)rawEvent).keyCode;
		else if(rawEvent instanceof Event){
			return ((Event)rawEvent).keyCode;
		}else
			return -1;
	}

	protected boolean isShiftKeyDown(Object rawEvent) {
		if(rawEvent instanceof KeyEvent){
			if((((KeyEvent)rawEvent).stateMask & SWT.SHIFT) > 0){
				return true;
			}
			return false;
		}else if(rawEvent instanceof Event){
			if((((Event)rawEvent).stateMask & SWT.SHIFT) > 0){
				return true;
			}else
				return false;
		} else
			return false;
	}
	public SWT_KeyToPosition() {
		super();
	}
	public static SWT_KeyToPosition create(String keyLayout){
		// Splits on single whitespace characters, so anything but exactly four tokens, including
		// an extra blank between rows, returns null.
		String s[] = keyLayout.trim().toLowerCase().split("\\s");
		if(s.length!=4){
			return null;
		}
		return create(s);
	}
}
