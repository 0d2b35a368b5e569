/*
 * Builds the request URL and conditional headers for ClientAppConfigManager and reads response
 * headers, with no state of its own. buildUrl joins the server base URL, the endpoint path and the
 * encoded platform; applyRequestHeaders sets Content-Type and an If-None-Match derived from the
 * cached ETag; headerValue reads the returned ETag.
 */
package net.talveren.gamelib.core.clientappconfig;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.SignedRequestWithHeaders;

/**
 * ClientAppConfig の URL 構築と HTTP ヘッダ設定を担うクラス。
 */
public class ClientAppConfigRequestBuilder {

	/**
	 * サインドリクエストにヘッダーを設定する。
	 */
	public void applyRequestHeaders(SignedRequestWithHeaders requestWithHeaders, String etag) {
		if (requestWithHeaders == null) {
			return;
		}

		requestWithHeaders.setRequestHeader("Content-Type", "application/json; charset=UTF-8");

		// A null or empty ETag, or one that normalizes to empty, removes If-None-Match so the
		// request is unconditional.
		if (TextUtils.isEmpty(etag)) {
			requestWithHeaders.removeRequestHeader("If-None-Match");
			return;
		}

		String normalizedEtag = normalizeEtagForRequest(etag);
		if (TextUtils.isEmpty(normalizedEtag)) {
			requestWithHeaders.removeRequestHeader("If-None-Match");
			return;
		}

		requestWithHeaders.setRequestHeader("If-None-Match", normalizedEtag);
	}

	/**
	 * 要求された platform に対する ClientAppConfig 問い合わせ URL を生成する。
	 */
	public String buildUrl(Core core, String platform) {
		// Returns null for a missing Core, Config, platform or base URL; requestConfig treats null
		// as a failed load.
		if (core == null || core.getConfig() == null || TextUtils.isEmpty(platform)) {
			return null;
		}

		String baseUrl = core.getConfig().getServerBaseUrl();
		if (TextUtils.isEmpty(baseUrl)) {
			return null;
		}

		// One trailing slash is dropped so the base URL and the path join with a single slash.
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		String encodedPlatform = platform;
		try {
			// Encodes the platform as a query value; "google" and "google_pc" pass through
			// unchanged.
			encodedPlatform = URLEncoder.encode(platform, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			// UTF-8 is always available on Android
		}

		return baseUrl + ClientAppConfigConstants.ENDPOINT_PATH + "?platform=" + encodedPlatform;
	}

	/**
	 * ETag を ヘッダーに入れる前に gzip 付き値を正規化する。
	 */
	public String normalizeEtagForRequest(String value) {
		if (value == null) {
			return "";
		}

		String normalized = value.trim();
		if (normalized.isEmpty()) {
			return "";
		}

		// Worked example: W/"abc-gzip" loses W/ and the quotes, then -gzip, leaving abc, which is
		// quoted again and marked weak as W/"abc". An ETag of "-gzip" reduces to empty and yields
		// "".
		boolean weak = false;
		if (normalized.startsWith("W/")) {
			weak = true;
			normalized = normalized.substring(2);
		}

		// The length check keeps a lone quote character from counting as both the opening and the
		// closing quote.
		boolean quoted = normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"");
		if (quoted) {
			normalized = normalized.substring(1, normalized.length() - 1);
		}

		if (normalized.endsWith("-gzip")) {
			normalized = normalized.substring(0, normalized.length() - 5);
		}

		if (normalized.isEmpty()) {
			return "";
		}

		if (quoted) {
			normalized = "\"" + normalized + "\"";
		}

		return weak ? "W/" + normalized : normalized;
	}

	/**
	 * HTTP 応答から指定ヘッダの値を取得する。
	 * ヘッダ名は大文字小文字を区別せず検索する。
	 */
	public String headerValue(HttpResponse response, String headerName) {
		if (response == null || headerName == null) {
			return null;
		}

		Map<String, String> headers = response.getHeaders();
		if (headers == null) {
			return null;
		}

		// Header names are compared case-insensitively and the first match wins; its value is
		// trimmed, and a missing header gives null.
		for (String key : headers.keySet()) {
			if (key != null && headerName.equalsIgnoreCase(key)) {
				String value = headers.get(key);
				return (value == null) ? null : value.trim();
			}
		}

		return null;
	}
}
