/*
 * Stands in for the Google HTTP client's transport. The stand-in Drive's "server" is a local
 * folder, so carrying a request body or a response body is copying bytes to or from a file there.
 */
package app.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpTransport {
    public void send(InputStream body, File target) throws IOException {
        try (InputStream in = body; OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    public void receive(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }
}
