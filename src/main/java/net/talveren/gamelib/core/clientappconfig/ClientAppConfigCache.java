/*
 * Persists one cached config per platform in SharedPreferences as three keys that share a prefix:
 * the ETag, the body and the save time in seconds. Callers load, save or clear one platform at a
 * time, or clear the two known platforms together.
 */
package net.talveren.gamelib.core.clientappconfig;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * platform ごとの ClientAppConfig のキャッシュ (ETag と本文) を SharedPreferences に保存する。
 */
public class ClientAppConfigCache {

	public static final class Entry {
		public final String etag;
		public final String body;
		public final long savedAtSeconds;

		public Entry(String etag, String body, long savedAtSeconds) {
			this.etag = etag;
			this.body = body;
			this.savedAtSeconds = savedAtSeconds;
		}
	}

	private final SharedPreferences prefs;

	public ClientAppConfigCache(Context context) {
		prefs = context.getSharedPreferences(ClientAppConfigConstants.CACHE_PREF_NAME, Context.MODE_PRIVATE);
	}

	public Entry load(String platform) {
		String key = key(platform);
		String body = prefs.getString(key + "_body", null);
		// Whether an entry exists depends only on the body; a stored body without an ETag still
		// yields an entry whose etag is null.
		if (body == null) {
			return null;
		}
		// A missing save time reads as 0.
		return new Entry(prefs.getString(key + "_etag", null), body, prefs.getLong(key + "_saved_at", 0L));
	}

	public void save(String platform, Entry entry) {
		String key = key(platform);
		// Writes all three keys through one editor, so they are applied together.
		prefs.edit()
				.putString(key + "_etag", entry.etag)
				.putString(key + "_body", entry.body)
				.putLong(key + "_saved_at", entry.savedAtSeconds)
				.apply();
	}

	public void clear(String platform) {
		String key = key(platform);
		prefs.edit().remove(key + "_etag").remove(key + "_body").remove(key + "_saved_at").apply();
	}

	/**
	 * Clears only the two platforms named in the constants; entries saved under other platform
	 * strings remain.
	 */
	public void clearKnownPlatforms() {
		clear(ClientAppConfigConstants.PLATFORM_GOOGLE);
		clear(ClientAppConfigConstants.PLATFORM_GOOGLE_PC);
	}

	private static String key(String platform) {
		// For platform "google", for example, the keys are the prefix, "_google", and then
		// "_etag", "_body" or "_saved_at".
		return ClientAppConfigConstants.CACHE_KEY_PREFIX + "_" + platform;
	}
}
