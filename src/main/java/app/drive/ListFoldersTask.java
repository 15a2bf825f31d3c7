/*
 * Lists a folder's child folders that match the query, wrapping each one through FolderCollector.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFolder;
import app.drive.DriveTaskBase.DriveFolderBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ListFoldersTask implements Callable<ArrayList<DriveFolderBase>> {
    public final DriveFolder owner;
    public final ArrayList<String> query;

    public ListFoldersTask(DriveFolder owner, ArrayList<String> query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public ArrayList<DriveFolderBase> call() {
        try {
            var folders = new ArrayList<DriveFolderBase>();
            DriveFolder.listChildren(this.owner, query, new FolderCollector(this, folders));
            return folders;
        } catch (IOException ex) {
            // The task still succeeds but with a null result, which sync and CreateFolderTask both
            // treat as no folder found, so they go on to create one.
            ex.printStackTrace();
            return null;
        }
    }
}
