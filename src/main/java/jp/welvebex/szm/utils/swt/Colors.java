/*
 * Static holder for a shared Color named WHITE, with a package-private init.
 */
package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.graphics.Color;

public class Colors{

	public static Color WHITE;

	static void init(){
	}
}
