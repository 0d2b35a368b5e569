/*
 * Thin wrappers that pass info and warning messages to android.util.Log unchanged.
 */
package net.talveren.gamelib.core;

import android.util.Log;

/**
 * ライブラリのログ出力。
 */
public final class GLog {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
