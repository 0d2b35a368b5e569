/*
 * Immutable pair of an HTTP status code and a header map; as SignedRequest builds it, the map
 * holds one value per header name.
 */
package net.talveren.gamelib.core.http;

import java.util.Map;

/**
 * HTTP 応答のステータスコードとヘッダー。
 */
public class HttpResponse {

	private final int statusCode;
	private final Map<String, String> headers;

	public HttpResponse(int statusCode, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
