/*
 * Creates or updates the activity's single progress dialog on the UI thread. Without one it calls
 * showProgress and keeps the result in progressDialog. With one, non-null title and message
 * replace the stored text and any built views, and a non-zero result code is given to the second
 * button. The progress is then rescaled when progressTotal is set and passed to updateProgress
 * with the progress text.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class ProgressDialogUpdater implements Runnable {

    public final ProgressDialogRunnable owner;

    public ProgressDialogUpdater(ProgressDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final FeralGameActivity activity = owner.activity;
        if (activity.progressDialog == null) {
            activity.progressDialog = FeralCommonDialog.showProgress(owner.dialogId, activity, activity, owner.progress, owner.title, owner.message, owner.progressText, owner.buttonText, owner.resultCode);
        } else {
            FeralCommonDialog dialog = activity.progressDialog;
            if (owner.title != null) {
                dialog.title = owner.title;
                if (dialog.titleView != null) {
                    CommonDialogFragment.setHtmlText(dialog.titleView, owner.title);
                }
            }
            if (owner.message != null) {
                dialog.message = owner.message;
                if (dialog.messageView != null) {
                    CommonDialogFragment.setHtmlText(dialog.messageView, owner.message);
                }
            }
            // Only the second stored button gets a new result code, and a result code of 0 leaves
            // it unchanged.
            if (owner.resultCode != 0 && 1 < dialog.buttonInfos.length) {
                CommonDialogFragment.ButtonInfo bi = dialog.buttonInfos[1];
                if (bi != null) {
                    bi.resultCode = owner.resultCode;
                }
            }

            float mappedProgress = owner.progress;
            if (activity.progressTotal != 0) {
                // With base 1, progress 0.25 and total 2 the dialog shows (1 + 0.25) / 2 = 0.625.
                mappedProgress = (activity.downloadProgressBase + mappedProgress) / activity.progressTotal;
            }
            dialog.updateProgress(owner.progressText, null, mappedProgress, 0);
        }
    }
}
