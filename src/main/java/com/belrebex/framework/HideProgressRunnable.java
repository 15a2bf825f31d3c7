/*
 * Posted by hideProgressDialog through runWhenResumed; run only forwards to a
 * HideProgressDismissRunnable on the UI thread.
 */
package com.belrebex.framework;

public final class HideProgressRunnable implements Runnable {

    public final FeralGameActivity activity;

    public HideProgressRunnable(final FeralGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new HideProgressDismissRunnable(this));
    }
}
