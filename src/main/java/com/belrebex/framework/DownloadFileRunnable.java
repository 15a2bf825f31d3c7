/*
 * Downloads a URL to a file path with an ETag check, run off the UI thread by
 * FeralGameActivity.downloadFile. A sidecar file at path + ".etag" holds the last tag, and when
 * present it is sent as If-None-Match. Only a 200 response rewrites the target: the tag file is
 * deleted, the body is copied over the old file in 1024-byte chunks, and the server's new tag is
 * saved. Any other status, such as 304, leaves file and tag untouched. I/O errors are printed and
 * dropped, so the caller never learns the outcome.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadFileRunnable implements Runnable {
    public final String url;
    public final String path;
    
    public DownloadFileRunnable(final String url, final String path) {
        this.url = url;
        this.path = path;
    }
    
    @Override
    public final void run() {
        // A null url or path makes the whole run a no-op.
        if (url != null && path != null) {
            final byte[] tempbuff = new byte[1024];
            try {
                final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                try {
                    // For path "data/pack.bin" the tag lives in "data/pack.bin.etag".
                    final File eTagFile = new File(path + ".etag");
                    if (eTagFile.exists()) {
                        final String eTagClientLocal = Utilities.Files.readText(eTagFile);
                        connection.setRequestProperty("If-None-Match", eTagClientLocal);
                    }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final InputStream input = connection.getInputStream();
                        // The old tag no longer describes the file once it is overwritten.
                        eTagFile.delete();
                        // The second argument false truncates the existing file. If the copy fails
                        // midway, the tag is already gone, so the next request is unconditional
                        // and fetches the file in full.
                        final FileOutputStream output = new FileOutputStream(path, false);
                        try {
                            int readBytes = 0;
                            while (true) {
                                readBytes = input.read(tempbuff);
                                // read returns -1 at end of stream, and the loop also stops on a 0
                                // result.
                                if (readBytes <= 0) {
                                    break;
                                }
                                output.write(tempbuff, 0, readBytes);
                            }
                        }
                        finally {
                            output.close();
                        }
                        String eTagServer = connection.getHeaderField("Etag");
                        if (eTagServer == null || eTagServer.length() == 0) {
                            // A second spelling is tried when the first gives nothing. If neither
                            // yields a non-empty tag, no tag file is written and the next request
                            // goes out without If-None-Match.
                            eTagServer = connection.getHeaderField("ETag");
                        }
                        if (eTagServer != null && eTagServer.length() > 0) {
                            Utilities.Files.writeText(eTagFile, eTagServer);
                        }
                    }
                }
                finally {
                    connection.disconnect();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
