/*
 * Tests the sign-in flow of the CustomTabManager singleton under Robolectric. The game activity
 * starts CustomTabLauncherActivity, which opens a Custom Tab or the default browser, and
 * CustomTabActivity receives the redirect intent. startFlow registers a listener that records each
 * redirect URI, or "cancel", in heard, then builds the launcher from the intent the game started.
 * deliver plays the browser's return by building a CustomTabActivity around a given intent.
 */
package net.talveren.gamelib.core.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.CustomTabRedirect;
import net.talveren.gamelib.example.Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomTabFlowTest {

    /**
     * The test below shows that only a VIEW intent with this exact scheme and the host redirect
     * reaches the listener.
     */
    static final String REDIRECT = "gamelib.net.talveren.gamelib.core://redirect?code=abc";

    final List<String> heard = new ArrayList<>();
    final CustomTabManager manager = CustomTabManager.getInstance();
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // Cleared because the singleton keeps its flow from one test to the next.
        manager.currentFlow = null;
    }

    ActivityController<CustomTabLauncherActivity> startFlow() {
        manager.startFlow(game, "https://example.com/login", new CustomTabManager.Listener() {
            @Override
            public void onRedirect(CustomTabRedirect redirect) {
                heard.add(redirect.uri.toString());
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        });
        // startFlow starts the launcher from the game activity. This call pops that intent so the
        // launcher can be built from it.
        return Robolectric.buildActivity(CustomTabLauncherActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    static CustomTabActivity deliver(Intent intent) {
        // Only create is run. The assertions show the redirect is already handled, and the
        // activity finishing, by then.
        return Robolectric.buildActivity(CustomTabActivity.class, intent).create().get();
    }

    @Test
    public void flowOpensTheTabAndHandsOnTheRedirect() throws Exception {
        // Registers a browser on the shadow package manager; the assertions below expect its
        // package, com.example.browser, on the tab intent.
        Example.registerCustomTabsBrowser(shadowOf(game.getPackageManager()));
        CustomTabLauncherActivity launcher = startFlow().get();

        ShadowActivity.IntentForResult tab = shadowOf(launcher).getNextStartedActivityForResult();
        // The tab is started for a result with request code 1001, so its closing comes back to the
        // launcher.
        assertEquals(1001, tab.requestCode);
        assertEquals("com.example.browser", tab.intent.getPackage());
        assertEquals("https://example.com/login", tab.intent.getDataString());

        CustomTabActivity redirect = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)));
        assertEquals(List.of(REDIRECT), heard);
        assertTrue(launcher.isFinishing());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void pcFlowOpensTheDefaultBrowserAndPlayReturnsToTheGame() {
        // With this system feature set, the launcher opens a plain VIEW intent with no package
        // instead of a Custom Tab.
        shadowOf(game.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        List<String> messages = new ArrayList<>();
        MessageDispatcher.getInstance().setListener((code, payload) -> messages.add(code + payload));
        ActivityController<CustomTabLauncherActivity> pc = startFlow();

        Intent browser = shadowOf(pc.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        // Simulates leaving for the browser and returning with focus. The 6-second idle then lets
        // the launcher add its overlay.
        pc.pause().stop().restart().start().resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ViewGroup content = pc.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        ViewGroup overlay = (ViewGroup) content.getChildAt(0);
        // Clicking the overlay's first child dispatches 410001 with an empty payload, removes the
        // overlay and finishes the launcher.
        assertTrue(overlay.getChildAt(0).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(List.of("410001"), messages);
        assertEquals(0, content.getChildCount());
        assertTrue(pc.get().isFinishing());
    }

    @Test
    public void onlyViewIntentsForTheRedirectReachTheManager() {
        startFlow();
        // Covers a foreign scheme, the right scheme with the wrong host, and the right URI with a
        // SEND action. Each activity still finishes, and heard stays empty.
        for (Intent intent : new Intent[] {
                new Intent(Intent.ACTION_VIEW, Uri.parse("gamelib.other.app://redirect?code=abc")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("gamelib.net.talveren.gamelib.core://login")),
                new Intent(Intent.ACTION_SEND, Uri.parse(REDIRECT))}) {
            assertTrue(deliver(intent).isFinishing());
        }
        assertTrue(heard.isEmpty());
    }

    @Test
    public void noBrowserShowsTheDialogAndCancelEndsTheFlow() {
        CustomTabLauncherActivity launcher = startFlow().get();

        // No browser is registered here, so the launcher shows this dialog. Cancelling it reaches
        // onCancel.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No browser found", shadowOf(dialog).getTitle().toString());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), heard);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void closedTabCancelsUnlessTheRedirectComesFirst() throws Exception {
        Example.registerCustomTabsBrowser(shadowOf(game.getPackageManager()));
        for (boolean redirected : new boolean[] {true, false}) {
            heard.clear();
            CustomTabLauncherActivity launcher = startFlow().get();
            // The tab reports RESULT_CANCELED first. A redirect that arrives within the following
            // one-second idle still wins over the cancel.
            shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            if (redirected) {
                deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of(redirected ? REDIRECT : "cancel"), heard);
        }
    }

    @Test
    public void launcherWithoutFlowIdCancelsTheCurrentFlow() {
        startFlow();
        // A launcher built without the flow's intent cancels the current flow and finishes.
        CustomTabLauncherActivity orphan = Robolectric.buildActivity(CustomTabLauncherActivity.class).setup().get();

        assertEquals(List.of("cancel"), heard);
        assertTrue(orphan.isFinishing());
    }
}
