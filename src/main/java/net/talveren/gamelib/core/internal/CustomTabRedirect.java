/*
 * Immutable wrapper that carries the redirect URI to a flow's listener.
 */
package net.talveren.gamelib.core.internal;

import android.net.Uri;

/**
 * Custom Tab から戻ってきたリダイレクト URI。
 */
public class CustomTabRedirect {

    public final Uri uri;

    public CustomTabRedirect(Uri uri) {
        this.uri = uri;
    }
}
