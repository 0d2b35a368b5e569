/*
 * Generic callback that delivers one successful result of type T.
 */
package net.talveren.gamelib.core;

/**
 * 非同期処理の結果を受け取るリスナー。
 */
public interface CallbackListener<T> {

	void onSuccess(T result);
}
