/*
 * Shows the review confirm dialog on the UI thread, with the game name filled into its text and
 * Yes and Cancel buttons, and passes the answer to LeaveReviewCallback.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.R;

public final class LeaveReviewRunnable implements Runnable {
    public final FeralGameActivity activity;

    public LeaveReviewRunnable(final FeralGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        FeralCommonDialog.showConfirm(activity, new LeaveReviewCallback(this), null, activity.getGameString(R.string.GenericUI_LeaveReview), activity.getResources().getString(R.string.GenericUI_Yes), activity.getResources().getString(R.string.GenericUI_Cancel));
    }
}
