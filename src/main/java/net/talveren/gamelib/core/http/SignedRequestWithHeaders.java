/*
 * Wraps a SignedRequest to edit its shared header map. Changes stay on the wrapped object for
 * later requests, and each request sends a copy of the map as it stood when request was called.
 */
package net.talveren.gamelib.core.http;

/**
 * リクエストヘッダーを付けて SignedRequest を送信する。
 */
public class SignedRequestWithHeaders {

	private final SignedRequest request;

	public SignedRequestWithHeaders(SignedRequest request) {
		this.request = request;
	}

	public void setRequestHeader(String name, String value) {
		request.headers.put(name, value);
	}

	public void removeRequestHeader(String name) {
		request.headers.remove(name);
	}

	public void request(String name, String method, String url, ResponseListener listener, int timeoutMillis) {
		request.request(name, method, url, listener, timeoutMillis);
	}
}
