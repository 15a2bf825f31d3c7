/*
 * Deletes a save file on Drive by fileId after dropping it from its parent's cache, so it leaves
 * the cache even when the delete fails; an IOException is printed and rethrown, failing the task.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFile;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class EntryDeleteTask implements Callable<Void> {
    public final DriveFile entry;

    public EntryDeleteTask(DriveFile file) {
        this.entry = file;
    }

    @Override
    public Void call() throws IOException {
        try {
            entry.parent.removeEntry(entry.saveType, entry.name);
            entry.store().service
                        .new Requests().new DeleteRequest(entry.fileId).execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return null;
    }
}
