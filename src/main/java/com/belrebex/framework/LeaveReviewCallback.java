/*
 * Handles the answer to the review prompt that LeaveReviewRunnable shows. On button 1 it records
 * HasReviewed, so onRequestPlaystoreReview stops offering the prompt, and opens this app's Play
 * Store page in the store app. Every answer returns false to the dialog.
 */
package com.belrebex.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class LeaveReviewCallback implements FeralCommonDialog.ResultCallback {
    public final LeaveReviewRunnable owner;

    public LeaveReviewCallback(LeaveReviewRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onDialogButton(FeralCommonDialog dialog, int button, int which, Object[] data) {
        if (button == 1) {
            owner.activity.getPrefs().edit().putBoolean("HasReviewed", true).apply();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Context context = owner.activity;
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            intent.setPackage("com.android.vending");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without the store app the prompt simply closes.
            }
        }
        return false;
    }
}
