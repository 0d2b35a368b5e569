package net.talveren.gamelib.core.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.CustomTabRedirect;

/**
 * Activity for the redirect_uri <code>gamelib.[PACKAGE_NAME]://redirect</code>.
 *
 * When the server redirects to <code>gamelib.[PACKAGE_NAME]://redirect</code>,
 * Android sends this Activity to handle it.
 */
public class CustomTabActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent so that later getIntent() calls see this redirect rather than
        // the intent that first created the Activity.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            GLog.w("CustomTabActivity", "handleIntent: missing intent");
            // Guards against finishing twice when a null intent arrives while the Activity is
            // already closing; the zero transition hides the close animation.
            if (!isFinishing() && !isDestroyed()) {
                finish();
                overridePendingTransition(0, 0);
            }
            return;
        }
        String action = intent.getAction();
        Uri uri = intent.getData();

        // Accept only VIEW intents for gamelib.[PACKAGE_NAME]://redirect.
        boolean isUriValid = Intent.ACTION_VIEW.equals(action) 
                && uri != null 
                && ("gamelib." + getPackageName()).equals(uri.getScheme()) 
                && "redirect".equals(uri.getHost());

        GLog.i("CustomTabActivity", "handleIntent: isViewAction=" + Intent.ACTION_VIEW.equals(action) + ", hasUri=" + (uri != null) + ", validCallback=" + isUriValid);

        // If it's an invalid callback, just finish without even creating callback object
        if (!isUriValid) {
            // Any non-matching action, scheme or host closes the Activity without reaching the
            // manager, so only gamelib.[PACKAGE_NAME]://redirect URIs are handed on.
            if (!isFinishing() && !isDestroyed()) {
                finish();
                overridePendingTransition(0, 0);
            }
            return;
        }

        // Only create callback object AFTER all basic checks have passed
        CustomTabRedirect callback = new CustomTabRedirect(uri);

        CustomTabManager.getInstance().handleRedirect(this, callback);
    }


}
