package app.drive;

import app.drive.DriveSaveStore.DriveFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Creates this folder on Drive and stores its new id.
 */
public final class CreateFolderTask implements Callable<Void> {
    public final DriveFolder entry;

    public CreateFolderTask(DriveFolder entry) {
        this.entry = entry;
    }

    @Override
    public Void call() {
        DriveItem folder = new DriveItem();
        folder.setName(entry.name);
        folder.markFolder();
        // A null parent leaves parents unset; otherwise the parent must already have its folder
        // id.
        if (entry.parent != null) {
            ArrayList<String> parentList = new ArrayList<>();
            DriveFolder parentFolder = (DriveFolder) entry.parent;
            parentList.add(parentFolder.folderId);
            folder.setParents(parentList);
        }
        try {
            DriveLog log = DriveSaveStore.LOG;
            folder.validate();
            var result = entry.store().service.new Requests().new CreateRequest(folder).execute();
            // A null result takes the same failure path as an IOException.
            if (result == null) {
                throw new IOException("Folder creation returned null");
            }
            entry.folderId = result.getId();
        } catch (IOException e) {
            DriveLog log = DriveSaveStore.LOG;
            e.toString();
        }
        return null;
    }
}
