package com.belrebex.framework;

import com.belrebex.framework.fragments.CommonDialogFragment;

/**
 * buttonResultCode is the 1-based button position. The lookup runs when this runs, so a dialog not
 * created yet ignores the change.
 */
public final class AlertButtonRunnable implements Runnable {
    
    public final int dialogId;
    public final int buttonResultCode;
    public final boolean enable;
    public final FeralGameActivity activity;
    
    public AlertButtonRunnable(final FeralGameActivity activity, final int dialogId, final int buttonResultCode, final boolean enable) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.buttonResultCode = buttonResultCode;
        this.enable = enable;
    }
    
    @Override
    public final void run() {
        CommonDialogFragment dialog = CommonDialogFragment.findById(dialogId);
        if (dialog != null) {
            activity.runOnUiThread(new AlertButtonUpdateRunnable(this, dialog));
        }
    }
}
