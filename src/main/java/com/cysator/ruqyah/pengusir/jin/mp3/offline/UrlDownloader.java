/*
 * Streams an HTTP response body into a file in 8 KB chunks, refusing error codes and listed media
 * types before any bytes are written. The listener gets the length first, then progress at
 * intervals it chooses, and it may stop the loop. The connection and both streams are closed on
 * every path.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/*
    Fetches a URL into a file, reporting progress to a listener that can stop the download.
 */
final class UrlDownloader {

    interface ProgressListener {
        int getUpdateInterval();
        // returns true to stop the download
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    static void download(String url, File file, String accept, Collection<String> unacceptable, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the code sends the request, so the Accept header has to be set before this
            // call.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            // compare the media type without parameters such as "; charset=utf-8"
            String type = connection.getContentType();
            // For example "Text/HTML; charset=utf-8" is compared as "text/html", so only lowercase
            // entries in the collection can match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on unchanged.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, nextUpdate = listener.getUpdateInterval();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With an interval of 1000 and full 8192-byte reads, the first report comes at
                    // 8192 bytes. The next one is due at 9192, so it comes at 16384.
                    if (bytes >= nextUpdate) {
                        if (listener.onProgress(bytes)) {
                            // A stop leaves the partial file behind, and the finally blocks still
                            // close the streams and disconnect.
                            return;
                        }
                        nextUpdate = bytes + listener.getUpdateInterval();
                    }
                }
                // A final report with the full count, even if that count was just reported; its
                // stop answer is ignored.
                listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
