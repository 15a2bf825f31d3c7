/*
 * Runs on the UI thread, dismisses the activity's progress dialog if one exists and clears the
 * field, so the next showProgressDialog creates a new one.
 */
package com.belrebex.framework;

public final class HideProgressDismissRunnable implements Runnable {

    public final HideProgressRunnable owner;

    public HideProgressDismissRunnable(HideProgressRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.activity.progressDialog != null) {
            owner.activity.progressDialog.dismiss();
            owner.activity.progressDialog = null;
        }
    }
}
