package jp.welvebex.szm.choion;

/**
 * The expected order is open, start, then noteOn and clear, then stop and close. Note numbers are
 * 0-127.
 */
public interface INotePlayer {
	/**
	 * INotePlayerの利用を開始する
	 *
	 */
	public void open();
	/**
	 * INotePlayerのデータスレッドを起動
	 */
	public void start();
	/**
	 * 再生を開始する 
	 * @param number 0から127
	 */
	public void noteOn(int number);
	
	/**
	 * INotePlayerのデータスレッドを
	 * クリーンアップして
	 * いまノートオンなら止める
	 *
	 */
	public void clear();
	
	public void addEventListener(IPlayerListener l);
	public void removeEventListener(IPlayerListener l);
	/**
	 * INotePlayerの利用をやめるときにコール
	 * 再生中の音をなにか処理してstopで止める場合ここでする
	 *
	 */
	public void stop();
	
	/**
	 * INotePlayerを閉じる
	 * */
	public void close();
}
