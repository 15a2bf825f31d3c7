/*
 * Tests Drive save sync end to end: backups, restore at startup, Cancel while Drive is busy, and
 * the choice between differing copies. setUp signs in with the Drive file scope and writes one
 * save slot and one options file, so each test starts with local data and an empty Drive. begin
 * builds a fresh activity and calls its startup callback with the last two flags on. start also
 * waits until nativeStartupComplete has been counted once more. Drive contents are read back
 * through onDrive as name-to-ETAG maps and compared across starts. DriveClient.dropNext makes a
 * matching Drive request fail, and tests wait for it to be cleared to know the failure happened.
 */
package com.belrebex.framework;

import static com.belrebex.framework.DriveTestSupport.OPTIONS;
import static com.belrebex.framework.DriveTestSupport.SLOT;
import static com.belrebex.framework.DriveTestSupport.context;
import static com.belrebex.framework.DriveTestSupport.dialog;
import static com.belrebex.framework.DriveTestSupport.newestId;
import static com.belrebex.framework.DriveTestSupport.onDrive;
import static com.belrebex.framework.DriveTestSupport.read;
import static com.belrebex.framework.DriveTestSupport.save;
import static com.belrebex.framework.DriveTestSupport.signIn;
import static com.belrebex.framework.DriveTestSupport.waitFor;
import static com.belrebex.framework.DriveTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;

import app.drive.DriveClient;
import app.drive.DriveSaveStore;

import com.google.api.client.http.FileContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Drive save sync from MainActivity: backup, startup restore, its Cancel, the conflict choice. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * Scope granted to the test account so Drive sync is usable from the first start.
     */
    private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // dropNext is static and would otherwise carry a pending failure into the next test.
        DriveClient.dropNext = null;
        signIn(DRIVE_FILE);
        Engine.installDataFile();
        write(SLOT, "v1");
        write(OPTIONS, "o1");
    }

    /** Launches MainActivity and makes the engine's first call with Drive on. */
    private static MainActivity begin(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        // The last two flags on take the startup through Drive sync.
        activity.onStartupDialog(false, false, false, true, true);
        return activity;
    }

    private static MainActivity start() throws Exception {
        // The count is taken before building, so the wait needs one more completion than before.
        // Without it, a second start in the same test would return at once.
        int done = Engine.count("nativeStartupComplete");
        MainActivity activity = begin(Robolectric.buildActivity(MainActivity.class));
        waitFor(() -> Engine.count("nativeStartupComplete") > done);
        return activity;
    }

    private static MainActivity backedUp() throws Exception {
        MainActivity activity = start();
        activity.asyncDriveBackup(true);
        // The slot's .etag is written last, once its archive is committed after the upload.
        waitFor(() -> onDrive(activity).keySet().containsAll(Arrays.asList("slot1.sav", "preferences"))
                && SaveSyncManager.getEtagFile(save(SLOT)).exists());
        return activity;
    }

    /** This device's archive and sync record of the slot go, as on a device that never synced it. */
    private static void forgetSlot() {
        // Removing the local archive under feral_drive/Saves and the .etag file keeps the slot
        // file itself. The next start then sees a local save and a Drive copy with no record
        // linking them.
        new File(context().getFilesDir(), "feral_drive/Saves/slot1.sav.zip").delete();
        SaveSyncManager.getEtagFile(save(SLOT)).delete();
    }

    @Test
    public void backupUploadsSavesThenOnlyChangedOnes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = begin(controller);
        waitFor(() -> activity.startupFinished);
        // The backup starts only after startup has finished. Two entries on Drive means the slot
        // and the preferences were both uploaded.
        activity.asyncDriveBackup(true);
        waitFor(() -> onDrive(activity).size() == 2);
        // The map is a snapshot, so later Drive states are compared against these ETAGs.
        Map<String, String> first = onDrive(activity);

        write(SLOT, "v2");
        // Setting the modification time a minute ahead makes the change newer than the last sync.
        // Here saving instance state starts the backup, not an explicit call.
        save(SLOT).setLastModified(System.currentTimeMillis() + 60000);
        controller.saveInstanceState(new Bundle());
        waitFor(() -> !first.get("slot1.sav").equals(onDrive(activity).get("slot1.sav")));
        // Only the changed slot is uploaded again: the preferences ETAG is unchanged and no extra
        // entry appears.
        assertEquals(first.get("preferences"), onDrive(activity).get("preferences"));
        assertEquals(2, onDrive(activity).size());

        // When removing the replaced copy fails, the save's entry still moves to the new copy.
        File etag = SaveSyncManager.getEtagFile(save(SLOT));
        // The etag file must already hold the current Drive ETAG, so the dropped delete falls on
        // the next backup and not on this one.
        waitFor(() -> onDrive(activity).get("slot1.sav").equals(Utilities.Files.readText(etag)));
        DriveClient.dropNext = "delete";
        write(SLOT, "v3");
        // Two minutes ahead keeps this change newer than the previous one, which was one minute
        // ahead.
        save(SLOT).setLastModified(System.currentTimeMillis() + 120000);
        controller.saveInstanceState(new Bundle());
        waitFor(() -> DriveClient.dropNext == null);
        // A no-op task submitted to the cloud manager afterwards serves as a marker, and waiting
        // for it to complete lets the earlier backup work finish before the cache is read.
        TaskExecutor.CallableTask queued = activity.driveSync.cloudManager.submitTask(new NullCallable());
        waitFor(() -> queued.mComplete);
        // The Saves location's session caches entries keyed by folder name plus file name. The
        // slot's entry must point at the newest id on Drive, which is the one from the last
        // upload.
        DriveSaveStore.DriveFolder saves = (DriveSaveStore.DriveFolder) ((SaveSyncManager.SaveLocation) activity.driveSync.locations.get("Saves")).session;
        assertEquals(newestId(activity, "slot1.sav"), ((DriveSaveStore.DriveFile) saves.cachedEntries.get("Savesslot1.sav")).fileId);
    }

    @Test
    public void droppedUploadIsSentWithNextBackup() throws Exception {
        MainActivity activity = backedUp();
        // First a changed save whose copy on Drive is replaced, then a new save.
        for (String path : new String[]{SLOT, "VFS/Local/AppData/ExSaves/slot2.sav"}) {
            // Each path takes the same steps: one backup whose upload is dropped, then a second
            // backup that must send it.
            String name = save(path).getName();
            String before = onDrive(activity).get(name);
            File etag = SaveSyncManager.getEtagFile(save(path));
            DriveClient.dropNext = "upload";
            write(path, "v2");
            activity.asyncDriveBackup(true);
            // Waiting for dropNext to clear confirms the first backup reached the failing upload
            // before the second one starts.
            waitFor(() -> DriveClient.dropNext == null);
            activity.asyncDriveBackup(true);
            // Done once Drive holds a new ETAG for the name and the local etag file matches it.
            // For slot2, before is null, so any entry counts as new.
            waitFor(() -> onDrive(activity).get(name) != null && !onDrive(activity).get(name).equals(before)
                    && etag.exists() && onDrive(activity).get(name).equals(Utilities.Files.readText(etag)));
        }
    }

    @Test
    public void firstBackupAfterDriveConsentKeepsSavesOnDriveAcrossRestart() throws Exception {
        // The stand-in sign-in keeps the granted scopes there: Drive is granted only after the
        // start, so the backup is the first to look up the app's folders on the empty Drive.
        context().getSharedPreferences("app.auth", Context.MODE_PRIVATE).edit().remove("scopes").commit();
        MainActivity activity = start();
        signIn(DRIVE_FILE);
        activity.asyncDriveBackup(true);
        waitFor(() -> activity.driveSync.cloudManager.service != null && onDrive(activity).size() == 2
                && SaveSyncManager.getEtagFile(save(SLOT)).exists());
        // A fresh start must read the same name-to-ETAG map, so the restart neither lost nor
        // duplicated the uploaded saves.
        assertEquals(onDrive(activity), onDrive(start()));
    }

    @Test
    public void startupRestoresRemovedSavesFromDriveWithoutAsking() throws Exception {
        backedUp();
        // The slot, the preferences folder and the local sync folder are removed, which leaves
        // Drive as the only copy.
        save(SLOT).delete();
        Utilities.Files.deleteRecursively(save("preferences"));
        Utilities.Files.deleteRecursively(new File(context().getFilesDir(), "feral_drive"));

        MainActivity activity = begin(Robolectric.buildActivity(MainActivity.class));
        // The startup call shows the progress dialog synchronously. The wait then needs the second
        // completion, since the first came from backedUp, and the dialog must be gone.
        assertNotNull(activity.progressDialog);
        waitFor(() -> Engine.count("nativeStartupComplete") == 2 && activity.progressDialog == null);
        assertEquals("v1", read(SLOT));
        assertEquals("o1", read(OPTIONS));
        // Restoring onto a device with nothing local needs no choice, so the create-or-sync
        // question never appears.
        assertNull(dialog(activity, activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title)));
    }

    @Test
    public void droppedDownloadIsFetchedAgainAtNextStartWithoutAsking() throws Exception {
        backedUp();
        Utilities.Files.deleteRecursively(save("preferences"));
        Utilities.Files.deleteRecursively(new File(context().getFilesDir(), "feral_drive"));
        // This start drops the download, so the preferences stay missing and the next start must
        // fetch them again.
        DriveClient.dropNext = "download";
        start();
        int done = Engine.count("nativeStartupComplete");
        MainActivity activity = begin(Robolectric.buildActivity(MainActivity.class));
        String title = activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title);
        // Either outcome ends the wait, so a wrongly shown question fails the assertion instead of
        // timing out.
        waitFor(() -> Engine.count("nativeStartupComplete") > done || dialog(activity, title) != null);
        assertNull(dialog(activity, title));
        assertEquals("o1", read(OPTIONS));
    }

    @Test
    public void duplicateFolderStaysWhileItsSavesCannotBeMoved() throws Exception {
        MainActivity activity = backedUp();
        // A second app folder, as another device makes it, holding a save of its own.
        DriveClient service = activity.driveSync.cloudManager.service;
        // A folder named after the app's package is created directly through the client as a
        // second app folder, and it is given one save with its own ETAG.
        String copy = service.new Requests().new CreateRequest(new com.google.api.services.drive.model.File().setName(activity.getPackageName())
                .setMimeType("application/vnd.google-apps.folder")).execute().getId();
        File content = new File(context().getFilesDir(), "other.zip");
        Files.write(content.toPath(), new byte[]{1});
        ArrayMap<String, String> props = new ArrayMap<>();
        props.put("ETAG", "other");
        props.put("SAVE_TYPE", "");
        service.new Requests().new CreateRequest(new com.google.api.services.drive.model.File().setName("other.sav").setParents(new ArrayList<>(Arrays.asList(copy)))
                .setAppProperties(props), new FileContent("application/zip", content)).execute();
        // The move of its save, then the listing of the folder, fails.
        for (String drop : new String[]{"update", "'" + copy + "' in parents"}) {
            // Round one drops the move of the extra save; round two drops the listing of the
            // duplicate folder. Each start still completes, the failure is used up, and the save
            // stays on Drive with its ETAG.
            DriveClient.dropNext = drop;
            start();
            assertNull(DriveClient.dropNext);
            assertEquals("other", onDrive(activity).get("other.sav"));
        }
    }

    @Test
    public void cancelMovesStartupOnWhileDriveIsBusy() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the cloud manager's executor until the latch is released, which holds
        // Drive work back and keeps the sync dialog up until Cancel.
        activity.driveSync.cloudManager.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        activity.onStartupDialog(false, false, false, true, true);
        String body = activity.getString(R.string.GenericUI_GoogleDriveSynchronising_Body);
        waitFor(() -> dialog(activity, body) != null);
        // buttons[1] is Cancel. Startup must still complete while the blocked task has not run.
        dialog(activity, body).buttons[1].performClick();
        waitFor(() -> Engine.count("nativeStartupComplete") == 1);
        assertTrue(activity.driveSync.cancelled);
        // Releasing the latch lets the blocked executor task finish after the test.
        busy.countDown();
    }

    @Test
    public void differingCopiesAskAndEachChoiceTakesEffect() throws Exception {
        backedUp();
        // Choice 0 ends with the Drive copy, v1, and choice 1 keeps the local copy, v2.
        String[] expected = {"v1", "v2"};
        for (int choice = 0; choice < 2; choice++) {
            // Each round first forgets the sync record and writes a local v2, so both copies exist
            // with no record of which one is newer.
            forgetSlot();
            write(SLOT, "v2");
            int done = Engine.count("nativeStartupComplete");
            MainActivity activity = begin(Robolectric.buildActivity(MainActivity.class));
            String title = activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title);
            waitFor(() -> dialog(activity, title) != null && dialog(activity, title).buttons != null);
            // No completion is counted while the question is shown, because startup is held until
            // a button is clicked.
            assertEquals(done, Engine.count("nativeStartupComplete"));
            dialog(activity, title).buttons[choice].performClick();
            waitFor(() -> Engine.count("nativeStartupComplete") > done);
            assertEquals(expected[choice], read(SLOT));
            assertEquals("o1", read(OPTIONS));
        }
        // The kept copy reaches Drive with the next backup, and the next start asks nothing.
        File etag = SaveSyncManager.getEtagFile(save(SLOT));
        Engine.activity.asyncDriveBackup(true);
        waitFor(etag::exists);
        assertEquals(Utilities.Files.readText(etag), onDrive(start()).get("slot1.sav"));
        assertEquals("v2", read(SLOT));
    }

    @Test
    public void restartAfterBackupAsksNothingAndKeepsSaves() throws Exception {
        backedUp();
        write(SLOT, "v2");
        // A local change made after the backup, with a later time, must survive a restart without
        // a question, and the slot must still be on Drive.
        save(SLOT).setLastModified(System.currentTimeMillis() + 60000);
        MainActivity activity = start();
        assertNull(dialog(activity, activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title)));
        assertEquals("v2", read(SLOT));
        assertNotEquals(null, onDrive(activity).get("slot1.sav"));
    }
}
