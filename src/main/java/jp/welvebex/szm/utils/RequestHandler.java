/*
 * Callback that receives one request; ListRequestHandler calls it for each entry.
 */
package jp.welvebex.szm.utils;

public interface RequestHandler<R>{
	void handleRequest(R request);
}
