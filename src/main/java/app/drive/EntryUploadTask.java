package app.drive;

import app.drive.DriveSaveStore.DriveFile;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Replaces a Drive file's content by creating a new file, caching the entry again under its new
 * id, then deleting the old one; a failure fails the task.
 */
public final class EntryUploadTask implements Callable<Void> {
    public final DriveFile entry;
    public final FileContent content;
    public final File meta;

    public EntryUploadTask(DriveFile file, File meta, FileContent content) {
        this.entry = file;
        this.content = content;
        this.meta = meta;
    }

    @Override
    public Void call() throws IOException {
        final var helper = entry.store();
        String localName = entry.name;
        String localType = entry.saveType;
        try {
            // The entry, whose etag already names the new content, leaves the cache before the
            // create; if the create throws, the old file is not deleted and the next lookup reads
            // it from Drive again.
            entry.parent.removeEntry(localType, localName);
            var created = helper.service
                    .new Requests().new CreateRequest(meta, this.content).execute();
            // The entry is cached under the new id before the old file is deleted, so a failed
            // delete leaves it on the new content.
            final String oldId = entry.fileId;
            entry.fileId = created.getId();
            entry.parent.putEntry(localType, localName, entry);
            entry.store().service
                    .new Requests().new DeleteRequest(oldId).execute();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
