/*
 * Looks up strings by key in the package's messages bundle, loaded once for the default locale.
 */
package jp.welvebex.szm.choion.swt;

import java.util.ResourceBundle;

public class Messages {
	static final String RES_ID = "jp.welvebex.szm.choion.swt.messages";
	static final ResourceBundle RES = ResourceBundle.getBundle(RES_ID);
	static String get(String key) {
		return RES.getString(key);
	}
}
