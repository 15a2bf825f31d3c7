/*
 * Implements the Drive-backed save store. DriveFolder and DriveFile are inner classes tied to one
 * store, and their Drive operations wrap a Callable and hand it to submitTask, so the caller gets
 * a task back while the work runs on the shared executor. Drive requests go through the store's
 * service, which initService must have built first. Each folder caches the file entries found or
 * written in it: listings and putEntry fill the cache, and removeEntry and folder deletion empty
 * it. listChildren is the paged listing under the folder and file lookups that reach Drive.
 */
package app.drive;

import android.accounts.Account;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.FileHolder;
import com.belrebex.framework.SyncRequest;
import com.belrebex.framework.TaskExecutor.CallableTask;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;

import app.auth.GoogleAccounts;
import app.auth.TokenRequest;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class DriveSaveStore extends DriveTaskBase {
    /**
     * One Gson JSON factory, shared by every client initService builds.
     */
    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    public interface ListCallback {
        void onEntry(File entry);
    }

    public final class DriveFolder extends DriveFolderBase {
        /**
         * Files found or written in this folder, keyed by save type followed by name; for example,
         * type "auto" and name "s1" give "autos1", and a null part concatenates as "null".
         */
        public final HashMap<String, DriveFileBase> cachedEntries;
        /**
         * Stays null for a folder not yet on Drive until CreateFolderTask or copyFrom sets it, and
         * the lookups need it.
         */
        public String folderId = null;

        DriveSaveStore store() {
            return DriveSaveStore.this;
        }

        @Override
        public boolean hasId() {
            return folderId != null && !folderId.isEmpty();
        }

        @Override
        public void copyFrom(DriveFolderBase folderBase) {
            // Only a DriveFolder can be copied; sync passes the first DriveFolder a listing found,
            // whose parent is the folder that was searched.
            DriveFolder folder = (DriveFolder) folderBase;
            folderId = folder.folderId;
            name = folder.name;
            parent = folder.parent;
        }

        public DriveFolder(DriveFolderBase parentBase, String name) {
            super(parentBase, name);
            this.cachedEntries = new HashMap<>(10);
        }

        public DriveFolder(String id, DriveFolder parent, String name) {
            super(parent, name);
            this.folderId = id;
            this.cachedEntries = new HashMap<>(10);
        }

        @Override
        public CallableTask findFolders(String name) {
            // Without an id there is nothing to list in, so no task is returned.
            if (folderId == null) {
                return null;
            }
            final ArrayList<String> query = new ArrayList<>();
            // A null or empty name lists every subfolder.
            if (name != null && !name.isEmpty()) {
                query.add("name = '" + escapeQuery(name) + "'");
            }
            query.add("mimeType = 'application/vnd.google-apps.folder'");
            return submitTask(new ListFoldersTask(this, query));
        }

        @Override
        public CallableTask findEntries(String type, String name) {
            if (folderId == null) {
                return null;
            }
            Callable<ArrayList<DriveFileBase>> listOrNot;
            DriveFileBase cachedEntry = cachedEntries.get(type + name);
            if (cachedEntry != null) {
                listOrNot = new SingleEntryTask(type, name, cachedEntry);
            } else {
                // find on drive
                final ArrayList<String> query = new ArrayList<>();
                // Filters on the SAVE_TYPE app property that buildMetadata writes on every upload.
                if (type != null && !type.isEmpty()) {
                    query.add("appProperties has { key='SAVE_TYPE' and value='" + escapeQuery(type) + "'}");
                }
                if (name != null && !name.isEmpty()) {
                    query.add("name = '" + escapeQuery(name) + "'");
                }
                listOrNot = new ListEntriesTask(this, query, type, name);
            }
            return submitTask(listOrNot);

        }

        @Override
        public void putEntry(String type, String name, DriveFile entry) {
            cachedEntries.put(type + name, entry);
        }

        @Override
        public void removeEntry(String type, String name) {
            cachedEntries.remove(type + name);
        }

        /**
         * Blocks on each network request; the list tasks and CreateFolderTask call it from inside
         * their call methods.
         */
        public static void listChildren(DriveFolder folder, ArrayList<String> query,
                                         ListCallback callback)
                throws IOException {
            var totalQuery = new StringBuilder();
            for (var op : query) {
                totalQuery.append("(").append(op).append(") and ");
            }
            // For example, query [name = 'x'] and folder id F give (name = 'x') and (trashed =
            // false) and ('F' in parents); an empty query keeps only the last two clauses.
            totalQuery.append("(trashed = false) and ('")
                    .append(folder.folderId).append("' in parents)");
            final String idQuery = totalQuery.toString();
            String pageToken = null;
            // Each page is a separate request carrying the previous page's token; the loop stops
            // when Drive returns no next token, and a page with a null items list is skipped.
            do {
                DriveClient.Requests.ListRequest request = folder.store().service
                        .new Requests().new ListRequest();
                request.applyDefaults();
                request.restrictToDrive();
                request.includeTrashed();
                request.setPageToken(pageToken);
                request.setQuery(idQuery);
                var response = request.execute();
                List<File> foundItems = response.getItems();
                if (foundItems != null) {
                    for (File item : foundItems) {
                        callback.onEntry(item);
                    }
                }
                pageToken = response.getNextPageToken();
            } while (pageToken != null);
        }

        @Override
        public CallableTask getRoot() {
            return submitTask(new RootFolderTask(this));
        }

        @Override
        public CallableTask createFolder() {
            return submitTask(new CreateFolderTask(this));
        }

        @Override
        public CallableTask delete() {
            // The cache is emptied at once, before the Drive delete has run or succeeded.
            cachedEntries.clear();
            return submitTask(new DeleteFolderTask(this));
        }
    }

    public final class DriveFile extends DriveFileBase {
        /**
         * Null until the file is found on Drive or uploaded; update, move, delete and download all
         * address it.
         */
        public String fileId = null;

        DriveSaveStore store() {
            return DriveSaveStore.this;
        }

        public DriveFile(DriveFolderBase parentBase, String name, String etag, String saveType) {
            super(parentBase, name, etag, saveType);
        }

        public DriveFile(String id, DriveFolder parent, String name, String etag, String saveType) {
            super(parent, name, etag, saveType);
            this.fileId = id;
        }

        @Override
        public CallableTask update(FileHolder holder) {
            // The metadata carries the parent, so the replacement file is created in the same
            // folder; EntryUploadTask then deletes the old one.
            final var meta = buildMetadata(true);
            var content = new FileContent("application/zip", holder.file);
            return submitTask(new EntryUploadTask(this, meta, content));
        }

        @Override
        public CallableTask moveTo(DriveFolderBase folderBase) {
            // The cache removal and the parent change happen when moveTo is called, before the
            // Drive update runs; the file is not added to the new folder's cache.
            parent.removeEntry(saveType, name);
            DriveFolderBase origParent = parent;
            parent = folderBase;
            return submitTask(new EntryPropertyTask(this, origParent));
        }

        @Override
        public CallableTask delete() {
            return submitTask(new EntryDeleteTask(this));
        }

        @Override
        public CallableTask download(SyncRequest request) {
            final var manager = request.manager;
            // The local path is relative to the app's files directory.
            java.io.File realFile = new java.io.File(manager.activity.getFilesDir(), request.transfer.localPath);
            FileOutputStream stream = null;
            try {
                // An old copy is removed first, so the download starts from an empty file.
                if (realFile.exists() && !realFile.delete()) {
                    throw new FileNotFoundException(realFile.getPath());
                }
                if (!realFile.getParentFile().exists() && !realFile.getParentFile().mkdirs()) {
                    throw new FileNotFoundException();
                }
                stream = new FileOutputStream(realFile, false);
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be prepared ends the activity.
                manager.activity.finish();
            }
            return submitTask(new EntryWriteTask(this, stream, realFile));
        }

        /**
         * Writes ETAG and SAVE_TYPE as app properties, the values EntryCollector reads back and
         * findEntries filters on.
         */
        public final File buildMetadata(boolean includeParents) {
            File meta = new File();
            ArrayMap<String, String> props = new ArrayMap<>();
            props.put("ETAG", etag);
            props.put("SAVE_TYPE", saveType);
            meta.setAppProperties(props);
            meta.setName(name);
            // Moves pass false, because EntryPropertyTask changes parents through addParents and
            // removeParents.
            if (parent != null && includeParents) {
                ArrayList<String> parentList = new ArrayList<>();
                DriveFolder parentFolder = (DriveFolder) parent;
                parentList.add(parentFolder.folderId);
                meta.setParents(parentList);
            }
            return meta;
        }
    }

    /**
     * Null until initService succeeds; every Drive request goes through it.
     */
    public DriveClient service = null;

    public DriveSaveStore(FeralGameActivity activity) {
        super(activity);
    }

    public final boolean initService() {
        final FeralGameActivity activity = this.activity;
        // The client is built once and later calls reuse it; after a failed build, the next call
        // tries again.
        if (service == null) {
            final HttpTransport transport = new NetHttpTransport();
            GoogleSignInAccount lastAccount = GoogleAccounts.lastSignedIn(activity);
            // Without sync enabled or a usable last signed-in account, no client is built.
            if (!activity.isDriveSyncEnabled() || lastAccount == null ||
                    lastAccount.a() == null || lastAccount.e()) {
                service = null;
            } else {
                Scope[] requiredScopes = {new Scope(1, "https://www.googleapis.com/auth/drive.file")};
                HashSet<Scope> requiredSet = new HashSet<>();
                Collections.addAll(requiredSet, requiredScopes);
                HashSet<Scope> currentSet = new HashSet<>(lastAccount.m);
                // The client is built only when a set made from lastAccount.m holds the drive.file
                // scope; otherwise service stays null.
                if (currentSet.containsAll(requiredSet)) {
                    final Set<String> rawScopes =
                            Collections.singleton("https://www.googleapis.com/auth/drive.file");
                    if (rawScopes == null || !rawScopes.iterator().hasNext()) {
                        throw new IllegalArgumentException();
                    }
                    // The token request names that scope after an oauth2: prefix.
                    final TokenRequest request = new TokenRequest(activity,
                            "oauth2: " + TextUtils.join(String.valueOf(' '), rawScopes));
                    final Account account = lastAccount.a();
                    request.accountName = account != null ? account.name : null;
                    final DriveClient.Builder dClientBuilder = new DriveClient.Builder(transport, JSON_FACTORY,
                            request);
                    dClientBuilder.applicationName = activity.getPackageName();
                    service = new DriveClient(dClientBuilder);
                } else {
                    service = null;
                }
            }
        }
        // True only with sync enabled and a client present, so disabling sync makes this false
        // even though a built client is kept.
        return activity.isDriveSyncEnabled() && service != null;
    }

    // escapes a value for use inside a single-quoted Drive query literal
    static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added before each quote; for example, it's becomes it\'s and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
