/*
 * Tests the profile exchange between this app and the trusted partner package through
 * FileTransferActivity and MainActivity, under Robolectric. A SYNC intent carries a type code in
 * EXTRA_INTENT (2 asks for an export, 1 brings a zip as its data), "profile" in EXTRA_TEXT and a
 * referrer, and FileTransferActivity answers and finishes inside onCreate. A pushed zip is staged
 * in the cache's "_sync_profile" folder with the PendingProfileTransfer preference set, and
 * MainActivity copies it into feral_app_support during startup, before nativeStartupComplete. At
 * startup MainActivity can also pull a zip from the partner with a type 2 request and hold
 * completion until the answer arrives.
 */
package com.belrebex.tropico3demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.belrebex.framework.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Profile transfer with the trusted edition: export, import, and the pull at start-up (request 1005). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTransferTest {
    /**
     * The tests use this package both as the caller the system reports and as the authority prefix
     * of the partner's content URI.
     */
    static final String PARTNER = FileTransferActivity.TransferState.PARTNERS[0];
    /**
     * Relative to the feral_app_support external files dir; the tests show this save path
     * transferring while logs and other VFS folders do not.
     */
    static final String SAVE = "VFS/Local/AppData/ExSaves/slot1.sav";
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws ReflectiveOperationException {
        Engine.reset();
        // FileProvider keeps the roots of the first test's data dir in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is needed; once it is emptied, FileProvider builds its
        // roots again from this test's directories instead of an earlier test's.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The referrer is only a claim made inside the intent; untrustedPartnerIsRefusedBothWays shows
     * FileTransferActivity going by the calling package instead.
     */
    static Intent sync(int type, String referrer) {
        return new Intent("android.intent.action.SYNC").putExtra(Intent.EXTRA_INTENT, type)
                .putExtra(Intent.EXTRA_TEXT, "profile").putExtra(Intent.EXTRA_REFERRER, referrer);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A profile zip as the partner edition exports it, behind a content URI of the partner. */
    Uri profileZip(String... namesAndTexts) throws IOException {
        // Arguments alternate name and text, so profileZip(SAVE, "pushed") makes one entry; an odd
        // count would index past the end.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // No partner provider runs in this process, so the shadow content resolver serves the zip
        // bytes registered for this URI.
        Uri uri = Uri.parse("content://" + PARTNER + ".FileProvider/internal_sync/profile.zip");
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
        return uri;
    }

    /** Starts the transfer screen for a result from the caller package, as an edition calls it. */
    ShadowActivity transfer(String caller, Intent intent) {
        ActivityController<FileTransferActivity> controller = Robolectric.buildActivity(FileTransferActivity.class, intent);
        // Set on the shadow before create(), so getCallingPackage() already answers inside
        // onCreate, where the trust check runs.
        shadowOf(controller.get()).setCallingPackage(caller);
        FileTransferActivity activity = controller.create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    /**
     * Of the three files written, only the save and the preferences file reach the zip;
     * logs/run.log is left out.
     */
    @Test
    public void exportGivesTrustedPartnerZipOfVfsAndPreferences() throws IOException {
        File support = context.getExternalFilesDir("feral_app_support");
        write(new File(support, SAVE), "save");
        write(new File(support, "preferences/options.ini"), "opts");
        write(new File(support, "logs/run.log"), "log");

        ShadowActivity transfer = transfer(PARTNER, sync(2, PARTNER));
        assertEquals(Activity.RESULT_OK, transfer.getResultCode());
        Intent result = transfer.getResultIntent();
        // The answer uses type 1, the same code as a push, which is why
        // startupPullsProfileFromPartnerBeforeCompleting can feed such an answer straight back as
        // an import.
        assertEquals(1, result.getIntExtra(Intent.EXTRA_INTENT, 0));
        assertEquals("profile", result.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // This authority and path resolve to cacheDir/internal_sync/profile.zip, the file opened
        // below.
        assertEquals("content://" + context.getPackageName() + ".FileProvider/internal_sync/profile.zip", result.getData().toString());

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(context.getCacheDir(), "internal_sync/profile.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // Sorted because entry order isn't asserted; uppercase 'V' (86) sorts before 'p' (112), so
        // SAVE comes first.
        names.sort(null);
        assertEquals(List.of(SAVE, "preferences/options.ini"), names);
    }

    @Test
    public void untrustedPartnerIsRefusedBothWays() throws IOException {
        write(new File(context.getExternalFilesDir("feral_app_support"), SAVE), "save");
        // The stranger names the trusted partner as referrer; the caller the system reports counts.
        ShadowActivity export = transfer("com.example.stranger", sync(2, PARTNER));
        assertEquals(Activity.RESULT_CANCELED, export.getResultCode());
        // A refused export is cancelled with no intent at all, so no URI or read grant leaks.
        assertNull(export.getResultIntent());

        ShadowActivity push = transfer("com.example.stranger", sync(1, PARTNER).setData(profileZip(SAVE, "theirs")));
        assertEquals(Activity.RESULT_CANCELED, push.getResultCode());
        // A refused push leaves nothing staged and starts no MainActivity.
        assertFalse(new File(context.getCacheDir(), "_sync_profile").exists());
        assertNull(push.getNextStartedActivity());
    }

    @Test
    public void importStoresPendingProfileAndNextStartAppliesIt() throws IOException {
        File support = context.getExternalFilesDir("feral_app_support");
        write(new File(support, SAVE), "old");
        Uri uri = profileZip(SAVE, "pushed");
        ShadowActivity transfer = transfer(PARTNER, sync(1, PARTNER).setData(uri));

        assertEquals(Activity.RESULT_OK, transfer.getResultCode());
        // Type 3 acknowledges a received push and echoes its URI.
        assertEquals(3, transfer.getResultIntent().getIntExtra(Intent.EXTRA_INTENT, 0));
        assertEquals(uri, transfer.getResultIntent().getData());
        assertEquals("pushed", read(new File(context.getCacheDir(), "_sync_profile/" + SAVE)));
        assertEquals("profile", PreferenceManager.getDefaultSharedPreferences(context).getString("PendingProfileTransfer", null));
        Intent game = transfer.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // CLEAR_TOP makes the start reach an already running MainActivity with whatever sits above
        // it closed, so the pending profile is applied at a fresh startup.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // onStartupDialog with all flags false completes startup with no pregame screen; the
        // pending profile must be copied and its staging folder and preference cleared by the time
        // nativeStartupComplete is recorded.
        Robolectric.buildActivity(MainActivity.class, game).setup().get().onStartupDialog(false, false, false, false, false);
        assertTrue(Engine.runUntil(() -> Engine.count("nativeStartupComplete") > 0));
        assertEquals("pushed", read(new File(support, SAVE)));
        assertFalse(new File(context.getCacheDir(), "_sync_profile").exists());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("PendingProfileTransfer", null));
    }

    @Test
    public void startupPullsProfileFromPartnerBeforeCompleting() throws IOException {
        ComponentName partner = new ComponentName(PARTNER, PARTNER + ".FileTransferActivity");
        IntentFilter filter = new IntentFilter("android.intent.action.SYNC");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(partner);
        // Registering the partner with a SYNC filter in the default category lets MainActivity
        // resolve it; without this no pull request would be sent.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(partner, filter);
        File support = context.getExternalFilesDir("feral_app_support");
        write(new File(support, SAVE), "old");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onStartupDialog(false, false, false, false, false);
        // Runs the work onStartupDialog posted, which sends the pull request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PARTNER, request.getPackage());
        assertEquals(2, request.getIntExtra(Intent.EXTRA_INTENT, 0));
        assertEquals(context.getPackageName(), request.getStringExtra(Intent.EXTRA_REFERRER));
        // One outstanding request holds startup back, so nativeStartupComplete is still zero.
        assertEquals(1, activity.startupHelper.pendingCount);
        assertEquals(0, Engine.count("nativeStartupComplete"));

        // The answer carries an extra VFS/Other entry that must not be written; only the save and
        // preferences entries reach feral_app_support.
        Intent answer = new Intent("android.intent.action.SYNC", profileZip(SAVE, "pulled", "preferences/options.ini", "opts", "VFS/Other/x.txt", "x"))
                .putExtra(Intent.EXTRA_INTENT, 1).putExtra(Intent.EXTRA_TEXT, "profile");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("pulled", read(new File(support, SAVE)));
        assertEquals("opts", read(new File(support, "preferences/options.ini")));
        assertFalse(new File(support, "VFS/Other/x.txt").exists());
        assertFalse(new File(context.getCacheDir(), "_sync_profile").exists());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("PendingProfileTransfer", null));
        // Startup completes exactly once, after the pulled profile is applied.
        assertEquals(1, Engine.count("nativeStartupComplete"));
    }
}
