package jp.welvebex.szm.choion;

import javax.sound.sampled.AudioFormat;

/**
 * ノート番号ごとの音声データを保持する。
 */
public interface IAudioNoteBank {
	
	/**
	 * This is the format of every byte array returned by getData.
	 */
	public AudioFormat getFormat();

	/**
	 * @param number general midiの番号。
	 * @return number番目の音声データのバイト配列。
	 */
	public byte[] getData(int number);

}
