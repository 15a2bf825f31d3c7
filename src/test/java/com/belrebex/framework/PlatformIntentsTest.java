/*
 * Checks the intents MainActivity starts for the engine and the results it waits for, using
 * ShadowActivity to capture started activities and feed results back. Shares and emails go out as
 * activities for result with request codes 1004 and 1003, and while one of them is pending a
 * repeat request starts nothing until its result arrives. File content reaches other apps through
 * the app's FileProvider and is read back here through the content resolver and the cache
 * directory. The other tests cover view and store intents, the one-time review prompt and its
 * stored flag, notification posting, and a restart that ends in System.exit.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Share, email, view, store page, review prompt, notification and restart, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformIntentsTest {
    /**
     * A fresh activity for each test; shadow is its ShadowActivity, which records started intents
     * and can deliver results back to the activity.
     */
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        Engine.reset();
        // FileProvider keeps the folders of the first test's app, and Robolectric gives each test new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /** The bytes of the cache file behind a share URI, once the provider has named that file. */
    private byte[] read(Uri uri) throws Exception {
        // The helper treats the URI path as relative to the cache directory; the provider's
        // display name must equal that file's name, which confirms the mapping before the bytes
        // are read.
        File file = new File(activity.getCacheDir(), uri.getPath());
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        return Files.readAllBytes(file.toPath());
    }

    private static Intent shared(ShadowActivity.IntentForResult chooser) {
        assertEquals(1004, chooser.requestCode);
        // Shares are wrapped in a chooser started for result 1004; the actual send intent is the
        // chooser's EXTRA_INTENT.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesWaitForResult1004AndFilesGoThroughTheCacheProvider() throws Exception {
        activity.doShareTextIntent("Top score");
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals("Top score", shared(chooser).getStringExtra(Intent.EXTRA_TEXT));

        // The text share's chooser has not returned yet, so this share is refused and starts
        // nothing until a result arrives for it.
        activity.doShareContentIntent("application/octet-stream", null, new byte[]{1, 2, 3});
        assertNull(shadow.getNextStartedActivityForResult());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);

        activity.doShareContentIntent("application/octet-stream", null, new byte[]{1, 2, 3});
        chooser = shadow.getNextStartedActivityForResult();
        // Raw bytes are written to a cache file and offered as a content URI under the app's
        // provider authority, with read permission granted to the receiving app.
        Intent send = shared(chooser);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belrebex.tropico3demo.FileProvider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[]{1, 2, 3}, read(uri));
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // Given a path instead of bytes, the file appears in the cache area under its own name, as
        // the last path segment shows, and its content is unchanged.
        File photo = new File(activity.getFilesDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{9, 8});
        activity.doShareContentIntent("image/png", photo.getPath(), null);
        uri = shared(shadow.getNextStartedActivityForResult()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("photo.png", uri.getLastPathSegment());
        assertArrayEquals(new byte[]{9, 8}, read(uri));
    }

    @Test
    public void emailZipsTheAttachmentsAndReportsResult1003() throws Exception {
        File log = new File(activity.getFilesDir(), "log.txt");
        File save = new File(activity.getFilesDir(), "save.dat");
        Files.write(log.toPath(), "log".getBytes());
        Files.write(save.toPath(), "save".getBytes());
        // The two attachments arrive as one zip archive in EXTRA_STREAM, with entries named by
        // file name only and in the order given.
        activity.doEmailIntent("help@example.com", "Bug", "It broke", new String[]{log.getPath(), save.getPath()}, true);

        ShadowActivity.IntentForResult email = shadow.getNextStartedActivityForResult();
        assertEquals(1003, email.requestCode);
        // The selector carries the bare mailto: URI, while the main intent holds the address and
        // the attachment stream.
        assertEquals("mailto:", email.intent.getSelector().getDataString());
        assertArrayEquals(new String[]{"help@example.com"}, email.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(email.intent.getParcelableExtra(Intent.EXTRA_STREAM))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Each entry is read to its end before moving to the next, giving name=content
                // pairs.
                names.add(e.getName() + "=" + new String(zip.readAllBytes()));
            }
        }
        assertEquals(List.of("log.txt=log", "save.dat=save"), names);

        // A second email while the first is pending starts nothing and sends no completion; the
        // result for the pending one then triggers exactly one nativeSendEmailComplete.
        activity.doEmailIntent("help@example.com", "Again", null, null, false);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(0, Engine.count("nativeSendEmailComplete"));
        shadow.receiveResult(email.intent, Activity.RESULT_OK, null);
        assertEquals(1, Engine.count("nativeSendEmailComplete"));
    }

    /** Asks for the review prompt, presses Yes and waits for its task. */
    private FeralCommonDialog answerReviewPromptYes() throws Exception {
        // Returns true when the prompt may be shown; the dialog fragment can be found only after
        // the looper idles.
        assertTrue(activity.onRequestPlaystoreReview());
        shadowOf(Looper.getMainLooper()).idle();
        FeralCommonDialog prompt = null;
        // Takes the last FeralCommonDialog among the fragments; the press below then goes to that
        // dialog.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof FeralCommonDialog) {
                prompt = (FeralCommonDialog) f;
            }
        }
        prompt.onButtonPressed(1, 1);
        // The press hands work to TaskExecutor's default executor; waiting on an empty task
        // submitted behind it returns once that work has run, because the executor has one thread.
        TaskExecutor.sDefaultExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        return prompt;
    }

    @Test
    public void viewStorePageAndReviewPrompt() throws Exception {
        // With checkActivities(true), starting an intent that nothing resolves fails, and
        // doViewIntent reports this by returning false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.doViewIntent("https://example.com/news"));
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(activity.doViewIntent("https://example.com/news"));
        assertEquals("https://example.com/news", shadow.getNextStartedActivity().getDataString());

        // Store pages target the store package directly, with an https details URL built from the
        // given package id.
        activity.openStorePage("com.example.other");
        Intent store = shadow.getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());

        answerReviewPromptYes();
        // Yes stores HasReviewed and opens this app's own store page; after that
        // onRequestPlaystoreReview returns false, so the prompt is offered only once.
        assertTrue(activity.getPrefs().getBoolean("HasReviewed", false));
        assertEquals("https://play.google.com/store/apps/details?id=com.belrebex.tropico3demo", shadow.getNextStartedActivity().getDataString());
        assertFalse(activity.onRequestPlaystoreReview());

        // Without a store app, Yes still closes the prompt.
        activity.getPrefs().edit().remove("HasReviewed").apply();
        // Nothing resolves the store intent now, so opening the page fails, yet HasReviewed must
        // still be written.
        shadowOf(activity.getApplication()).checkActivities(true);
        FeralCommonDialog prompt = answerReviewPromptYes();
        // The dialog is checked as removed only after the looper idles once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isAdded());
        assertTrue(activity.getPrefs().getBoolean("HasReviewed", false));
    }

    @Test
    public void notificationIsPostedOnTheGeneralChannel() {
        // Both calls use id 7, so the second replaces the first and leaves one notification
        // carrying the newer text.
        activity.sendNotification("Build done", "Your city is ready", 7);
        activity.sendNotification("Build done", "Second", 7);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getNotification(7);
        assertEquals("general", n.getChannelId());
        assertEquals("Second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification auto-cancels, and its content intent opens MainActivity.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartStartsTheLaunchIntentAndExits() {
        // The previous manager is put back in finally, so later tests run under the JVM's normal
        // rules.
        SecurityManager previous = System.getSecurityManager();
        // Stands in for the process end: System.exit throws here instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.restartApp();
            // Reached only if restartApp returns without calling System.exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting with status 0, restartApp finished the activity and started the launch
        // intent for MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
