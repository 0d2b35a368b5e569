/*
 * Adapts a Runnable to a dialog click listener, running it on any button press regardless of the
 * dialog or the button.
 */
package net.talveren.gamelib.core.internal;

import android.content.DialogInterface;

/**
 * ダイアログのボタンが押されたときに Runnable を実行する。
 */
public class RunnableClickListener implements DialogInterface.OnClickListener {

    private final Runnable runnable;

    public RunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.run();
    }
}
