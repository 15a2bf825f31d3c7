package app.drive;

import app.drive.DriveSaveStore.DriveFile;
import app.io.FileContent;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Replaces a Drive file's content by creating a new file, then deleting the old one and caching
 * the entry again under its new id.
 */
public final class EntryUploadTask implements Callable<Void> {
    public final DriveFile entry;
    public final FileContent content;
    public final DriveItem meta;

    public EntryUploadTask(DriveFile file, DriveItem meta, FileContent content) {
        this.entry = file;
        this.content = content;
        this.meta = meta;
    }

    @Override
    public Void call() {
        final var helper = entry.store();
        String localName = entry.name;
        String localType = entry.saveType;
        try {
            // The create runs first, so if it throws, the old file is neither deleted nor removed
            // from the cache.
            var content = helper.service
                    .new Requests().new CreateRequest(meta, this.content).execute();
            entry.store().service
                    .new Requests().new DeleteRequest(entry.fileId).execute();
            entry.parent.removeEntry(localType, localName);
            entry.fileId = content.getId();
            entry.parent.putEntry(localType, localName, entry);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
