/*
 * Process-wide singleton that forwards integer-coded messages with a string payload to a single
 * game listener, which each setListener call replaces. dispatch calls the listener on the caller's
 * thread, while dispatchMain goes through MainThreadInvoker so the call happens later on the main
 * thread.
 */
package net.talveren.gamelib.core;

/**
 * ゲームが登録したリスナーにメッセージを渡す。
 */
public final class MessageDispatcher {

	/**
	 * ゲーム側でメッセージを受け取るリスナー。
	 */
	public interface Listener {
		void onMessage(int code, String payload);
	}

	private static final MessageDispatcher INSTANCE = new MessageDispatcher();

	private volatile Listener listener;

	public static MessageDispatcher getInstance() {
		return INSTANCE;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * 呼び出したスレッドでリスナーに渡す。リスナーが未登録なら破棄する。
	 */
	public void dispatch(int code, String payload) {
		// Reads the volatile field once, so a concurrent setListener(null) cannot null it between
		// the check and the call.
		Listener current = listener;
		if (current == null) {
			GLog.w("MessageDispatcher", "no listener for message " + code);
			return;
		}
		current.onMessage(code, payload);
	}

	/**
	 * 指定時間後にメインスレッドでリスナーに渡す。
	 */
	public void dispatchMain(final int code, final String payload, long delayMillis) {
		MainThreadInvoker.runDelayedAsync(() -> dispatch(code, payload), delayMillis);
	}
}
