/*
 * Play-side operations: turning notes on, clearing all notes, querying key state and the scale
 * model, and registering player listeners.
 */
package jp.welvebex.szm.choion;

/**
 * note musicに関する操作
 */
public interface IPlayModel {

	void addPlayerListner(IPlayerListener l);
	void removePlayerListner(IPlayerListener l);
	/**
	 * ノートON
	 * @param number
	 */
	public void noteOn(int number);
	/**
	 * 全ノートOFF。
	 *
	 */
	void clear();
	/**
	 * 音階のあり方
	 */
	ScaleModel getScaleModel();
	int getVoiceNote();
	boolean isKeyOn(int number);
}
