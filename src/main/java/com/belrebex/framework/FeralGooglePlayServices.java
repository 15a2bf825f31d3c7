/*
 * Startup runs hasExpansionFile first. It either queues a permission or require-data dialog for
 * the resumed activity, or calls initServices, which signs in after resume. A usable account flows
 * through checkSignInStatus into account and billing.onPlayServicesConnected. release undoes that
 * and tells billing Play services are offline, and isConnected reads account. requestDriveScope
 * stands apart and checks the library's last signed-in account rather than account.
 */
package com.belrebex.framework;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import app.auth.GoogleAccounts;

import java.io.File;

/**
 * Google Play services for the activity: the game data (OBB) check, Google sign-in and the Drive
 * scope consent. Billing is told whether it may use the signed-in path.
 */
public final class FeralGooglePlayServices {
    public interface ActivityRef {
    }

    public static final String DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file";

    public final FeralGameActivity activity;
    public ActivityRef activityRef;
    /**
     * Set once a "*_core.obb" data file has been found. Read by isDataFilesVerified.
     */
    public boolean obbFound;
    /**
     * The signed-in account, null while signed out or after release.
     */
    public GoogleSignInAccount account;

    public FeralGooglePlayServices(FeralGameActivity activity) {
        this.activity = activity;
        obbFound = false;
        account = null;
    }

    /**
     * Looks for the data file in the OBB dir. Found: WRITE permission is asked on systems that
     * still use it, then the services start. Missing: READ permission is asked on systems that
     * still use it, otherwise the require-data dialog is shown.
     */
    public boolean hasExpansionFile() {
        File obbDir = activity.getObbDir();
        // A missing OBB dir, or a listing that fails and returns null, counts as no file found.
        String[] found = obbDir != null ? obbDir.list(new CoreObbFilter()) : null;
        obbFound = found != null && found.length > 0;
        if (obbFound) {
            // P is API 28; from API 29 on, write permission is not checked and services start at
            // once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                activity.runWhenResumed(new PermissionDialogRunnable(activity, 2));
            } else {
                initServices();
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && !isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // S_V2 is API 32; from API 33 on, a missing file goes straight to the require-data
            // dialog.
            activity.runWhenResumed(new PermissionDialogRunnable(activity, 1));
        } else {
            activity.runWhenResumed(new RequireDataRunnable(this));
        }
        // Reflects only whether the file was found; a pending permission dialog still returns
        // true.
        return obbFound;
    }

    private boolean isGranted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Signs in once the activity is resumed (billing exists by then): silently with the last
     * account, else through the sign-in screen (request 1001). With sign-in off, billing is told
     * Play services are offline.
     */
    public void initServices() {
        activity.runWhenResumed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isGoogleSignInEnabled()) {
                    release();
                    return;
                }
                GoogleSignInAccount last = GoogleAccounts.lastSignedIn(activity);
                // A non-null account passes unless e() is true; checkSignInStatus repeats this
                // test before keeping it.
                if (last != null && !last.e()) {
                    checkSignInStatus();
                } else {
                    // The sign-in screen's outcome returns to the activity's onActivityResult with
                    // request code 1001.
                    activity.startActivityForResult(GoogleAccounts.signInIntent(activity), 1001);
                }
            }
        });
    }

    /**
     * Drops the signed-in account; the sign-in itself is kept for the next start.
     */
    public void release() {
        // Called from initServices when sign-in is disabled and from checkSignInStatus when no
        // usable account is found.
        account = null;
        if (activity.billing != null) {
            activity.billing.setPlayServicesOffline(true);
        }
    }

    public boolean isConnected() {
        return account != null;
    }

    /**
     * True when the account already holds the drive.file scope. Otherwise the consent screen is
     * opened (result 1002) and false is returned.
     */
    public boolean requestDriveScope() {
        Scope scope = new Scope(1, DRIVE_FILE_SCOPE);
        GoogleSignInAccount last = GoogleAccounts.lastSignedIn(activity);
        // The library's last signed-in account is checked, not account, so a grant made on the
        // consent screen counts even before checkSignInStatus runs again.
        if (last != null && last.m.contains(scope)) {
            return true;
        }
        // The consent screen's outcome returns to the activity under request code 1002; false
        // tells the caller to wait for it.
        GoogleAccounts.requestPermissions(activity, 1002, account, scope);
        return false;
    }

    /**
     * Reads the signed-in account again and tells billing whether it is connected.
     */
    public void checkSignInStatus() {
        GoogleSignInAccount last = GoogleAccounts.lastSignedIn(activity);
        // Sign-in being enabled is checked again, so an account is kept only while it is on.
        if (last != null && !last.e() && activity.isGoogleSignInEnabled()) {
            account = last;
            if (activity.billing != null) {
                // Billing hears nothing when it does not exist yet.
                activity.billing.onPlayServicesConnected();
            }
        } else {
            release();
        }
    }
}
