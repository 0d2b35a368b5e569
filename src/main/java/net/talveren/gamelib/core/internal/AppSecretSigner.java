/*
 * Adds app ID, timestamp and HMAC-SHA256 signature headers to an unsent HttpURLConnection; the
 * request method must already be set, because it is part of what is signed.
 */
package net.talveren.gamelib.core.internal;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * アプリ ID とシークレットでリクエストに署名する。
 * 署名は "メソッド\nパスとクエリ\nUNIX 秒" の HMAC-SHA256 (Base64)。
 */
public class AppSecretSigner {

	private final String appId;
	private final String secret;

	public AppSecretSigner(String appId, String secret) {
		this.appId = appId;
		this.secret = secret;
	}

	public void sign(HttpURLConnection connection) {
		// The timestamp is in whole seconds, because the milliseconds are divided by 1000.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		// getFile() is the path plus query, so a GET of /v1.0/payment/age_compliance?case=broken
		// at timestamp T signs "GET", that path with its query, and T, separated by newlines.
		String message = connection.getRequestMethod() + "\n" + connection.getURL().getFile() + "\n" + timestamp;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
			connection.setRequestProperty("X-GameLib-App-Id", appId);
			connection.setRequestProperty("X-GameLib-Timestamp", timestamp);
			connection.setRequestProperty("X-GameLib-Signature", signature);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a bad key becomes an unchecked exception, which
			// SignedRequest's catch of RuntimeException turns into a failed request.
			throw new IllegalStateException(e);
		}
	}
}
