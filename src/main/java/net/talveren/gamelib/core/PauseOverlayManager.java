/*
 * Lays a full-screen, clickable dark overlay holding one Play button over an Activity's content
 * view, tagged so it can be found again. Pressing Play removes the overlay and then runs the given
 * callback.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * PC 環境でブラウザから戻ったときに、Play ボタン付きのオーバーレイを Activity に重ねる。
 */
public final class PauseOverlayManager {

    private static final String OVERLAY_TAG = "gamelib_pause_overlay";
    private static final PauseOverlayManager INSTANCE = new PauseOverlayManager();

    public static PauseOverlayManager getInstance() {
        return INSTANCE;
    }

    /**
     * オーバーレイを表示する。表示中なら置き換えるので、重ねて表示されることはない。
     */
    public void show(Activity activity, final Runnable onPlay) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Because of the lookup by tag, a second show on the same Activity replaces the overlay,
        // and the onPlay of the replaced overlay never runs.
        View shown = content.findViewWithTag(OVERLAY_TAG);
        if (shown != null) {
            content.removeView(shown);
        }

        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(OVERLAY_TAG);
        // An alpha of 204 out of 255 gives 80% opaque black.
        overlay.setBackgroundColor(Color.argb(204, 0, 0, 0));
        // Clickable so that touches on the dim area are consumed and do not reach the views
        // beneath.
        overlay.setClickable(true);

        Button play = new Button(activity);
        play.setText(R.string.gamelib_pause_overlay_play);
        play.setOnClickListener(v -> {
            // The overlay is removed before onPlay runs, so the callback sees the content without
            // it and can call show again.
            content.removeView(overlay);
            onPlay.run();
        });
        overlay.addView(play, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
