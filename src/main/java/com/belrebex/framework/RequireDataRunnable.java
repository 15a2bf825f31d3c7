/*
 * Shows a dialog with no header, the required-data message and one Quit button; any press ends the
 * process through ExitOnDismissCallback.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.R;

public final class RequireDataRunnable implements Runnable {
    public final FeralGooglePlayServices services;

    public RequireDataRunnable(FeralGooglePlayServices services) {
        this.services = services;
    }

    @Override
    public final void run() {
        FeralGameActivity activity = this.services.activity;
        // The null header and null negative text leave the Quit button as the only choice.
        FeralCommonDialog.showConfirm(activity,
                new ExitOnDismissCallback(),
                null,
                activity.getGameString(R.string.GenericUI_RequireCorrectData),
                this.services.activity.getResources().getString(R.string.Startup_Quit),
                null);
    }
}
