/*
 * Process-wide developer flag kept in a volatile field, so a value set on one thread is seen by
 * readers on other threads.
 */
package net.talveren.gamelib.core;

/**
 * ClientAppConfig によって切り替わる開発者向けフラグ。
 */
public final class GLDev {

	private static volatile boolean clientAppConfigSupportFlagEnabled;

	public static void setClientAppConfigSupportFlagEnabled(boolean enabled) {
		clientAppConfigSupportFlagEnabled = enabled;
	}

	public static boolean isClientAppConfigSupportFlagEnabled() {
		return clientAppConfigSupportFlagEnabled;
	}
}
