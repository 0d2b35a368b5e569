/*
 * Drives the library from a Robolectric-hosted Activity and prints each outcome. It loads the
 * client app config twice and reads typed values, then runs a Custom Tab flow through the
 * no-browser, redirect, cancel and PC-overlay paths, then sends a signed age-compliance request
 * twice. run() calls the three steps in that order after installing a message listener on the
 * shared MessageDispatcher. Results leave their callbacks through one-element arrays or a latch,
 * while idleUntil pumps the main looper so that posted callbacks get delivered. The custom-tab
 * steps share the singleton CustomTabManager and one shadow package manager, so the browser
 * registered partway through stays registered for the later flows.
 */
package net.talveren.gamelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.talveren.gamelib.core.Config;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.clientappconfig.ClientAppConfigManager;
import net.talveren.gamelib.core.customtabs.CustomTabActivity;
import net.talveren.gamelib.core.customtabs.CustomTabLauncherActivity;
import net.talveren.gamelib.core.http.SignedRequest;
import net.talveren.gamelib.core.internal.AppSecretSigner;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.CustomTabRedirect;
import net.talveren.gamelib.payment.AgeComplianceResult;
import net.talveren.gamelib.payment.PaymentListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, played under Robolectric: runs each job of the library once against the stub
 * server and prints what comes back. Run it with the README's command, not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Each of these three values can be overridden with a JVM system property; otherwise the step
     * uses a loopback address on port 8089 and fixed example credentials.
     */
    static final String SERVER = System.getProperty("gamelib.server", "http://127.0.0.1:8089");
    static final String APP_ID = System.getProperty("gamelib.appId", "example-app");
    static final String SECRET = System.getProperty("gamelib.secret", "example-secret");

    /**
     * Built when the field is initialized, so each instance gets a Core bound to the Robolectric
     * application; the null third argument means no scramble is configured.
     */
    final Core core = new Core(RuntimeEnvironment.getApplication(), new Config(APP_ID, SECRET, null, SERVER));
    /**
     * setup() drives the Activity through create, start and resume, so it can start other
     * activities and host dialogs.
     */
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        // Installed first so that messages dispatched during any later step are printed;
        // MessageDispatcher drops messages when no listener is set.
        MessageDispatcher.getInstance().setListener((code, payload) -> System.out.println("message " + code + ": " + payload));
        clientAppConfig();
        customTabs();
        ageCompliance();
    }

    void clientAppConfig() throws InterruptedException {
        System.out.println("== client app config (" + SERVER + ")");
        ClientAppConfigManager manager = ClientAppConfigManager.getInstance();
        Map<String, String> properties = new HashMap<>();
        properties.put("client_app_config_enabled", "true");
        // Runs start and await twice, so the printed state of the second round can be compared
        // with the first.
        for (int round = 1; round <= 2; round++) {
            manager.start(properties, core, "google");
            // The one-element array lets the lambda hand out the state; the poll below waits for
            // it because the callback may arrive through the main looper.
            Object[] state = new Object[1];
            manager.await(5000, s -> state[0] = s);
            // idleUntil gives up after 10 seconds, in which case null is printed.
            idleUntil(() -> state[0] != null);
            System.out.println("await: " + state[0] + ", isReady=" + manager.isReady()
                    + ", support flag=" + GLDev.isClientAppConfigSupportFlagEnabled());
        }
        // The label expects rollout 0 for new_shop_ui; under ClientAppConfigEvaluator's rule, an
        // entry with rollout 0 yields no value for any device, and its boolValue then returns
        // false.
        System.out.println("event_banner_enabled=" + manager.boolValue("event_banner_enabled", core)
                + ", store_theme=" + manager.stringValue("store_theme", core)
                + ", max_daily_gifts=" + manager.intValue("max_daily_gifts", core)
                + ", new_shop_ui (rollout 0)=" + manager.boolValue("new_shop_ui", core));
        String[] answer = new String[1];
        // Waits for the answer the same way as await, with 5000 passed as the query's timeout.
        manager.queryClientAppConfigWithKey("event_banner_enabled", core, 5000, v -> answer[0] = v);
        idleUntil(() -> answer[0] != null);
        System.out.println("query event_banner_enabled -> " + answer[0]);
    }

    void customTabs() throws Exception {
        System.out.println("== custom tabs");
        // The shadow package manager lets this step add a browser and toggle a system feature on
        // the emulated device.
        ShadowPackageManager packages = shadowOf(game.getPackageManager());

        // No browser is registered yet, so this step expects the launcher to show an alert dialog;
        // it takes that dialog as the latest one Robolectric recorded.
        startFlow("https://example.com/login");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("no browser: dialog '" + shadowOf(dialog).getTitle() + "'; pressing OK");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Flushes main-looper work posted by the button click.
        idle();

        // After this call, the lookup in findCustomTabsPackage can find a Custom Tabs browser for
        // the next flow.
        registerCustomTabsBrowser(packages);
        CustomTabLauncherActivity launcher = startFlow("https://example.com/login");
        // launchCustomTab opens the tab with startActivityForResult, so the shadow records the tab
        // intent as a start-for-result.
        Intent tab = shadowOf(launcher).getNextStartedActivityForResult().intent;
        System.out.println("tab opened in " + tab.getPackage() + ": " + tab.getData());
        // The redirect scheme is "gamelib." plus the package name; creating CustomTabActivity with
        // this VIEW intent is expected to deliver the redirect, which ends the flow and finishes
        // the launcher.
        String redirect = "gamelib." + game.getPackageName() + "://redirect?code=abc123";
        Robolectric.buildActivity(CustomTabActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create();
        System.out.println("launcher finished: " + launcher.isFinishing());

        launcher = startFlow("https://example.com/login");
        System.out.println("closing the tab without a redirect");
        // Feeds RESULT_CANCELED back as if the user closed the tab; idling for one second is
        // longer than the manager's 500 ms pending-cancel delay, so a cancel scheduled that way
        // gets to run.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // This step treats the feature flag as marking a PC environment, where the launcher is
        // expected to open the default browser instead of a tab.
        packages.setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        CustomTabManager.getInstance().startFlow(game, "https://example.com/pc-login", listener());
        ActivityController<CustomTabLauncherActivity> pc =
                Robolectric.buildActivity(CustomTabLauncherActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        System.out.println("PC: default browser opened: " + shadowOf(pc.get()).getNextStartedActivity());
        // Pausing through to resume simulates leaving for the browser and coming back; the window
        // focus change is part of that return.
        pc.pause().stop().restart().start().resume().windowFocusChanged(true);
        idle();
        // Looks the overlay up by the tag PauseOverlayManager sets; child 0 is the Play button,
        // the only view show adds to it.
        ViewGroup overlay = pc.get().findViewById(android.R.id.content).findViewWithTag("gamelib_pause_overlay");
        Button play = (Button) overlay.getChildAt(0);
        System.out.println("PC: overlay shows '" + play.getText() + "'; pressing it");
        play.performClick();
        // Gives the main looper 100 ms for work posted after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("PC: launcher finished: " + pc.get().isFinishing());
        // Cleared so that code running afterwards is not on the PC path.
        packages.setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", false);
    }

    void ageCompliance() throws InterruptedException {
        System.out.println("== age compliance");
        // The second path carries a query string, and the signer signs path plus query, so that
        // query is part of the signature.
        for (String path : new String[] {"/v1.0/payment/age_compliance", "/v1.0/payment/age_compliance?case=broken"}) {
            // One latch per request, counted down by either callback; the 10-second await keeps a
            // lost callback from hanging the run.
            CountDownLatch done = new CountDownLatch(1);
            SignedRequest request = core.getSignedRequest();
            // getSignedRequest returns a new SignedRequest with no signer, so one is set before
            // each request.
            request.setSigner(new AppSecretSigner(APP_ID, SECRET));
            // 10000 is used as both the connect and the read timeout.
            request.request("AgeComplianceResult", "GET", SERVER + path, new AgeComplianceResult.ResponseAdapter(
                    new PaymentListener<AgeComplianceResult>() {
                        @Override
                        public void onSuccess(AgeComplianceResult result) {
                            System.out.println(path + ": jurisdiction=" + result.getJurisdiction()
                                    + ", next refresh=" + result.getNextRefresh() + "s");
                            for (AgeComplianceResult.FeatureFlag flag : result.getFeatureFlags()) {
                                System.out.println("  flag " + flag.code + " (" + flag.reason + "): " + flag.title
                                        + " - " + flag.message + " help_url='" + flag.helpUrl + "'");
                            }
                            done.countDown();
                        }

                        @Override
                        public void onError(String message) {
                            System.out.println(path + ": error " + message);
                            done.countDown();
                        }
                    }), 10000);
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * startFlow only makes game start CustomTabLauncherActivity, and Robolectric only records that
     * intent, so the launcher is built from it and set up here, then returned for inspection.
     */
    CustomTabLauncherActivity startFlow(String url) {
        CustomTabManager.getInstance().startFlow(game, url, listener());
        return Robolectric.buildActivity(CustomTabLauncherActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Registers a browser that supports Custom Tabs, as one installed on a device would be. */
    public static void registerCustomTabsBrowser(ShadowPackageManager packages) throws Exception {
        // Registers both an activity that views http URLs and a service for the Custom Tabs
        // service action, the pair a Custom Tabs browser lookup checks for.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Returns a new listener for each flow that prints either the redirect URI or the cancel.
     */
    static CustomTabManager.Listener listener() {
        return new CustomTabManager.Listener() {
            @Override
            public void onRedirect(CustomTabRedirect redirect) {
                System.out.println("flow got redirect " + redirect.uri);
            }

            @Override
            public void onCancel() {
                System.out.println("flow canceled");
            }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls against a 10-second wall-clock limit, idling the looper and sleeping 10 ms per
        // round; on timeout it returns without signaling, leaving the caller's check value unset.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
    }
}
