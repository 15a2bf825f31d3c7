/*
 * Shows the startup storage-permission dialog for one stage. Stage 1 offers a read-access request
 * and checks for an expansion file when requestPermissionIfNeeded returns true. Any other stage
 * offers a write-access request that starts services on true, but only when googlePlay exists and
 * nativeGetBuildType is true; otherwise it shows a single-button data notice. Every Quit button
 * ends the process, and each Grant press records in preferences that the permission was asked for.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.R;

public final class PermissionDialogRunnable implements Runnable {
    public final int stage;
    public final FeralGameActivity activity;

    /**
     * Without an explicit stage the runnable uses stage 1, the read request.
     */
    public PermissionDialogRunnable(FeralGameActivity activity) {
        this.activity = activity;
        this.stage = 1;
    }

    /**
     * Stage 1 asks for READ access (request 1), stage 2 for WRITE access (request 2).
     */
    public PermissionDialogRunnable(FeralGameActivity activity, int stage) {
        this.activity = activity;
        this.stage = stage;
    }

    @Override
    public final void run() {
        FeralCommonDialog.ResultCallback stageCallback;

        String stageHeader;
        String stageBody;
        // Grant and Quit are the default button texts; only the fallback notice replaces them.
        String stagePositive = activity.getResources().getString(R.string.GenericUI_GrantAccess);
        String stageNegative = activity.getResources().getString(R.string.Startup_Quit);

        if (stage == 1) {
            stageCallback = new FeralCommonDialog.ResultCallback() {
                @Override
                public final boolean onDialogButton(FeralCommonDialog dialog, int button, int source, Object[] extra) {
                    //Button 1 grants access, button 2 quits
                    if (button == 1) {
                        if (FeralGameActivity.requestPermissionIfNeeded(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, 1, "RequestedRead")) {
                            activity.googlePlay.hasExpansionFile();
                        }
        
                        // The flag is saved after the request call, whether or not it returned
                        // true.
                        activity.getPrefs().edit().putBoolean("RequestedRead", true).apply();
                    } else if (button == 2) {
                        System.exit(0);
                    }
                    return false;
                }
            };
            stageHeader = activity.getResources().getString(R.string.GenericUI_RequestAndroidDataPermission_Header);
            stageBody = activity.getGameString(R.string.GenericUI_RequestAndroidDataReadPermission_Body);
        } else {
            // Every stage other than 1 comes here, so stage 3 or 0 behaves like stage 2.
            if (activity.googlePlay != null && activity.nativeGetBuildType()) {
                // onGameReady runs while the dialog is being built, before the user answers it.
                activity.onGameReady();
    
                stageCallback = new FeralCommonDialog.ResultCallback() {
                    @Override
                    public final boolean onDialogButton(FeralCommonDialog dialog, int button, int source, Object[] extra) {
                        if (button == 1) {
                            if (FeralGameActivity.requestPermissionIfNeeded(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, "RequestedWrite")) {
                                activity.googlePlay.initServices();
                            }
            
                            activity.getPrefs().edit().putBoolean("RequestedWrite", true).apply();
                        } else if (button == 2) {
                            System.exit(0);
                        }
                        return false;
                    }
                };
                stageHeader = activity.getResources().getString(R.string.GenericUI_RequestAndroidDataPermission_Header);
                stageBody = activity.getGameString(R.string.GenericUI_GameRequiresUserDataAccess);
            } else {
                // Fallback: with no header and no negative text, the single Continue button exits
                // the process through ExitOnButtonCallback.
                stageCallback = new ExitOnButtonCallback();
                stageHeader = null;
                stageBody = activity.getGameString(R.string.GenericUI_RequireCorrectData);
                stagePositive = activity.getResources().getString(R.string.GenericUI_Continue);
                stageNegative = null;
            }
        }

        FeralCommonDialog.showConfirm(activity, stageCallback, stageHeader, stageBody, stagePositive, stageNegative);
    }
}
