/*
 * In-memory holder for the current config object and its load state, with every method
 * synchronized on the instance; entries are read by key as JSON objects.
 */
package net.talveren.gamelib.core.clientappconfig;

import org.json.JSONObject;

/**
 * メモリ上の ClientAppConfig とロード状態を保持する。
 */
public class ClientAppConfigStore {

	private JSONObject config;
	/**
	 * Starts as null, so isReady is false until LOADED is set.
	 */
	private ClientAppConfigLoadState loadState;

	public synchronized void update(JSONObject config, String platform) {
		this.config = config;
	}

	public synchronized ClientAppConfigLoadState getLoadState() {
		return loadState;
	}

	public synchronized void setLoadState(ClientAppConfigLoadState loadState) {
		this.loadState = loadState;
	}

	public synchronized JSONObject rawEntry(String key) {
		// A null config, a null key, or a key whose value is not an object all give null.
		return (config == null || key == null) ? null : config.optJSONObject(key);
	}

	public synchronized boolean isReady() {
		return loadState == ClientAppConfigLoadState.LOADED;
	}
}
