/*
 * Sends one HTTP request on a shared cached thread pool. It adds any headers set through
 * SignedRequestWithHeaders and, when a signer is set, AppSecretSigner's headers. The status, the
 * first value of each response header and the body decoded as UTF-8 go to the listener on the
 * worker thread, not the main thread. An IOException or RuntimeException is logged and reported as
 * a null response and null body, so the listener is called once whether the request succeeded or
 * failed that way.
 */
package net.talveren.gamelib.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.internal.AppSecretSigner;

/**
 * 署名付きの HTTP リクエスト。メインスレッド外で送信し、結果をリスナーに渡す。
 */
public class SignedRequest {

	/**
	 * A cached pool creates threads as needed and reuses idle ones, so concurrent requests do not
	 * queue behind each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Package-private so that SignedRequestWithHeaders can edit it.
	 */
	final Map<String, String> headers = new HashMap<String, String>();
	private AppSecretSigner signer;

	public void setSigner(AppSecretSigner signer) {
		this.signer = signer;
	}

	public void request(final String name, final String method, final String url,
			final ResponseListener listener, final int timeoutMillis) {
		// Copied when request is called, so header changes made after it returns do not affect a
		// request already queued.
		final Map<String, String> requestHeaders = new HashMap<String, String>(headers);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				String body = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					// Signing runs after the extra headers are set, so its three headers overwrite
					// any headers of the same name set earlier.
					if (signer != null) {
						signer.sign(connection);
					}
					// getResponseCode is where the request is actually sent.
					int statusCode = connection.getResponseCode();
					Map<String, String> responseHeaders = new HashMap<String, String>();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						// HttpURLConnection reports the status line under a null key, which is
						// skipped; for a repeated header only the first value is kept.
						if (header.getKey() != null && !header.getValue().isEmpty()) {
							responseHeaders.put(header.getKey(), header.getValue().get(0));
						}
					}
					// For 4xx and 5xx statuses getInputStream would throw, so the error stream is
					// read instead; that stream can be null, which gives an empty body.
					InputStream in = (statusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
					body = (in == null) ? "" : read(in);
					response = new HttpResponse(statusCode, responseHeaders);
				} catch (IOException | RuntimeException e) {
					GLog.w("SignedRequest", name + " failed: " + e);
				}
				// Outside the try, so the listener runs once on the worker thread whether or not
				// an exception was caught.
				listener.onResponse(response, body);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		// try-with-resources closes the stream even if a read fails.
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoding waits until all bytes are collected, so a multibyte character split across
			// two buffers stays intact.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
