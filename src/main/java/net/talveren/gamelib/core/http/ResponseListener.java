package net.talveren.gamelib.core.http;

/**
 * HTTP 応答を受け取るリスナー。リクエスト自体が失敗した場合 response は null。
 */
public interface ResponseListener {

	void onResponse(HttpResponse response, String body);
}
