/*
 * Runs on the UI thread and hands an AlertProgressRunnable's values to updateProgress of the
 * dialog with that id; an id with no dialog is ignored.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class AlertProgressUpdateRunnable implements Runnable {

    public final AlertProgressRunnable owner;

    public AlertProgressUpdateRunnable(AlertProgressRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final FeralCommonDialog dialog = (FeralCommonDialog)CommonDialogFragment.findById(owner.dialogId);
        if (dialog != null) {
            dialog.updateProgress(owner.title, owner.message, owner.progress, owner.stage);
        }
    }
}
