/*
 * Keeps a game's external save files in step with copies in Drive folders, exchanging them as zip
 * archives under the app's internal files folder. Each Transfer links one archive to one save; the
 * archive's zip comment serves as its etag, and a .etag sidecar beside the save holds the etag
 * last applied. startSync ensures a root folder named after the package and a subfolder per
 * SaveLocation, downloads remote saves that differ from local archives, then processTransfers
 * unpacks archives, asking the player when a save and its sidecar disagree. backupTransfer packs
 * changed saves and uploads or promotes them. Folder handles, transfers and flags are shared
 * across task callbacks.
 */
package com.belrebex.framework;

import android.app.Activity;

import app.drive.DriveSaveStore;
import app.drive.DriveTaskBase;
import app.drive.EntryRefreshTask;

import app.tasks.Continuation;
import app.tasks.Request;
import tasks.TaskCallback;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.MainActivity;
import com.belrebex.tropico3demo.R;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The manager is itself the result callback of the conflict dialog it opens, so the player's
 * choice comes back through onDialogButton.
 */
public final class SaveSyncManager implements FeralCommonDialog.ResultCallback {
    /**
     * One save, identified by name, inside a SaveLocation; both constructors set copyName equal to
     * name.
     */
    public static final class SyncItem {
        public final String name;
        public final String copyName;
        public final SaveLocation location;
        /**
         * Filled by startSync with the first remote match for the name, or passed in directly for
         * entries found by listing a location's folder.
         */
        public DriveTaskBase.DriveFileBase entry;

        public SyncItem(String name, SaveLocation location) {
            this.name = name;
            this.location = location;
            this.copyName = name;
            entry = null;
        }

        public SyncItem(String name, SaveLocation location, DriveTaskBase.DriveFileBase base) {
            this.name = name;
            this.location = location;
            this.copyName = name;
            this.entry = base;
        }
    }

    /**
     * Pairs an archive path relative to getFilesDir with a save path relative to
     * getExternalFilesDir(null). A transfer whose item is null is unpacked even when conflicts are
     * not allowed, and backupTransfer never uploads it.
     */
    public static final class Transfer {
        public final String localPath;
        public final String externalPath;
        /**
         * When true the save path itself is the unpack target and an existing directory there is
         * kept; when false the archive is unpacked into the save's parent folder.
         */
        public final boolean overwrite;
        /**
         * Used only when the save path is a directory being packed.
         */
        public final FileFilter filter;
        public final SyncItem item;

        public Transfer(String localPath, String externalPath, boolean overwrite, MainActivity.BackupFileFilter filter, SyncItem item) {
            this.localPath = localPath;
            this.externalPath = externalPath;
            this.overwrite = overwrite;
            this.filter = filter;
            this.item = item;
        }
    }

    /**
     * A local save folder and the remote subfolder it maps to. For a baseDir of /data/x, localDir
     * is /data/x/feral_app_support/VFS/Local/AppData/ExSaves, and folderName names both the remote
     * subfolder and the archive folder feral_drive/Saves.
     */
    public static final class SaveLocation {
        public final File localDir;
        public final String remotePrefix;
        public final String folderName;
        /**
         * Remote folder handle; null until a fetch for folderName fills it, and remote calls for
         * this location wait until it is set.
         */
        public DriveTaskBase.DriveFolderBase session;

        public SaveLocation(File baseDir) {
            remotePrefix = "VFS/Local/AppData/ExSaves";
            folderName = "Saves";
            localDir = new File(baseDir, "feral_app_support/" + remotePrefix);
            session = null;
        }
    }

    /**
     * Told through finishDriveSync when a pass ends: after unpacking with no dialog pending, after
     * a dialog answer, or when needed folders could not be had.
     */
    public interface GameHost {
        void finishDriveSync();
    }

    /**
     * Held while onDialogButton checks cancelled and applies the player's choice.
     */
    public static final Object LOCK = new Object();

    /**
     * Read from task callbacks on other threads; once true, onDialogButton, processTransfers and
     * the final step of startSync do nothing.
     */
    public volatile boolean cancelled;

    public final Activity activity;
    public final GameHost host;
    /**
     * Supplies Drive folders and files, combines and submits tasks, and provides the executor on
     * which dialog answers are applied.
     */
    public final DriveSaveStore cloudManager;
    /**
     * Raw list of Transfer, appended by enqueueTransfer, including from remote listing callbacks
     * during a sync, and walked by index in backupTransfer and processTransfers.
     */
    public final ArrayList transfers;
    public final ArrayList uploads;
    /**
     * Transfers for saves whose file is gone but whose sidecar remained; filled by
     * queueStaleFiles.
     */
    public final ArrayList staleTransfers;
    /**
     * Raw map; only its values, each a SaveLocation, are read.
     */
    public final HashMap locations;
    /**
     * Name of the root remote folder that initCloudSession syncs.
     */
    public final String packageName;

    public boolean isStarted;
    /**
     * Set by the game to keep the manager when it registers no entries in uploads.
     */
    public boolean alwaysEnabled;
    /**
     * Set once by setResolution just before its first startSync call; it also decides whether
     * setResolution unpacks item transfers.
     */
    public boolean syncStarted;
    /**
     * Set by processTransfers when, under resolution 0, a save's sidecar differs from its archive;
     * while set after an unpack pass, finishDriveSync waits for the player's answer.
     */
    public boolean changed;
    /**
     * Set when remote saves are found or a save's target folder is usable.
     */
    public boolean hasChanges;
    /**
     * 0 only detects conflicts, 1 replaces external saves with the archives, 2 keeps external
     * saves and drops differing archives.
     */
    public int resolution;

    /**
     * Root remote folder; null until a sync of the root folder leaves it with an id, and every
     * location folder is made under it.
     */
    public DriveTaskBase.DriveFolderBase cloudSession;

    /**
     * The activity must be a FeralGameActivity, since it is cast for the store; the feral_backup
     * folder under getFilesDir is made up front and a failure to make it is ignored.
     */
    public SaveSyncManager(Activity activity, GameHost host) {
        this.activity = activity;
        this.host = host;
        uploads = new ArrayList(2);
        transfers = new ArrayList(2);
        staleTransfers = new ArrayList(2);
        locations = new HashMap(2);
        packageName = activity.getPackageName();
        cloudSession = null;
        cloudManager = new DriveSaveStore((FeralGameActivity) activity);
        changed = false;
        resolution = 0;
        new File(activity.getFilesDir(), "feral_backup").mkdirs();
    }

    // Sidecar file holding the checksum that was last synced for the given file.
    public static File getEtagFile(File file) {
        // For a save at .../ExSaves/slot1 this gives .../ExSaves/slot1.etag, beside the save
        // rather than inside it, so the path is the same whether the save is a file or a
        // directory.
        return new File(file.getParentFile(), file.getName() + ".etag");
    }

    /**
     * Button id 1 (Sync) sets resolution 1 and any other id sets 2 (Keep). The work runs on the
     * store's executor, after the task queue drains that far, and false is returned to the dialog.
     */
    @Override
    public final boolean onDialogButton(final FeralCommonDialog dialog, int clickType, final int buttonId, Object[] data) {
        new TaskExecutor(cloudManager.executor).execute(new Runnable() {
            @Override
            public final void run() {
                synchronized (LOCK) {
                    if (!cancelled) {
                        SaveSyncManager.this.setResolution(buttonId != 1 ? 2 : 1);
                    }
                }
            }
        });
        return false;
    }

    /**
     * Builds the default transfer for a save and appends it. For name slot1 in the default
     * location: archive feral_drive/Saves/slot1.zip, save
     * feral_app_support/VFS/Local/AppData/ExSaves/slot1, no overwrite and no filter.
     */
    public final Transfer enqueueTransfer(SyncItem item) {
        SaveLocation location = item.location;
        Transfer transfer = new Transfer(
            "feral_drive/" + location.folderName + "/" + item.name + ".zip",
            "feral_app_support/" + location.remotePrefix + "/" + item.copyName,
            false,
            null,
            item
        );
        transfers.add(transfer);
        return transfer;
    }

    // Queues every local save file; an etag left without its save file is queued separately and removed.
    public final void queueStaleFiles() {
        // A folder that cannot be listed gives null and is skipped.
        for (Object obj : locations.values()) {
            SaveLocation location = (SaveLocation) obj;
            String[] names = location.localDir.list();
            if (names != null) {
                for (String name : names) {
                    // Only plain files are queued; subdirectories of the save folder are passed
                    // over.
                    if (!name.endsWith(".etag")) {
                        if (!new File(location.localDir, name).isDirectory()) {
                            enqueueTransfer(new SyncItem(name, location));
                        }
                    } else {
                        // Strips the 5-character .etag suffix, so slot1.etag gives slot1.
                        String fileName = name.substring(0, name.length() - 5);
                        // A sidecar whose save still exists is left alone; the save itself is
                        // queued when the listing reaches it.
                        if (!new File(location.localDir, fileName).exists()) {
                            SyncItem item = new SyncItem(fileName, location);
                            Transfer staleTransfer = new Transfer(
                                "feral_drive/" + location.folderName + "/" + fileName + ".zip",
                                "feral_app_support/" + location.remotePrefix + "/" + fileName,
                                false,
                                null,
                                item
                            );
                            staleTransfers.add(staleTransfer);
                            // Removing the sidecar after recording the transfer keeps a later scan
                            // from reporting the same save again.
                            new File(location.localDir, name).delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs the save of transfers[index] into a .tmp archive when it is newer than the archive,
     * then uploads or promotes it. partial allows an upload for item transfers and forceUpload
     * asks for one even without changes. An index out of range throws.
     */
    public final void backupTransfer(int index, boolean partial, boolean forceUpload) {
        Transfer transfer = (Transfer) transfers.get(index);
        File externalFile = new File(activity.getExternalFilesDir(null), transfer.externalPath);
        // A missing save is not packed, so its archive and sidecar stay as they are.
        if (!externalFile.exists()) {
            return;
        }

        String[] files;
        long lastModified;
        boolean isDir = externalFile.isDirectory();
        // A directory is packed as the list of its files passing the transfer's filter and
        // compared by the time returned for the whole tree.
        if (isDir) {
            files = Utilities.Files.listFilesRecursively(externalFile, transfer.filter);
            lastModified = Utilities.Files.getLastModifiedRecursive(externalFile);
        } else {
            files = new String[]{externalFile.getAbsolutePath()};
            lastModified = externalFile.lastModified();
        }

        // An empty file list ends the backup with nothing written.
        if (files == null || files.length <= 0) {
            return;
        }

        boolean isChanged = false;
        File localFile = new File(activity.getFilesDir().getPath(), transfer.localPath);
        // Example: save modified at 2000 ms and archive at 1500 ms marks the save changed; a
        // missing archive marks it changed too.
        if (!localFile.exists() || lastModified > localFile.lastModified()) {
            isChanged = true;
        }

        boolean isArchived = false;
        if (isChanged) {
            File tmpFile = new File(activity.getFilesDir().getPath(), transfer.localPath + ".tmp");
            File parent = localFile.getParentFile();
            // If the archive's folder cannot be made, isArchived stays false and the backup ends
            // with no upload or commit.
            if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                localFile.getPath();
            } else {
                // A .tmp left by an earlier pass is removed so zipFiles starts from an empty
                // target.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                MessageDigest md = null;
                String timestamp = null;

                // If MD5 is unavailable a GMT timestamp is made instead, so zipFiles gets exactly
                // one of the digest and the timestamp.
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    timestamp = sdf.format(new Date());
                }

                // The rest of the class reads this archive's zip comment as its etag.
                isArchived = Utilities.Files.zipFiles(tmpFile, files, isDir ? externalFile : null, timestamp, md);
            }
        } else {
            // An unchanged save keeps its existing archive without packing.
            isArchived = true;
        }

        if (isArchived) {
            // Uploading needs partial, an item, and a change or forceUpload; otherwise
            // commitDownload promotes any .tmp and rewrites the sidecar. uploadLocal acts only on
            // a readable .tmp, so forcing an unchanged save sends nothing unless an earlier .tmp
            // remains.
            if (partial && transfer.item != null && (isChanged || forceUpload)) {
                uploadLocal(transfer);
            } else {
                commitDownload(transfer);
            }
        }
    }

    /**
     * Deletes the first remote entry matching the item's name and, if one was found, the local
     * archive. When the needed folder is not yet known it fetches it and calls itself again.
     */
    public final void prepareTransfer(final Transfer transfer) {
        SyncItem item = transfer.item;
        Request<Void> task = null;

        // A location without a session fetches its folder; getCloudSession also makes the root
        // first if needed. Items with a ready location but no root fall to the next branch.
        if (item.location != null && item.location.session == null) {
            SaveLocation location = item.location;
            task = getCloudSession(location.folderName).continueWith(new StateResultCallback(location));
        } else if (cloudSession == null) {
            task = initCloudSession();
        }

        if (task != null) {
            // Retry once the needed folder sessions are available.
            task.continueWith(new Continuation() {
                @Override
                public final Object then(Request task) {
                    SaveLocation location = transfer.item.location;
                    // If the folder still could not be had, the retry is dropped and nothing is
                    // deleted.
                    if (location == null || location.session != null) {
                        if (cloudSession != null) {
                            prepareTransfer(transfer);
                        }
                    }
                    return null;
                }
            });
        } else {
            SaveLocation location = item.location;
            // Items without a location are looked up in the root folder with an empty folder name.
            DriveTaskBase.DriveFolderBase folder = location != null ? location.session : cloudSession;
            String folderName = location != null ? location.folderName : "";

            folder
                .findEntries(folderName, item.name)
                .addCompleteListener(new TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>>() {
                    @Override
                    public final void onComplete(Request<ArrayList<DriveTaskBase.DriveFileBase>> task) {
                        ArrayList<DriveTaskBase.DriveFileBase> result = task.getResult();
                        if (task.isSuccessful() && result != null && result.size() > 0) {
                            // Only the first match is deleted; further copies with the same name
                            // stay.
                            result.get(0).delete();
                            File localFile = new File(activity.getFilesDir().getPath(), transfer.localPath);
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                        }
                    }
                });
        }
    }

    /**
     * Syncs a root folder named after the package and keeps it as cloudSession only if the sync
     * gave it an id; the returned task completes either way, so callers check cloudSession
     * themselves.
     */
    public final Request<Void> initCloudSession() {
        final DriveSaveStore.DriveFolder folder = cloudManager.new DriveFolder(null, packageName);

        return folder.sync().continueWith(new Continuation() {
            @Override
            public final Object then(Request task) {
                if (folder.hasId()) {
                    cloudSession = folder;
                }
                return null;
            }
        });
    }

    /**
     * Returns a task yielding the named subfolder of the root, or null. With no root it runs
     * initCloudSession and calls itself again; if the root is still missing it submits
     * NullCallable so the chain ends with null instead of recursing again.
     */
    public final Request<DriveTaskBase.DriveFolderBase> getCloudSession(final String folderName) {
        if (cloudSession == null) {
            return initCloudSession().continueWithTask(new Continuation() {
                @Override
                public final Object then(Request task) {
                    return cloudSession != null ? getCloudSession(folderName) : cloudManager.submitTask(new NullCallable());
                }
            });
        }

        // A fresh folder object under the root is synced on each call, and SessionMapper hands it
        // back only when it has an id.
        DriveSaveStore.DriveFolder folder = cloudManager.new DriveFolder(cloudSession, folderName);
        return folder.sync().continueWith(new SessionMapper(folder));
    }

    /**
     * Promotes a readable .tmp archive over the archive, then copies the archive's zip comment
     * into the save's sidecar, e.g. the comment of feral_drive/Saves/slot1.zip into
     * .../ExSaves/slot1.etag. Called when a backup does not upload, when the remote copy already
     * matches, and after an upload.
     */
    public final void commitDownload(Transfer transfer) {
        File localFile = new File(activity.getFilesDir().getPath(), transfer.localPath);
        File externalFile = new File(activity.getExternalFilesDir(null), transfer.externalPath);
        File tmpFile = new File(activity.getFilesDir().getPath(), transfer.localPath + ".tmp");

        if (tmpFile.canRead()) {
            // The old archive is deleted first because File.renameTo can fail when the target
            // exists.
            if (localFile.exists()) {
                localFile.delete();
            }
            tmpFile.renameTo(localFile);
        }

        String etag = Utilities.Files.getZipComment(localFile);
        Utilities.Files.writeText(getEtagFile(externalFile), etag);
    }

    /**
     * Returns false only when the Drive service cannot start, otherwise true even if work is
     * deferred. Missing folders are requested and startSync is called again from the completion
     * callback; the remote lookups run only once the root and every location folder are ready.
     */
    public final boolean startSync() {
        boolean cloudReady = cloudManager.initService();
        boolean result = false;

        if (cloudReady) {
            Request<Void> currentTask;

            if (cloudSession != null) {
                TaskCallback<Void> callback;
                // One fetch task per location that still lacks a folder.
                ArrayList sessions = new ArrayList();

                for (Iterator it = locations.values().iterator(); it.hasNext(); ) {
                    SaveLocation location = (SaveLocation) it.next();
                    if (location.session == null) {
                        sessions.add(getCloudSession(location.folderName).continueWith(new StateResultCallback(location)));
                    }
                }

                // Every folder is ready, so the lookup phase below runs now.
                if (sessions.size() <= 0) {
                    result = true;
                } else {
                    currentTask = cloudManager.combine(sessions);

                    callback = new TaskCallback<Void>() {
                        @Override
                        public final void onComplete(Request<Void> task) {
                            boolean allReady = true;

                            // A location whose folder is still missing ends the sync instead of
                            // retrying, which keeps this from looping.
                            for (SaveLocation location : (Collection<SaveLocation>) locations.values()) {
                                if (location.session == null) {
                                    allReady = false;
                                    break;
                                }
                            }

                            // With all folders ready the repeated startSync reaches the lookup
                            // phase; the host is told only if that call finds the service
                            // unavailable.
                            if (!allReady || !startSync()) {
                                if (host != null) {
                                    host.finishDriveSync();
                                }
                            }
                        }
                    };
                    currentTask.addCompleteListener(callback);
                }
            } else {
                TaskCallback<Void> rootCallback;

                currentTask = initCloudSession();

                rootCallback = new TaskCallback<Void>() {
                    @Override
                    public final void onComplete(Request<Void> task) {
                        // The empty branch means the repeated startSync has taken over and will
                        // end the sync itself.
                        if (cloudSession != null && startSync()) {
                        } else if (host != null) {
                            host.finishDriveSync();
                        }
                    }
                };
                currentTask.addCompleteListener(rootCallback);
            }

            // Lookup phase: tasks gathers every remote query, and entryTasks gathers the downloads
            // their callbacks start.
            if (result) {
                ArrayList tasks = new ArrayList();
                final ArrayList entryTasks = new ArrayList();

                for (Iterator it = transfers.iterator(); it.hasNext(); ) {
                    final Transfer transfer = (Transfer) it.next();
                    SyncItem item = transfer.item;

                    if (item != null) {
                        // The first root entry with the item's name becomes item.entry and is
                        // downloaded when the archive is missing, the entry has no etag, or the
                        // archive's comment differs, e.g. comment A against remote etag B.
                        TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>> itemCallback = new TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>>() {
                            @Override
                            public final void onComplete(Request<ArrayList<DriveTaskBase.DriveFileBase>> task) {
                                ArrayList<DriveTaskBase.DriveFileBase> entries = task.getResult();

                                if (task.isSuccessful() && entries != null && entries.size() > 0) {
                                    hasChanges = true;

                                    DriveTaskBase.DriveFileBase entry = entries.get(0);
                                    transfer.item.entry = entry;

                                    File localFile = new File(activity.getFilesDir(), transfer.localPath);
                                    String etag = entry.etag;

                                    if (!localFile.exists() || etag == null || Utilities.Files.getZipComment(localFile).compareTo(etag) != 0) {
                                        entryTasks.add(transfer.item.entry.download(new SyncRequest(SaveSyncManager.this, transfer)));
                                    }

                                    // Extra remote copies of the same save are removed.
                                    if (entries.size() > 1) {
                                        for (int i = 1; i < entries.size(); i++) {
                                            entries.get(i).delete();
                                        }
                                    }
                                }
                            }
                        };

                        // Item lookups here use the root folder with an empty folder name, even
                        // for items that have a location.
                        TaskExecutor.BaseTask entryTask = cloudSession.findEntries("", item.name);
                        entryTask.addCompleteListener(itemCallback);
                        tasks.add(entryTask);
                    }
                }

                for (Iterator it = locations.values().iterator(); it.hasNext(); ) {
                    final SaveLocation saveLocation = (SaveLocation) it.next();

                    if (saveLocation.session != null) {
                        // Lists a location's remote folder and queues a transfer for each distinct
                        // name with its entry, downloading it by the same rule as item lookups; a
                        // later entry with a name already seen is deleted.
                        TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>> locationCallback = new TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>>() {
                            @Override
                            public final void onComplete(Request<ArrayList<DriveTaskBase.DriveFileBase>> task) {
                                ArrayList<DriveTaskBase.DriveFileBase> entries = task.getResult();

                                if (task.isSuccessful() && entries != null) {
                                    ArrayList names = new ArrayList();

                                    for (int i = 0; i < entries.size(); i++) {
                                        DriveTaskBase.DriveFileBase entry = entries.get(i);

                                        if (names.contains(entry.name)) {
                                            entry.delete();
                                        } else {
                                            hasChanges = true;

                                            names.add(entry.name);
                                            // This appends to transfers from a callback, so
                                            // processTransfers later also covers saves found only
                                            // remotely.
                                            Transfer transfer = enqueueTransfer(new SyncItem(entry.name, saveLocation, entry));

                                            String etag = entry.etag;
                                            File localFile = new File(activity.getFilesDir(), transfer.localPath);

                                            if (!localFile.exists() || etag == null || Utilities.Files.getZipComment(localFile).compareTo(etag) != 0) {
                                                entryTasks.add(transfer.item.entry.download(new SyncRequest(SaveSyncManager.this, transfer)));
                                            }
                                        }
                                    }
                                }
                            }
                        };

                        TaskExecutor.BaseTask listTask = saveLocation.session.findEntries(saveLocation.folderName, null);
                        listTask.addCompleteListener(locationCallback);
                        tasks.add(listTask);
                    }
                }

                // Runs after all lookups finish and reads entryTasks, which the lookup callbacks
                // fill; with downloads pending, SyncCompleteCallback does the unpack and finish
                // after them.
                cloudManager.combine(tasks).continueWith(new Continuation() {
                    @Override
                    public final Object then(Request task) {
                        if (entryTasks.size() > 0) {
                            Request updateTask = cloudManager.combine(entryTasks);
                            updateTask.continueWith(new SyncCompleteCallback(SaveSyncManager.this));
                        } else if (!cancelled) {
                            // No downloads: unpack now with conflicts allowed; if a conflict
                            // dialog was opened, the host is told after the player answers.
                            processTransfers(true);

                            if (!changed && host != null) {
                                host.finishDriveSync();
                            }
                        }

                        return null;
                    }
                });
            }

            // Set whether the work ran now or was deferred, so the caller learns only that the
            // service started.
            result = true;
        }

        return result;
    }

    /**
     * Example after a sync began: the answer Sync gives resolution 1, processTransfers(true)
     * replaces the saves, startSync is skipped because syncStarted is true, and finishDriveSync
     * ends the sync.
     */
    public final void setResolution(int resolution) {
        this.resolution = resolution;
        this.changed = false;

        if (resolution != 0) {
            // Resolution 1 applies the archives at once, and 2 drops those that differ from the
            // kept saves. Item transfers are included only if a sync has already started.
            processTransfers(syncStarted);
        }

        boolean handled = false;

        // The first call with a working service starts the sync; later calls only apply the
        // resolution.
        if (!syncStarted && cloudManager.initService()) {
            syncStarted = true;
            handled = startSync();
        }

        // If startSync did not run or found no service, the host is told the sync is over.
        if (!handled && host != null) {
            host.finishDriveSync();
        }
    }

    /**
     * Unpacks archives into external saves according to resolution; with allowConflicts false only
     * transfers without an item are handled. A resolution 0 conflict sets changed, then either
     * opens the Sync/Keep dialog or, without conflicts allowed, applies resolution 2.
     */
    public final void processTransfers(boolean allowConflicts) {
        if (!cancelled) {
            changed = false;

            for (int i = 0; i < transfers.size(); i++) {
                if (allowConflicts || ((Transfer) transfers.get(i)).item == null) {
                    final Transfer transfer = (Transfer) transfers.get(i);

                    // hasChanges is restored from this copy or-ed with whether the target folder
                    // was usable, so a transfer can set it but never clear it.
                    boolean hadChanges = hasChanges;

                    // Any .tmp for this transfer is removed before unpacking.
                    final File tmpFile = new File(activity.getFilesDir(), transfer.localPath + ".tmp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    boolean targetWritable = false;
                    final File externalFile = new File(activity.getExternalFilesDir(null), transfer.externalPath);
                    boolean isDir = externalFile.isDirectory();
                    boolean overwrite = transfer.overwrite;

                    // Without overwrite a directory save is removed here; File.delete removes only
                    // an empty directory, so one with content stays.
                    if (isDir && !overwrite) {
                        externalFile.delete();
                    }

                    final File localFile = new File(activity.getFilesDir(), transfer.localPath);
                    // No archive means nothing to unpack for this transfer.
                    if (!localFile.exists()) {
                        hasChanges = hadChanges | targetWritable;
                    } else {
                        boolean writable = false;
                        // parent is the folder the archive is unpacked into: the save path itself
                        // with overwrite, otherwise its parent.
                        File parent = overwrite ? externalFile : externalFile.getParentFile();
                        // Taken before any folder is made, since with overwrite mkdirs on the save
                        // path would make it appear to exist.
                        boolean exists = externalFile.exists();

                        if (parent != null && (parent.exists() || parent.mkdirs())) {
                            writable = true;
                        }

                        if (!writable) {
                            hasChanges = hadChanges | targetWritable;
                        } else {
                            targetWritable = true;

                            // An unpack is needed when the save is missing or is a directory that
                            // is empty or cannot be listed.
                            boolean needsSync = !exists;
                            if (!needsSync && externalFile.isDirectory()) {
                                String[] children = externalFile.list();
                                if (children == null || children.length == 0) {
                                    needsSync = true;
                                }
                            }

                            String localEtag = Utilities.Files.getZipComment(localFile);
                            File etagFile = getEtagFile(externalFile);

                            if (!needsSync) {
                                String remoteEtag;

                                switch (resolution) {
                                    // Resolution 0 never overwrites: an archive with an empty
                                    // comment is deleted, and a sidecar that is missing or differs
                                    // from the archive's comment, e.g. X against Y, marks a
                                    // conflict.
                                    case 0:
                                        remoteEtag = etagFile.exists() ? Utilities.Files.readText(etagFile) : null;

                                        if (localEtag.compareTo("") == 0) {
                                            localFile.delete();
                                        } else if (remoteEtag == null || remoteEtag.compareTo(localEtag) != 0) {
                                            transfers.set(i, transfer);
                                            changed = true;
                                        }
                                        break;
                                    // Resolution 1 deletes the existing save so the archive is
                                    // unpacked in its place.
                                    case 1:
                                        Utilities.Files.deleteRecursively(externalFile);
                                        needsSync = true;
                                        break;
                                    case 2:
                                        // Resolution 2 keeps the external save. An archive that
                                        // differs from it is dropped, so the next backup packs
                                        // the kept save and sends it.
                                        remoteEtag = etagFile.exists() ? Utilities.Files.readText(etagFile) : null;
                                        if (remoteEtag == null || remoteEtag.compareTo(localEtag) != 0) {
                                            localFile.delete();
                                        }
                                        break;
                                }
                            }

                            // The archive is unpacked into parent, and its comment is written to
                            // the sidecar only if extraction succeeded.
                            if (needsSync) {
                                transfers.set(i, transfer);

                                boolean copySuccess = false;
                                if (parent.exists() || parent.mkdirs()) {
                                    localFile.getAbsolutePath();

                                    try {
                                        FileInputStream inputStream = new FileInputStream(localFile);

                                        copySuccess = Utilities.Files.extractZipStream(parent, inputStream);
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (copySuccess) {
                                    Utilities.Files.writeText(etagFile, localEtag);
                                }
                            }

                            // A usable target marks hasChanges even when nothing had to be
                            // unpacked.
                            hasChanges = hadChanges | targetWritable;
                        }
                    }
                }
            }

            if (changed) {
                if (allowConflicts) {
                    // Ask the player whether to sync or keep the local saves.
                    ((FeralGameActivity) activity).runWhenResumed(new Runnable() {
                        @Override
                        public final void run() {
                            FeralCommonDialog.create(
                                0,
                                activity,
                                SaveSyncManager.this,
                                null,
                                activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title),
                                activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Body),
                                new String[] {
                                    activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton),
                                    activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton)
                                },
                                new int[] {
                                    1,
                                    2
                                },
                                null
                            );
                        }
                    });
                } else {
                    // Without conflicts allowed the external saves are kept, as with the Keep
                    // button.
                    setResolution(2);
                }
            }
        }
    }

    /**
     * Promotes the archive and records its etag once the upload just queued has read the .tmp
     * archive; the store's executor runs its tasks in order.
     */
    public final void commitAfterUpload(final Transfer transfer) {
        cloudManager.submitTask(new Callable<Void>() {
            @Override
            public Void call() {
                commitDownload(transfer);
                return null;
            }
        });
    }

    /**
     * Sends the packed .tmp archive to the item's remote entry, creating the entry if none exists,
     * and commits the archive after success. Without a readable .tmp it does nothing; folder
     * readiness and the retry work as in prepareTransfer.
     */
    public final void uploadLocal(final Transfer transfer) {
        final File tmpFile = new File(activity.getFilesDir(), transfer.localPath + ".tmp");

        if (tmpFile.canRead()) {
            final SyncItem item = transfer.item;
            Request<Void> task = null;

            if (item.location != null && item.location.session == null) {
                SaveLocation location = item.location;
                task = getCloudSession(location.folderName).continueWith(new StateResultCallback(location));
            } else if (cloudSession == null) {
                task = initCloudSession();
            }

            if (task != null) {
                task.continueWith(new Continuation() {
                    @Override
                    public final Object then(Request task) {
                        SaveLocation location = transfer.item.location;
                        if (location == null || location.session != null) {
                            if (cloudSession != null) {
                                uploadLocal(transfer);
                            }
                        }
                        return null;
                    }
                });
            } else {
                final DriveTaskBase.DriveFolderBase folder = item.location != null ? item.location.session : cloudSession;
                final String folderName = item.location != null ? item.location.folderName : "";

                folder.findEntries(folderName, item.name).addCompleteListener(new TaskCallback<ArrayList<DriveTaskBase.DriveFileBase>>() {
                    @Override
                    public final void onComplete(Request<ArrayList<DriveTaskBase.DriveFileBase>> task) {
                        ArrayList<DriveTaskBase.DriveFileBase> result = task.getResult();
                        // The etag sent is the .tmp archive's zip comment, which becomes the
                        // sidecar value once the archive is committed.
                        File localFile = new File(activity.getFilesDir(), transfer.localPath + ".tmp");
                        String etag = Utilities.Files.getZipComment(localFile);
                        // The archive is committed only once its upload has succeeded, so a failed
                        // one is packed and sent again by the next backup.
                        TaskCallback commitOnSuccess = new TaskCallback() {
                            @Override
                            public final void onComplete(Request upload) {
                                if (upload.isSuccessful()) {
                                    commitAfterUpload(transfer);
                                }
                            }
                        };

                        if (task.isSuccessful() && result != null && result.size() > 0) {
                            String remoteEtag = result.get(0).etag;

                            // Matching etags mean the remote copy already holds this archive, so
                            // it is promoted with no upload.
                            if (remoteEtag != null && remoteEtag.compareTo(etag) == 0) {
                                commitDownload(transfer);
                            } else {
                                // The entry's etag is set to the new comment before the update is
                                // sent.
                                result.get(0).etag = etag;
                                result.get(0).update(new FileHolder(localFile)).addCompleteListener(commitOnSuccess);
                            }
                        } else {
                            // No remote copy yet: create one from the local archive.
                            DriveSaveStore.DriveFile file = cloudManager.new DriveFile(folder, item.name, etag, folderName);
                            com.google.api.services.drive.model.File metadata = file.buildMetadata(true);
                            FileContent content = new FileContent("application/zip", localFile);

                            cloudManager.submitTask(new EntryRefreshTask(file, metadata, content)).addCompleteListener(commitOnSuccess);
                        }
                    }
                });
            }
        }
    }
}
