/*
 * Helpers shared by the Drive tests for preparing the device and reading state back. Saves live
 * under feral_app_support in the app's external files folder, addressed by relative paths such as
 * SLOT and OPTIONS through save, write and read. signIn adds a Google account and, given scopes,
 * completes sign-in with them. dialog finds a showing common dialog by its text. newestId and
 * onDrive query the activity's Drive client directly, and waitFor turns a false result from
 * Engine.runUntil into a failed assertion.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.common.api.Scope;

import app.auth.GoogleAccounts;
import app.drive.DriveClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Device set-up and look-ups shared by the Drive tests. */
final class DriveTestSupport {
    static final String SLOT = "VFS/Local/AppData/ExSaves/slot1.sav";
    static final String OPTIONS = "preferences/options.ini";

    private DriveTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A Google account on the device; with scopes, also signed in through the stand-in's screen. */
    static void signIn(String... scopes) {
        // The account is added on every call, and tests may call signIn more than once, for
        // example in setUp and again after a start.
        shadowOf(AccountManager.get(context())).addAccount(new Account("player@example.com", GoogleAccounts.ACCOUNT_TYPE));
        if (scopes.length > 0) {
            Scope[] asked = new Scope[scopes.length];
            for (int i = 0; i < scopes.length; i++) {
                // Each scope string is wrapped in a Scope, with the 1 passed as it stands.
                asked[i] = new Scope(1, scopes[i]);
            }
            // Creating the screen activity with the sign-in intent completes the sign-in; the
            // controller is not kept.
            Robolectric.buildActivity(GoogleAccounts.ScreenActivity.class, GoogleAccounts.signInIntent(context(), asked)).create();
        }
    }


    static File save(String path) {
        // Every path given here is relative to feral_app_support under the app's external files
        // root.
        return new File(context().getExternalFilesDir(null), "feral_app_support/" + path);
    }

    static void write(String path, String text) throws IOException {
        // Parent folders are created first so that nested paths, like the slot under ExSaves, can
        // be written on a fresh device.
        save(path).getParentFile().mkdirs();
        Files.write(save(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(save(path).toPath()), StandardCharsets.UTF_8);
    }

    static void waitFor(BooleanSupplier condition) {
        // runUntil returns false when the condition was never met, and this turns that into a
        // failure with the message "timed out".
        assertTrue("timed out", Engine.runUntil(condition));
    }

    /** The activity's shown common dialog whose message or explanation is that text, or null. */
    static FeralCommonDialog dialog(Activity activity, String text) {
        for (CommonDialogFragment d : CommonDialogFragment.instances.values()) {
            // Matches either the message or the explanation, so both bodies and titles can be
            // used. The activity check excludes dialogs left from earlier activities in the same
            // test.
            if (d instanceof FeralCommonDialog && d.getActivity() == activity && (text.equals(d.message) || text.equals(d.explanation))
                    && d.getDialog() != null && d.getDialog().isShowing()) {
                return (FeralCommonDialog) d;
            }
        }
        return null;
    }

    /** The id of the latest copy of that name on the stand-in Drive (ids grow with each file). */
    static String newestId(FeralGameActivity activity, String name) throws IOException {
        DriveClient.Requests.ListRequest list = activity.driveSync.cloudManager.service.new Requests().new ListRequest();
        list.setQuery("name = '" + name + "'");
        // Ids are compared as strings starting from empty, so any id beats the start and the
        // largest id for the name wins.
        String newest = "";
        for (com.google.api.services.drive.model.File item : list.execute().getItems()) {
            newest = item.getId().compareTo(newest) > 0 ? item.getId() : newest;
        }
        return newest;
    }

    /** Name to ETAG of every save file on the stand-in Drive. */
    static Map<String, String> onDrive(FeralGameActivity activity) {
        HashMap<String, String> found = new HashMap<>();
        try {
            DriveClient.Requests.ListRequest list = activity.driveSync.cloudManager.service.new Requests().new ListRequest();
            list.applyDefaults();
            // Only files outside the trash are listed, and only items with app properties are
            // kept, so entries without them, such as folders, are skipped.
            list.setQuery("trashed = false");
            for (com.google.api.services.drive.model.File item : list.execute().getItems()) {
                if (item.getAppProperties() != null) {
                    found.put(item.getName(), item.getAppProperties().get("ETAG"));
                }
            }
        } catch (IOException e) {
            // A failed listing fails the test instead of returning a partial map.
            throw new AssertionError(e);
        }
        return found;
    }
}
