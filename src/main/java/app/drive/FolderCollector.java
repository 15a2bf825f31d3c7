/*
 * Wraps every item listChildren reports as a DriveFolder under the searched folder, with Drive's
 * id and name; only the folder mimeType in the query keeps files out.
 */
package app.drive;

import app.drive.DriveTaskBase.DriveFolderBase;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

public final class FolderCollector implements DriveSaveStore.ListCallback {
    public final ArrayList<DriveFolderBase> list;
    public final ListFoldersTask task;

    public FolderCollector(ListFoldersTask task, ArrayList<DriveFolderBase> list) {
        this.task = task;
        this.list = list;
    }

    @Override
    public void onEntry(File entry) {
        final var folder = this.task.owner.store().new DriveFolder(entry.getId(),
                this.task.owner, entry.getName());
        this.list.add(folder);
    }
}
