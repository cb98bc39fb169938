/*
 * Sound program with activate/deactivate, an ID, a label, properties and a recorded setup error.
 */
package jp.welvebex.szm.choion;

/**
 * 音色生成プログラム
 */
public interface ISoundProgram {
	void activate();
	
	void deactivate();
	/**
	 * 初期化時のエラーが発生した場合その記録を戻す。
	 * たとえばファイルエントリの場合読み取れなかったとか。
	 * 
	 * @return 生成されたエラー
	 */
	Exception getExceptionState();
	
	String getProperty(String key);
	
	String getID();
	String getLabel();
}
