/*
 * Keeps the game window in immersive mode. Each system UI visibility change is forwarded to
 * FeralGameActivity and stored, and two seconds later the activity's immersive flags are
 * re-applied. This repeats every two seconds for as long as the last reported flags still show the
 * navigation bar.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
    public final FeralGameActivity activity;
    public int visibilityFlags;
    public final Handler handler;
    public final Runnable reapplyRunnable;

    public ImmersiveModeListener(final FeralGameActivity activity) {
        this.activity = activity;
        this.visibilityFlags = 0;
        this.handler = new Handler(activity.getMainLooper());
        this.reapplyRunnable = new Runnable() {
            @Override
            public final void run() {
                // The loop posts itself again only while HIDE_NAVIGATION is missing; once a change
                // reports it set, the next run stops.
                if ((visibilityFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    //Immersive, fullscreen, hidden navigation and stable layout flags
                    activity.getWindow().getDecorView().setSystemUiVisibility(activity.getImmersiveModeVisibilityOverrideFlags());
                    handler.postDelayed(this, 2000);
                }
            }
        };

        // Registering here means that constructing the listener is enough to start tracking
        // changes.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public final void onSystemUiVisibilityChange(int changedFlags) {
        FeralGameActivity.notifySystemUiVisibility(changedFlags);
        this.visibilityFlags = changedFlags;

        //Reapply the immersive flags after a delay
        handler.postDelayed(reapplyRunnable, 2000);
    }
}
