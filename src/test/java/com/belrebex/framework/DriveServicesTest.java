/*
 * Checks how MainActivity handles Google services: the missing data file warning, the sign-in
 * screen result and the Drive consent result. Each test resets Engine and can register an account
 * with granted scopes through DriveTestSupport.signIn before launching. It then checks the request
 * code of the screen the activity started. answer builds GoogleAccounts.ScreenActivity from that
 * started intent and passes its result back through onActivityResult, as a returning screen would.
 */
package com.belrebex.framework;

import static com.belrebex.framework.DriveTestSupport.dialog;
import static com.belrebex.framework.DriveTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import app.auth.GoogleAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Google services from MainActivity: data-file check, sign-in, Drive consent. */
@RunWith(RobolectricTestRunner.class)
public class DriveServicesTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets work posted during create and resume run, such as the data-file
        // check and its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Answers the screen the activity opened for requestCode the way the stand-in's screen does. */
    private static void answer(MainActivity activity, int requestCode) {
        // Takes the next unconsumed started-for-result intent, so each call answers one screen. A
        // different request code fails the test.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Creating the screen activity with the intent is enough for it to set a result, which is
        // then read through its shadow.
        Activity screen = Robolectric.buildActivity(GoogleAccounts.ScreenActivity.class, request.intent).create().get();
        activity.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void missingDataFileShowsRequireDataAndPermissionResultsCheckAgain() throws Exception {
        MainActivity activity = launch();
        assertFalse(activity.isDataFilesVerified());
        // Without the data file the activity is not verified and shows the RequireCorrectData
        // dialog.
        assertNotNull(dialog(activity, activity.getGameString(R.string.GenericUI_RequireCorrectData)));

        Engine.installDataFile();
        // Request code 2, even with a denied result, makes the activity check again, and this time
        // it finds the file installed just above.
        activity.onRequestPermissionsResult(2, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isDataFilesVerified());
        // Found: the services start, so the sign-in screen is opened.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signInScreenConnectsAndSignInPrefOffReleases() throws Exception {
        signIn();
        Engine.installDataFile();
        MainActivity activity = launch();
        assertFalse(activity.googlePlay.isConnected());
        // Request code 1001 is the sign-in screen; answering it connects googlePlay.
        answer(activity, 1001);
        assertTrue(activity.googlePlay.isConnected());

        // While sign-in stays allowed, the check clears a pending Drive sync request but keeps the
        // connection.
        activity.driveSyncRequested = true;
        activity.onCheckGoogleSignIn();
        assertFalse(activity.driveSyncRequested);
        assertTrue(activity.googlePlay.isConnected());

        // apply() updates the in-memory preferences at once, so the next check already sees
        // sign-in turned off and disconnects.
        activity.getPrefs().edit().putBoolean("UseGoogleSignIn", false).apply();
        activity.onCheckGoogleSignIn();
        assertFalse(activity.googlePlay.isConnected());
    }

    @Test
    public void driveConsentRefusedTurnsDriveOffGrantedMakesDriveUsable() throws Exception {
        // Signing in with a scope other than Drive connects at launch but leaves Drive consent
        // still to be asked.
        signIn("profile");
        Engine.installDataFile();
        MainActivity activity = launch();
        assertTrue(activity.googlePlay.isConnected());

        activity.onCheckGoogleDrivePermissions();
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Cancelling the consent screen, request code 1002, turns Drive sync off and reports false
        // to the engine.
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isDriveSyncEnabled());
        assertEquals(false, Engine.last("nativeSetGoogleDriveEnabled")[0]);

        // Turning the preference back on does not give the cloud manager a service; only granted
        // consent does.
        activity.getPrefs().edit().putBoolean("UseDriveSaveSync", true).apply();
        assertFalse(activity.driveSync.cloudManager.initService());
        activity.onCheckGoogleDrivePermissions();
        answer(activity, 1002);
        assertTrue(activity.driveSyncRequested);
        assertTrue(activity.isDriveSyncEnabled());
        assertTrue(activity.driveSync.cloudManager.initService());
        // Already granted: no second consent screen.
        activity.onCheckGoogleDrivePermissions();
        // Null here means no screen was started for result after the last one was consumed.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
