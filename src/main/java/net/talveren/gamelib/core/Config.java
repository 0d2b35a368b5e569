/*
 * Immutable holder for the app ID, secret, optional scramble string and server base URL that the
 * game passes in; Core keeps it and reads the ID from it.
 */
package net.talveren.gamelib.core;

/**
 * ゲームから渡されるアプリの設定。
 */
public class Config {

	private final String id;
	private final String secret;
	private final String scramble;
	private final String serverBaseUrl;

	public Config(String id, String secret, String scramble, String serverBaseUrl) {
		this.id = id;
		this.secret = secret;
		this.scramble = scramble;
		this.serverBaseUrl = serverBaseUrl;
	}

	public String getId() {
		return id;
	}

	public String getSecret() {
		return secret;
	}

	public String getScramble() {
		return scramble;
	}

	public String getServerBaseUrl() {
		return serverBaseUrl;
	}
}
