/*
 * Callback that receives each PlayEvent a note player fires.
 */
package jp.welvebex.szm.choion;

/**
 * プレイヤーからのイベントを受け取る
 */
public interface IPlayerListener{
	void onEvent(PlayEvent e);
}
