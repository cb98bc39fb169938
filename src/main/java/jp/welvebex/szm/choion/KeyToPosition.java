package jp.welvebex.szm.choion;

import jp.welvebex.szm.utils.RequestHandler;

/**
 * キーボードの入力を押された箇所のキーの変わりとする。
 * 
 */
public abstract class KeyToPosition implements RequestHandler<NoteOnRequest> {

	/** キーコードごとの位置 {行, インデックス} またはnull */
	private int[][] codeToLocations = new int[256][];
	/** 行ごとのキーリスト */
	private int[][] locationToCodes;

	/**
	 * @param codeToLoc
	 *            キーコードから行とキーの位置取得。
	 * @param locToCode
	 *            キーリストにあるキーコード
	 */
	protected KeyToPosition(int[][] codeToLoc, int[][] locToCode) {
		// Both tables are kept as given, so the caller must keep them consistent.
		codeToLocations = codeToLoc;
		locationToCodes = locToCode;
	}

	protected KeyToPosition() {
	}

	protected KeyToPosition(int[][] locToCode) {
		locationToCodes = locToCode;
		// Deriving the code table from the key lists keeps the two in agreement.
		codeToLocations = translate(locToCode);
	}

	/**
	 * 行ごとのキーリストをキーコードから位置への表に変換する。
	 * 同じ行で重複したキーコードはnullになる。
	 * 
	 * @param locToCode
	 */
	public static int[][] translate(int[][] locToCode) {
		int[][] codeToLoc = new int[256][];
		for (int line = 0; line < locToCode.length; line++) {
			int[] keys = locToCode[line];
			if (keys == null)
				continue;
			// A fresh empty array per line serves only as an identity marker and is compared with
			// ==.
			int[] doubleBook = new int[0]; //使用済みマーカー
			for (int index = 0; index < keys.length; index++) {
				int keycode = keys[index];
				// Only codes 1-255 are mapped; 0 and out-of-range codes are skipped.
				if (keycode <= 0 || keycode >= 256)
					continue;
				// A code already placed in this line is marked here and cleared below; one from an
				// earlier line gives way to this line.
				if (codeToLoc[keycode] == doubleBook
						|| codeToLoc[keycode] != null && codeToLoc[keycode][0] == line) {
					codeToLoc[keycode] = doubleBook; //2重登録された場合マーカーを仕掛ける
				} else {
					int[] ints = {line, index};
					codeToLoc[keycode] = ints;
				}
			}
			for (int i = 0; i < codeToLoc.length; i++) {
				if (codeToLoc[i] == doubleBook) {
					codeToLoc[i] = null;
				}
			}

		}
		return codeToLoc;
	}

	/**
	 * 行とインデックスにあるキーコードを返す。範囲外なら-1
	 * 
	 * @param line
	 * @param index
	 */
	public int getAt(int line, int index) {
		// Requires locationToCodes, which the no-argument constructor leaves unset.
		if (line < 0 || line >= locationToCodes.length)
			return -1;
		if (locationToCodes[line] == null)
			return -1;
		if (index < 0 || index >= locationToCodes[line].length)
			return -1;
		return locationToCodes[line][index];
	}

	/**
	 * キーコードをキーボードの位置に変換する。
	 * 
	 * @param code
	 *            キーコード
	 * @return キーボードの位置
	 */
	public int[] getLocation(int code) {
		if (code < 0 || code >= codeToLocations.length)
			return null;
		return codeToLocations[code];
	}

	public void handleRequest(NoteOnRequest req) {
		int keyCode = getKeyCode(req.rawEvent);
		req.inKeyCode = keyCode;
		int[] location = getLocation(keyCode);
		// Without a location, pos_line and pos_index keep their earlier values.
		if (location != null) {
			req.pos_line = location[0];
			req.pos_index = location[1];
		}
		req.isShiftkeyDown = isShiftKeyDown(req.rawEvent);
	}
	/**
	 * シフトキーおされてるか？
	 * */
	protected abstract boolean isShiftKeyDown(Object rawEvent);

	/**
	* 入力イベントからキーコードを取り出す
	*/
	protected abstract int getKeyCode(Object rawEvent);
}
