/*
 * Opens the URL passed in EXTRA_URL for the flow named by EXTRA_FLOW_ID, either in a Custom Tabs
 * browser or, on a PC environment, in the default browser, and reports outcomes to
 * CustomTabManager. onCreate reads the flow id and restores saved flags. The first onResume calls
 * launch(). A later onResume means the user came back without a result: it requests a pending
 * cancel, or, after a default-browser launch, arms the pause overlay that onWindowFocusChanged
 * shows. When no flow id was passed, every cancel here goes through cancelUnknownFlow(this)
 * instead of the id.
 */
package net.talveren.gamelib.core.customtabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.concurrent.locks.ReentrantLock;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.PauseOverlayManager;
import net.talveren.gamelib.core.R;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.CustomTabsSessionHolder;
import net.talveren.gamelib.core.internal.RunnableCancelListener;
import net.talveren.gamelib.core.internal.RunnableClickListener;

/**
 * Dedicated Activity for launching Chrome Custom Tabs and receiving
 * the result via onActivityResult.
 */
public class CustomTabLauncherActivity extends Activity {

    /**
     * Set just before the first launch() and saved across recreation, so a recreated instance
     * treats its next onResume as a return from the browser rather than launching a second time.
     */
    public boolean isLaunched = false;
    /**
     * Marks the PC path. onActivityResult then ignores results, and onResume arms the overlay
     * instead of cancelling the flow.
     */
    public boolean isLaunchedDefaultBrowser = false;
    /**
     * Armed by onResume and consumed by the next window-focus gain. It is not saved, so it is lost
     * if the Activity is recreated.
     */
    public boolean pendingPcOverlay = false;
    /**
     * Holds the value of EXTRA_FLOW_ID, or UNSET (-1) when the extra was absent. In that case
     * cancellation can only be reported against this Activity.
     */
    public long flowId = UNSET;
    private static final long UNSET = -1;

    /**
     * Used as the dismiss action of the no-browser dialog, so that pressing OK or cancelling the
     * dialog both end the flow.
     */
    private void cancelFlow() {
        if (flowId == UNSET) {
            CustomTabManager.getInstance().cancelUnknownFlow(this);
        } else {
            CustomTabManager.getInstance().cancelFlow(flowId);
        }
        finish();
    }
    public final void launch() {
        String url = getIntent().getStringExtra("net.talveren.gamelib.core.customtabs.EXTRA_URL");
        if (url == null) {
            // Invalid state: no URL to open, cancel the flow and finish.
            if (flowId == UNSET) {
                CustomTabManager.getInstance().cancelUnknownFlow(this);
            } else {
                CustomTabManager.getInstance().cancelFlow(flowId);
            }
            finish();
            return;
        }

        // Check if running on PC with Play Games
        boolean isPCEnv = getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        // A plain substring test: any URL containing that text anywhere, including in its query,
        // skips the default-browser path even on PC.
        boolean isTwitterUrl = url.contains("twitter");

        if (isPCEnv && !isTwitterUrl) {
            GLog.i("CustomTabLauncher", "launch: PC environment detected, launching default browser");
            isLaunchedDefaultBrowser = true;

            // Clear the launcher reference of the current flow if it is this flow.
            CustomTabManager manager = CustomTabManager.getInstance();
            // The launcher reference is cleared under the manager's lock, and only when the
            // current flow has this Activity's id, so another flow's launcher is never touched.
            synchronized (manager.lock) {
                CustomTabManager.Flow flow = manager.currentFlow;
                if (flow != null && flow.id == flowId) {
                    flow.launcher = null;
                }
            }

            // On success this Activity stays alive behind the browser. Its next onResume arms the
            // overlay instead of cancelling.
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // An ActivityNotFoundException, thrown when nothing can handle the URL, is a
                // RuntimeException, so it lands in this catch.
                startActivity(browseIntent);
            } catch (RuntimeException e) {
                GLog.w("CustomTabLauncher", "launch: default browser start failed");
                if (flowId == UNSET) {
                    CustomTabManager.getInstance().cancelUnknownFlow(this);
                } else {
                    CustomTabManager.getInstance().cancelFlow(flowId);
                }
                finish();
            }
            return;
        }

        String browserPackage = CustomTabManager.getInstance().findCustomTabsPackage(this);
        if (browserPackage == null) {
            // No Custom Tabs browser available: show an error dialog to guide the user.
            GLog.w("CustomTabLauncher", "launch: no Custom Tabs browser found");
            Runnable onDismiss = this::cancelFlow;
            new AlertDialog.Builder(this).setTitle(R.string.gamelib_browser_not_found_title)
                    .setMessage(R.string.gamelib_browser_not_found_message)
                    .setPositiveButton(android.R.string.ok, new RunnableClickListener(onDismiss))
                    .setOnCancelListener(new RunnableCancelListener(onDismiss))
                    .show();
            return;
        }

        // Build the Custom Tabs Intent using the androidx CustomTabsIntent Builder.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // Take the prepared session, if any, so that it is used only once.
        ReentrantLock sessionLock = CustomTabsSessionHolder.sessionLock;
        // The session is read and cleared in one locked step. Two launches therefore cannot both
        // take the same prepared session.
        sessionLock.lock();
        CustomTabsSession session;
        try {
            session = CustomTabsSessionHolder.session;
            CustomTabsSessionHolder.session = null;
        } finally {
            sessionLock.unlock();
        }
        if (session != null) {
            builder.setSession(session);
        }

        CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package makes the intent open in the browser found above rather than in a
        // chooser or another handler.
        customTabsIntent.intent.setPackage(browserPackage);
        customTabsIntent.intent.setData(Uri.parse(url));

        GLog.i("CustomTabLauncher", "launch: mobile flow, package=" + browserPackage);
        try {
            // A false return or an exception only finishes this Activity. No cancel is reported
            // here.
            if (!CustomTabManager.getInstance().launchCustomTab(flowId, this, customTabsIntent)) {
                finish();
            }
        } catch (RuntimeException e) {
            GLog.w("CustomTabLauncher", "launch: Custom Tab start failed");
            finish();
        }
    }

    /**
     * Every finish(), including those triggered by the dialog and the overlay button, also
     * suppresses the exit animation.
     */
    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.i("CustomTabLauncher", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (isLaunchedDefaultBrowser) {
            // Results are ignored when the default browser was launched.
            return;
        }

        if (flowId == UNSET) {
            CustomTabManager.getInstance().cancelUnknownFlow(this);
        } else {
            GLog.i("CustomTabManager", "onActivityResult: flowId=" + flowId + ", requestCode=" + requestCode + ", canceled=" + (resultCode == RESULT_CANCELED));
            // A canceled Custom Tab result requests a pending cancel of the flow.
            if (requestCode == 1001 && resultCode == RESULT_CANCELED) {
                CustomTabManager.getInstance().requestPendingCancel(flowId);
            }
        }

        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        GLog.i("CustomTabLauncher", "onCreate");
        super.onCreate(savedInstanceState);

        // Skip window animations for this invisible Activity.
        overridePendingTransition(0, 0);

        // A missing intent or extra leaves UNSET.
        this.flowId = getIntent() != null ? getIntent().getLongExtra("net.talveren.gamelib.core.customtabs.EXTRA_FLOW_ID", UNSET) : UNSET;

        // Restore state across Activity recreation. Without this, a new Activity
        // instance would launch again instead of continuing the current flow.
        if (savedInstanceState != null) {
            isLaunched = savedInstanceState.getBoolean("isLaunched", false);
            isLaunchedDefaultBrowser = savedInstanceState.getBoolean("isLaunchedDefaultBrowser", false);
            // The saved id takes precedence. The value read from the intent is used only if the
            // bundle has no "flowId" key.
            this.flowId = savedInstanceState.getLong("flowId", this.flowId);
            GLog.i("CustomTabLauncher", "onCreate: restored from savedInstanceState (isLaunched=" + isLaunched + ", isLaunchedDefaultBrowser=" + isLaunchedDefaultBrowser + ", hasFlowId=" + (this.flowId != UNSET) + ")");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (!isLaunched) {
            // First time: launch the Custom Tab.
            GLog.i("CustomTabLauncher", "onResume: first launch (isLaunched=false)");
            isLaunched = true;
            launch();
        } else {
            // Activity resumed without a result: user pressed back / closed tab.
            if (isLaunchedDefaultBrowser) {
                GLog.i("CustomTabLauncher", "onResume: back from the default browser, overlay pending");
                // Returning here keeps the Activity open and the flow alive. The overlay's play
                // button is what finishes it later.
                pendingPcOverlay = true;
                return;
            }
            GLog.i("CustomTabLauncher", "onResume: requesting pending cancel, flowId=" + flowId);

            if (flowId == UNSET) {
                CustomTabManager.getInstance().cancelUnknownFlow(this);
            } else {
                CustomTabManager.getInstance().requestPendingCancel(flowId);
            }
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isLaunched", isLaunched);
        outState.putBoolean("isLaunchedDefaultBrowser", isLaunchedDefaultBrowser);
        outState.putLong("flowId", flowId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        GLog.i("CustomTabLauncher", "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared at once, so only the first focus gain after a return schedules
        // overlay shows.
        if (hasFocus && pendingPcOverlay) {
            pendingPcOverlay = false;
            Runnable showOverlay = () -> {
                // Delayed runs can fire after the Activity has finished, so each run checks again
                // before showing the overlay.
                if (!isFinishing() && !isDestroyed()) {
                    GLog.i("CustomTabLauncher", "Showing/Re-showing PC overlay.");
                    PauseOverlayManager.getInstance().show(CustomTabLauncherActivity.this, () -> {
                        GLog.i("CustomTabLauncher", "Play button clicked in PC mode");
                        MessageDispatcher.getInstance().dispatchMain(410001, "", 100);
                        finish();
                    });
                }
            };

            // Show immediately in background
            MainThreadInvoker.runAsync(showOverlay);
            
            // Repeat with delays to catch transitions that may hide the overlay
            // (3000ms, 6000ms)
            for (int i = 1; i <= 2; i++) {
                // With i = 1 and i = 2, the overlay is shown again after 3000 ms and 6000 ms, for
                // three calls in total.
                MainThreadInvoker.runDelayedAsync(showOverlay, i * 3000);
            }
        }
    }
}
