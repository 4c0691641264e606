/*
 * Blocking HTTP download into a file. It streams the body in 8 KB chunks and reports the running
 * percent to the listener after each chunk.
 */
package com.ralviren.market.system;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OSUtils {

    public interface DownloadProgressListener {
        void updateDownloadProgress(int progress);
    }

    /**
     * Downloads url into the file at path, telling the percent done as it goes. Blocks, so it
     * runs off the main thread.
     */
    public static void downloadFile(String url, String path, DownloadProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, including a redirect, fails the download with an
            // IOException before any file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The length is -1 when the server sends none; then no progress is reported.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                // done is a long because done * 100 can pass Integer.MAX_VALUE: 30,000,000 bytes
                // gives 3,000,000,000.
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // For example, 4096 bytes done of 8192 gives 4096 * 100 / 8192 = 50.
                    if (length > 0) listener.updateDownloadProgress((int) (done * 100 / length));
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // The connection is released even when the status check or the copy throws.
            connection.disconnect();
        }
    }
}
