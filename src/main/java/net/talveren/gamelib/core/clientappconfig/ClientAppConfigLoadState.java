/*
 * States of a client app config load: in progress, or one of three end states.
 */
package net.talveren.gamelib.core.clientappconfig;

/**
 * ClientAppConfig のロード状態。
 */
public enum ClientAppConfigLoadState {
	LOADING,
	LOADED,
	SKIPPED,
	FAILED
}
