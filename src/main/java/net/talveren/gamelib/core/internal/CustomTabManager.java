/*
 * Keeps at most one current browser flow in a process-wide singleton. startFlow numbers a new
 * Flow, replaces any current one, and starts CustomTabLauncherActivity with the URL and the flow
 * ID. launchCustomTab, called with the launcher, records it on the flow only if the ID still
 * matches, then opens the tab for a result. A redirect, a direct cancel, or a cancel delayed by
 * requestPendingCancel all go through endFlow. endFlow clears the current flow under the lock,
 * calls one listener method outside it and finishes the recorded launcher, so a second ending for
 * the same flow finds nothing and does nothing.
 */
package net.talveren.gamelib.core.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.customtabs.CustomTabLauncherActivity;

/**
 * Custom Tab によるブラウザフローを一つずつ管理し、リダイレクトかキャンセルを呼び出し元に渡す。
 */
public final class CustomTabManager {

    /**
     * フローの結果を受け取るリスナー。どちらか一方が一度だけ呼ばれる。
     */
    public interface Listener {
        void onRedirect(CustomTabRedirect redirect);

        void onCancel();
    }

    public static final class Flow {
        public final long id;
        public final Listener listener;
        /** Guarded by lock. The Activity that started the Custom Tab, finished when the flow ends. */
        public Activity launcher;

        public Flow(long id, Listener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * A canceled tab waits this long, so that a redirect arriving right after the close still wins.
     */
    private static final long PENDING_CANCEL_DELAY_MILLIS = 500;
    private static final CustomTabManager INSTANCE = new CustomTabManager();

    public final Object lock = new Object();
    /** Guarded by lock. */
    public Flow currentFlow;
    /**
     * Changed only under the lock; the pre-increment makes the first flow ID 1.
     */
    private long lastFlowId;

    public static CustomTabManager getInstance() {
        return INSTANCE;
    }

    /**
     * 新しいフローを開始し、CustomTabLauncherActivity で URL を開く。
     */
    public void startFlow(Activity activity, String url, Listener listener) {
        Flow flow;
        synchronized (lock) {
            flow = new Flow(++lastFlowId, listener);
            // A flow replaced here gets neither callback, and a later end call that carries its ID
            // no longer matches.
            currentFlow = flow;
        }
        // The flow ID travels with the intent so that the launcher can present it back to
        // launchCustomTab.
        activity.startActivity(new Intent(activity, CustomTabLauncherActivity.class)
                .putExtra("net.talveren.gamelib.core.customtabs.EXTRA_URL", url)
                .putExtra("net.talveren.gamelib.core.customtabs.EXTRA_FLOW_ID", flow.id));
    }

    /**
     * Custom Tabs に対応したブラウザのパッケージ名を返却する。なければ null。
     */
    public String findCustomTabsPackage(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }

    public boolean launchCustomTab(long flowId, Activity activity, CustomTabsIntent customTabsIntent) {
        synchronized (lock) {
            // A stale launcher from a replaced flow gets false and does not open a tab.
            if (currentFlow == null || currentFlow.id != flowId) {
                return false;
            }
            // Recorded so that endFlow can finish this Activity.
            currentFlow.launcher = activity;
        }
        // Launched outside the lock; the tab's result comes back to this Activity with request
        // code 1001.
        activity.startActivityForResult(customTabsIntent.intent, 1001, customTabsIntent.startAnimationBundle);
        return true;
    }

    public void requestPendingCancel(final long flowId) {
        // Runs later on the main thread. If a redirect ends the flow within 500 ms, this cancel
        // finds no match and does nothing; a flow started in the meantime has a new ID and is left
        // alone.
        MainThreadInvoker.runDelayedAsync(() -> cancelFlow(flowId), PENDING_CANCEL_DELAY_MILLIS);
    }

    public void cancelFlow(long flowId) {
        endFlow(flowId, null);
    }

    public void cancelUnknownFlow(Activity activity) {
        // Passes a null ID, so it cancels whatever flow is current.
        endFlow(null, null);
    }

    public void handleRedirect(Activity activity, CustomTabRedirect redirect) {
        // Ends any current flow regardless of ID, then finishes the Activity that received the
        // redirect, which is separate from the launcher that endFlow finishes.
        endFlow(null, redirect);
        activity.finish();
    }

    /**
     * 現在のフロー (flowId が null なら ID を問わない) を終了し、リスナーに結果を渡して起動元を閉じる。
     */
    private void endFlow(Long flowId, CustomTabRedirect redirect) {
        Flow flow;
        synchronized (lock) {
            flow = currentFlow;
            // Matching and clearing happen in one locked block, so when end calls race, only one
            // of them gets the flow.
            if (flow == null || (flowId != null && flow.id != flowId)) {
                GLog.i("CustomTabManager", "endFlow: no matching flow");
                return;
            }
            currentFlow = null;
        }
        // The listener call and the finish run after the lock is released, so other threads
        // calling into the manager are not held up by them.
        if (redirect != null) {
            flow.listener.onRedirect(redirect);
        } else {
            flow.listener.onCancel();
        }
        // Null when the flow ended before launchCustomTab recorded a launcher.
        if (flow.launcher != null) {
            flow.launcher.finish();
        }
    }
}
