/*
 * Holds the application Context and the game's Config for the library's features, returns a new
 * SignedRequest on each call, and keeps a random device ID persisted in private SharedPreferences.
 */
package net.talveren.gamelib.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import net.talveren.gamelib.core.http.SignedRequest;

/**
 * ライブラリの各機能が共有するコンテキストと設定。
 */
public class Core {

	private static final String PREF_NAME = "gamelib_core";
	private static final String DEVICE_ID_KEY = "device_id";

	private final Context context;
	private final Config config;

	public Core(Context context, Config config) {
		// Keeps only the application context, so a passed-in Activity is not retained.
		this.context = context.getApplicationContext();
		this.config = config;
	}

	public Context getContextForInternalUse() {
		return context;
	}

	public Config getConfig() {
		return config;
	}

	public String getAppId() {
		// A null config gives a null app ID instead of throwing.
		return (config == null) ? null : config.getId();
	}

	/**
	 * 初回に生成して SharedPreferences に保存した端末 ID を返却する。
	 */
	public synchronized String getDeviceId() {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(DEVICE_ID_KEY, null);
		// Generated once and reused afterwards; apply() writes to disk in the background but
		// updates the in-memory preferences at once, and synchronized keeps two threads from
		// creating different IDs.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
		}
		return deviceId;
	}

	public SignedRequest getSignedRequest() {
		return new SignedRequest();
	}
}
