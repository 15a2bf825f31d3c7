package app.drive;

import app.drive.DriveTaskBase.DriveFolderBase;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * Wraps each listed Drive item as a DriveFolder whose parent is the searched folder; folders are
 * not cached.
 */
public final class FolderCollector implements DriveSaveStore.ListCallback {
    public final ArrayList<DriveFolderBase> list;
    public final ListFoldersTask ListFoldersTask;

    public FolderCollector(ListFoldersTask ListFoldersTask, ArrayList<DriveFolderBase> list) {
        this.ListFoldersTask = ListFoldersTask;
        this.list = list;
    }

    @Override
    public void onEntry(File entry) {
        final var folder = this.ListFoldersTask.owner.store().new DriveFolder(entry.getId(),
                this.ListFoldersTask.owner, entry.getName());
        this.list.add(folder);
    }
}
