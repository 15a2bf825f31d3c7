package app.drive;

import app.drive.DriveSaveStore.DriveFile;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Uploads content as a new Drive file and caches the entry under the returned id; no existing
 * Drive file is removed. A failed upload fails the task.
 */
public final class EntryRefreshTask implements Callable<Void> {
    public final DriveFile entry;
    public final File meta;
    public final FileContent content;

    public EntryRefreshTask(DriveFile entry, File meta, FileContent content) {
        this.entry = entry;
        this.meta = meta;
        this.content = content;
    }

    @Override
    public Void call() throws IOException {
        try {
            var created = entry.store().service
                    .new Requests().new CreateRequest(meta, this.content).execute();
            // The id is set before caching so cache lookups return the new file.
            entry.fileId = created.getId();
            entry.parent.putEntry(entry.saveType, entry.name, entry);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return null;
    }
}
