/*
 * Chooses from the RenderUnderNotch preference, which defaults to true, whether the game window
 * lays out into the short-edge display cutout. It then writes the changed attributes back to the
 * window.
 */
package com.belrebex.framework;

import android.view.WindowManager;

public final class NotchRenderRunnable implements Runnable {
    public final FeralGameActivity activity;

    public NotchRenderRunnable(FeralGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        WindowManager.LayoutParams windowAttributes = activity.getWindow().getAttributes();
        //Determine rendering for notched devices
        if (activity.getPrefs().getBoolean("RenderUnderNotch", true)) {
            windowAttributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        } else {
            windowAttributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }

        // Changing the attributes object alone is not enough; it only takes effect once it is set
        // back on the window.
        activity.getWindow().setAttributes(windowAttributes);
    }
}
