/*
 * Mutable flags that handlers set on a request as it passes through them.
 */
package jp.welvebex.szm.utils;

public class Request{
	public boolean abort;	//=true...前処理後、後方処理をしない
	public boolean done; 	//=true...リクエストを処理が完了した
}
