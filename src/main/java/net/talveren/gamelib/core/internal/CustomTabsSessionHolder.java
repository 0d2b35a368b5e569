/*
 * Static slot for one prepared Custom Tabs session, read and written under the public static
 * sessionLock.
 */
package net.talveren.gamelib.core.internal;

import androidx.browser.customtabs.CustomTabsSession;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 次の Custom Tab の起動で一度だけ使う、準備済みのセッション。
 */
public final class CustomTabsSessionHolder {

    public static final ReentrantLock sessionLock = new ReentrantLock();
    /** Guarded by sessionLock. */
    public static CustomTabsSession session;
}
