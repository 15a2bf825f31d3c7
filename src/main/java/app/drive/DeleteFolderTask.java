/*
 * Deletes a folder on Drive by its folderId; an IOException is printed and swallowed, so the task
 * completes normally even when nothing was deleted.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFolder;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DeleteFolderTask implements Callable<Void> {
    public final DriveFolder entry;

    public DeleteFolderTask(DriveFolder entry){
        this.entry = entry;
    }

    @Override
    public Void call() {
        try {
            entry.store().service
                        .new Requests().new DeleteRequest(entry.folderId).execute();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
