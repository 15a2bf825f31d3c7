/*
 * Stands in for the Google HTTP client's FileContent: the upload body read from a local file.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileContent {
    public final File file;

    public FileContent(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
