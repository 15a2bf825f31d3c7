package app.drive;

import app.drive.DriveSaveStore.DriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Downloads the entry's Drive content into file through the given stream and closes the stream
 * once the download returns or fails; a failed download removes file and fails the task.
 */
public final class EntryWriteTask implements Callable<Void> {
    public final DriveFile entry;
    public final OutputStream stream;
    public final File file;

    public EntryWriteTask(DriveFile entry, FileOutputStream stream, File file) {
        this.entry = entry;
        this.stream = stream;
        this.file = file;
    }

    @Override
    public Void call() throws IOException {
        try {
            entry.store().service.new Requests().new DownloadRequest(entry.fileId).download(stream);
        } catch (IOException e) {
            // A download cut short leaves no archive behind to be unpacked.
            file.delete();
            throw e;
        } finally {
            stream.close();
        }
        return null;
    }
}
