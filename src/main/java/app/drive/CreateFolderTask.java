package app.drive;

import app.drive.DriveSaveStore.DriveFolder;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Creates this folder on Drive, unless its parent already holds one of that name, and stores its
 * id.
 */
public final class CreateFolderTask implements Callable<Void> {
    public final DriveFolder entry;

    public CreateFolderTask(DriveFolder entry) {
        this.entry = entry;
    }

    @Override
    public Void call() throws IOException {
        File folder = new File();
        folder.setName(entry.name);
        folder.setMimeType("application/vnd.google-apps.folder");
        // A null parent leaves parents unset; otherwise the parent must already have its folder
        // id.
        if (entry.parent != null) {
            ArrayList<String> parentList = new ArrayList<>();
            DriveFolder parentFolder = (DriveFolder) entry.parent;
            parentList.add(parentFolder.folderId);
            folder.setParents(parentList);
            // Drive tasks run one at a time, so a folder of this name that another lookup made
            // after this one listed is found here and taken instead of making a second one.
            var found = new ListFoldersTask(parentFolder, new ArrayList<>(Arrays.asList(
                    "name = '" + DriveSaveStore.escapeQuery(entry.name) + "'",
                    "mimeType = 'application/vnd.google-apps.folder'"))).call();
            if (found != null && found.size() > 0) {
                entry.copyFrom(found.get(0));
                return null;
            }
        }
        try {
            var result = entry.store().service.new Requests().new CreateRequest(folder).execute();
            // A null result takes the same failure path as an IOException.
            if (result == null) {
                throw new IOException("Folder creation returned null");
            }
            entry.folderId = result.getId();
        } catch (IOException e) {
            throw e;
        }
        return null;
    }
}
