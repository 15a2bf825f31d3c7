/*
 * Closes an alert dialog by id and then reports the close back to native code. run posts to the UI
 * thread, where the dialog is looked up and dismissed under dialogLock. onDialogButton is then
 * called with button 0 on a TaskExecutor, so the report does not run on the UI thread. An id with
 * no dialog does nothing and sends no report.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class AlertDialogDismissRunnable implements Runnable {
    public final FeralGameActivity activity;
    public final int dialogId;

    public AlertDialogDismissRunnable(final int dialogId, final FeralGameActivity activity) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public final void run() {
        Runnable hideAlertDialog = new Runnable() {
            @Override
            public void run() {
                // AlertDialogShowRunnable holds this lock while creating and onDialogButton holds
                // it while reporting, so this lookup and dismissal cannot overlap either of them.
                synchronized (FeralGameActivity.dialogLock) {
                    final FeralCommonDialog dialog = (FeralCommonDialog)CommonDialogFragment.findById(dialogId);
                    if (dialog != null) {
                        dialog.dismiss();
                        // Report the dismissal to native code off the UI thread
                        Runnable notifyDialogHidden = new Runnable() {
                            @Override
                            public void run() {
                                activity.onDialogButton(dialog, 0, 0, null);
                            }
                        };
                        new TaskExecutor(null).execute(notifyDialogHidden);
                    }
                }
            }
        };
        activity.runOnUiThread(hideAlertDialog);
    }
}
