/*
 * Lists one folder's children that match the query, collecting save entries through
 * EntryCollector; unlike in ListFoldersTask, an IOException propagates and fails the task.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFolder;
import app.drive.DriveTaskBase.DriveFileBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ListEntriesTask implements Callable<ArrayList<DriveFileBase>> {
    public final DriveFolder owner;
    public final ArrayList<String> query;
    /**
     * key and name are read only by EntryCollector, which caches each found entry under key
     * followed by name.
     */
    public final String key;
    public final String name;

    public ListEntriesTask(DriveFolder owner, ArrayList<String> query, String key,
                             String name) {
        this.owner = owner;
        this.query = query;
        this.key = key;
        this.name = name;
    }


    @Override
    public ArrayList<DriveFileBase> call() throws IOException {
        try {
            var details = new ArrayList<DriveFileBase>();
            DriveFolder.listChildren(owner, query, new EntryCollector(this, details));
            return details;
        } catch (IOException e) {
            throw e;
        }
    }
}
