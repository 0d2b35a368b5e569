/*
 * Shared constants for the client app config flow: endpoint path, HTTP timeout, the ready message
 * code, property and config keys, platform names and cache names.
 */
package net.talveren.gamelib.core.clientappconfig;

/**
 * ClientAppConfig の内部定数定義。
 */
public final class ClientAppConfigConstants {

	public static final String ENDPOINT_PATH = "/v1.0/client/app/config";

	public static final int REQUEST_TIMEOUT_MILLIS = 60_000;

	public static final int MESSAGE_CODE_READY = 130001;

	/**
	 * fetchConfig only requests a config when this property equals the exact string "true".
	 */
	public static final String ENABLED_KEY = "client_app_config_enabled";

	public static final String GAMELIB_SUPPORT_FLAG_ENABLED_KEY = "gamelib_support_flag_enabled";

	public static final String PLATFORM_GOOGLE = "google";

	public static final String PLATFORM_GOOGLE_PC = "google_pc";

	public static final String CACHE_PREF_NAME = "gamelib_client_app_config";

	public static final String CACHE_KEY_PREFIX = "gamelib_client_app_config";
}
