/*
 * Callback that receives the outcome of waiting for a client app config load.
 */
package net.talveren.gamelib.core.clientappconfig;

/**
 * ロード待ち受けの結果を受け取るリスナー。
 */
public interface ClientAppConfigAwaitListener {

	void onComplete(ClientAppConfigAwaitState state);
}
