/*
 * Static helpers that turn a JSON body into a config object only when every top-level value is
 * itself an object. They read an entry's value per device, gated by a rollout percentage applied
 * to the device ID's hash. The typed getters fall back to false, an empty string or 0 when the
 * entry is absent, gated out, or holds another type.
 */
package net.talveren.gamelib.core.clientappconfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClientAppConfig の本文を検証し、端末ごとの値を評価する。
 * 本文は各キーに {"value": 値, "rollout": 0..100 (省略可)} を持つ JSON オブジェクト。
 */
public final class ClientAppConfigEvaluator {

	/**
	 * 本文が設定として正しければその JSON オブジェクトを、そうでなければ null を返却する。
	 */
	public static JSONObject parseValidatedRawConfig(String body) {
		try {
			JSONObject config = new JSONObject(body);
			for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
				// Any non-object value, as in {"a": 1}, rejects the whole body; an empty object {}
				// passes.
				if (config.optJSONObject(keys.next()) == null) {
					return null;
				}
			}
			return config;
		} catch (JSONException e) {
			// Malformed JSON also gives null.
			return null;
		}
	}

	public static JSONObject parseCachedConfig(String body) {
		return parseValidatedRawConfig(body);
	}

	public static boolean boolValue(JSONObject entry, String deviceId) {
		Object value = value(entry, deviceId);
		return (value instanceof Boolean) ? (Boolean) value : false;
	}

	public static String stringValue(JSONObject entry, String deviceId) {
		Object value = value(entry, deviceId);
		return (value instanceof String) ? (String) value : "";
	}

	public static int intValue(JSONObject entry, String deviceId) {
		Object value = value(entry, deviceId);
		// org.json parses a whole number as Integer only when it fits in an int, so a value like
		// 3.0, or one beyond the int range, gives 0.
		return (value instanceof Integer) ? (Integer) value : 0;
	}

	/**
	 * 端末 ID のハッシュ (0..99) が rollout 未満の端末にだけ値を返却する。rollout がなければ全端末に返却する。
	 */
	private static Object value(JSONObject entry, String deviceId) {
		if (entry == null) {
			return null;
		}
		// floorMod keeps the bucket in 0..99 even for a negative hashCode; a hash of -7 lands in
		// 93, so rollout 50 hides the value and rollout 94 shows it. optInt reads a non-numeric
		// rollout as 0, which hides the value on every device.
		if (entry.has("rollout") && Math.floorMod(deviceId.hashCode(), 100) >= entry.optInt("rollout")) {
			return null;
		}
		return entry.opt("value");
	}
}
