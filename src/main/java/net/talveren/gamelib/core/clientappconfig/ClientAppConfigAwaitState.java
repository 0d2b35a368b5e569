/*
 * Outcomes of waiting for a load: the three end states of a load, plus a timeout.
 */
package net.talveren.gamelib.core.clientappconfig;

/**
 * ClientAppConfig のロード待ち受け結果。
 */
public enum ClientAppConfigAwaitState {
	LOADED,
	SKIPPED,
	FAILED,
	TIMEOUT
}
