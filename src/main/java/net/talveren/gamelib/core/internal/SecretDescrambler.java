/*
 * Exposes the secret used for signing: the given secret when the scramble is null or empty, and
 * null otherwise.
 */
package net.talveren.gamelib.core.internal;

import android.content.Context;
import android.text.TextUtils;

/**
 * 署名に使うアプリのシークレットを渡す。
 * スクランブルされたシークレットは読み手から意図的に隠されており、その復号はここに含まない。
 * スクランブルがなければ渡されたシークレットをそのまま使い、あれば secret は null になる。
 */
public class SecretDescrambler {

	public final String secret;

	public SecretDescrambler(Context context, String id, String secret, String scramble) {
		this.secret = TextUtils.isEmpty(scramble) ? secret : null;
	}
}
