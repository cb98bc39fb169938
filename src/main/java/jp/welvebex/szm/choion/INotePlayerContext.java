/*
 * Gives sound programs access by ID to shared sound-clip registries and note players, plus context
 * properties, the scale model and property-change notifications such as a home-number change.
 */
package jp.welvebex.szm.choion;

import java.beans.PropertyChangeListener;

/**
 * プログラムがINotePlayerを取得するため
 * コンテキスト。
 */
public interface INotePlayerContext extends Constants{
	void addPropertyChangeListener(PropertyChangeListener l);
	void removePropertyChangeListener(PropertyChangeListener l);
	ResourceSoundClipRegistry getSoundClipRegistry(String id);
	INotePlayer getNotePlayer(String id);
	
	/**
	 * ノートプレイヤーの利用開始を通知する。
	 * @param p
	 */
	boolean activateNotePlayer(INotePlayer p);
	
	String getProperty(String key);

	ScaleModel getScaleModel();
	int getIntProperty(String key);
}
