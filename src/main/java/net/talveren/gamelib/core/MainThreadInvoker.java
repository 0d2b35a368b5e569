/*
 * Posts runnables to the main looper, at once or after a delay, through a new Handler each call;
 * it never runs them inline.
 */
package net.talveren.gamelib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * メインスレッドで処理を実行する。
 */
public final class MainThreadInvoker {

	public static void runAsync(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void runDelayedAsync(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}
}
