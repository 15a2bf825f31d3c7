package app.drive;

import app.drive.DriveSaveStore.DriveFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Downloads the entry's Drive content into the given stream and closes the stream once the
 * download returns.
 */
public final class EntryWriteTask implements Callable<Void> {
    public final DriveFile entry;
    public final OutputStream stream;

    public EntryWriteTask(DriveFile entry, FileOutputStream stream) {
        this.entry = entry;
        this.stream = stream;
    }

    @Override
    public Void call() {
        try {
            entry.store().service.new Requests().new DownloadRequest(entry.fileId).download(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
