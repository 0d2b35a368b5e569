/*
 * Adapts a Runnable to a dialog cancel listener, running it on each cancel regardless of which
 * dialog was canceled.
 */
package net.talveren.gamelib.core.internal;

import android.content.DialogInterface;

/**
 * ダイアログがキャンセルされたときに Runnable を実行する。
 */
public class RunnableCancelListener implements DialogInterface.OnCancelListener {

    private final Runnable runnable;

    public RunnableCancelListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        runnable.run();
    }
}
