/*
 * Moves a file on Drive from origParent to the folder that moveTo already put in entry.parent,
 * with one update that adds the new parent id and removes the old one. It then keeps the id the
 * response returns; an IOException is printed and rethrown.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFile;
import app.drive.DriveSaveStore.DriveFolder;
import app.drive.DriveTaskBase.DriveFolderBase;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class EntryPropertyTask implements Callable<Void> {
    public final DriveFile entry;
    public final DriveFolderBase origParent;

    public EntryPropertyTask(DriveFile entry, DriveFolderBase parentBase) {
        this.entry = entry;
        this.origParent = parentBase;
    }

    @Override
    public Void call() throws IOException {
        // Built without parents, since the parent change travels in addParents and removeParents.
        final var driveItem = entry.buildMetadata(false);
        try {
            final var request = entry.store().service
                        .new Requests().new UpdateRequest(entry.fileId, driveItem);
            request.addParents(((DriveFolder) entry.parent).folderId);
            request.removeParents(((DriveFolder) origParent).folderId);
            final var newFile = request.execute();
            entry.fileId = newFile.getId();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return null;
    }
}
