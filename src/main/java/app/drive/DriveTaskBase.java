/*
 * Base for the Drive store: it owns one single-thread executor and the activity, runs Callables
 * through submitTask and joins tasks with combine. DriveFileBase and DriveFolderBase declare the
 * operations DriveSaveStore implements, each returning a task. sync resolves a folder against
 * Drive. It climbs to the root if the folder has no parent, looks the name up in the parent and
 * adopts the first match. It then moves entries out of any other matches and deletes them, or
 * creates the folder when none exists.
 */
package app.drive;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.FileHolder;
import com.belrebex.framework.NullCallable;
import com.belrebex.framework.SyncRequest;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.framework.TaskExecutor.BaseTask;
import com.belrebex.framework.TaskExecutor.CallableTask;
import com.belrebex.framework.TaskExecutor.WhenAllTask;

import app.tasks.Continuation;
import app.tasks.Request;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DriveTaskBase {
    /**
     * A single-thread executor, created in the constructor and shared by every task of this store.
     */
    public final ExecutorService executor;
    public final FeralGameActivity activity;

    /**
     * Wraps the shared executor in a TaskExecutor, submits the Callable to its executor and
     * returns the task at once, before it runs; callers chain on the returned task.
     */
    public final CallableTask submitTask(Callable task) {
        var executor = new TaskExecutor(this.executor);
        ExecutorService service = executor.mExecutor;
        CallableTask callableTask = new CallableTask<>(service, task);
        service.submit(callableTask);
        return callableTask;
    }

    /**
     * Builds a WhenAllTask over the given tasks on the same executor; sync and
     * MergeResultsFunction use it to wait for a group of merges or moves.
     */
    public final WhenAllTask combine(ArrayList tasks) {
        var executor = new TaskExecutor(this.executor);
        return new WhenAllTask(executor.mExecutor, tasks);
    }

    public abstract class DriveFileBase {
        public final String name;
        public DriveFolderBase parent;
        public final String saveType;
        public String etag;

        public DriveFileBase(DriveFolderBase parentBase, String name, String etag, String saveType) {
            this.etag = etag;
            this.saveType = saveType;
            this.name = name;
            this.parent = parentBase;
        }

        public abstract CallableTask update(FileHolder content);

        public abstract CallableTask moveTo(DriveFolderBase folderBase);

        public abstract CallableTask delete();

        public abstract CallableTask download(SyncRequest request);
    }

    public abstract class DriveFolderBase {
        public String name;
        public DriveFolderBase parent;

        public DriveFolderBase(DriveFolderBase parentBase, String name) {
            this.name = name;
            this.parent = parentBase;
        }

        public abstract CallableTask findEntries(String type, String name);

        public abstract void putEntry(String type, String name, DriveSaveStore.DriveFile file);

        public abstract void removeEntry(String type, String name);

        public abstract CallableTask findFolders(String name);

        public abstract boolean hasId();

        public abstract void copyFrom(DriveFolderBase folder);

        public abstract CallableTask getRoot();

        public abstract CallableTask createFolder();

        public abstract CallableTask delete();

        /**
         * Fetch data from Google Drive and use it to init this folder structure
         *
         * @return task result
         */
        public final Request<Void> sync() {
            BaseTask source;
            Continuation function;
            final DriveFolderBase parentBase = this.parent;
            if (this.parent == null) { // no parent yet: start from the root folder
                source = this.getRoot();
                function = new Continuation() {
                    @Override
                    public Object then(Request task) {
                        DriveFolderBase folder = DriveFolderBase.this;
                        final Request request;
                        // Once the root arrives it becomes this folder's parent and sync runs
                        // again, now taking the lookup branch; a null root ends in a NullCallable
                        // task instead.
                        if (task.getResult() != null) {
                            folder.parent = (DriveFolderBase) task.getResult();
                            // For example, a parentless folder named saves: the rerun looks saves
                            // up in root and then adopts or creates it.
                            request = folder.sync();
                        } else {
                            request = folder.taskBase().submitTask(new NullCallable());
                        }
                        return request;
                    }
                };
            } else { //  try to resolve in parent
                // The parent must already have a folderId, since findFolders returns no task
                // without one.
                source = parentBase.findFolders(this.name);
                function = new Continuation() {
                    @Override
                    public Object then(Request task) {
                        Request launch;
                        DriveFolderBase folder = DriveFolderBase.this;
                        // we have at least one folder
                        if (task.isSuccessful() && task.getResult() != null &&
                                ((ArrayList) task.getResult()).size() > 0) {
                            // The first match becomes this folder; copyFrom takes its id, name and
                            // parent.
                            DriveFolderBase found =
                                    (DriveFolderBase) ((ArrayList) task.getResult()).get(0);
                            folder.copyFrom(found);
                            final ArrayList<DriveFolderBase> folders =
                                    (ArrayList<DriveFolderBase>) task.getResult();
                            final DriveTaskBase helper = folder.taskBase();
                            final var first = folders.get(0);
                            final var cleanupList = new ArrayList<Request>();
                            // For example, with three matches A, B and C, this folder takes A's
                            // id, and B and C each list their entries and move them into A.
                            if (folders.size() > 1) {
                                // clean up duplicated save directories
                                for (int j = 1; j < folders.size(); j++) {
                                    final var item = folders.get(j);
                                    // findEntries(null, null) adds no name or type filter, so
                                    // every child that EntryCollector accepts is listed.
                                    Request merge = item
                                            .findEntries(null, null)
                                            .continueWithTask(new MergeResultsFunction(helper, folders,
                                                    first));
                                    // The listener only observes the failure; the merge task still
                                    // carries it into combine.
                                    merge.addOnFailureListener(new IgnoreErrorListener());
                                    cleanupList.add(merge);
                                }
                            }
                            // CloseAllFunction deletes B and C only when the combined merges
                            // succeed; with a single match its loop has nothing to delete.
                            launch = helper.combine(cleanupList)
                                    .continueWith(new CloseAllFunction(folders));
                        } else {
                            // A failed or empty lookup, including the null result of a failed
                            // ListFoldersTask, creates the folder under the parent.
                            launch = folder.createFolder();
                        }
                        return launch;
                    }
                };
            }
            return source.continueWithTask(function);
        }

        final DriveTaskBase taskBase() {
            return DriveTaskBase.this;
        }
    }

    public DriveTaskBase(FeralGameActivity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
    }
}
