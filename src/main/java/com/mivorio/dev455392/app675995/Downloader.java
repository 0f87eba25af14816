package com.mivorio.dev455392.app675995;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URL serves into a file, reporting progress as it goes.
 */
final class Downloader {

    interface DownloadCallback {
        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * The length the server announced, or -1 when it gave none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the transfer
         */
        boolean reportProgress(long loadedBytes);
    }

    private Downloader() {
    }

    /**
     * Sends the Accept header, refuses a non-2xx answer and a Content-Type in the unacceptable
     * list, then writes the body into target. A transfer that the callback stops leaves no file.
     */
    static void download(final String uri, final File target, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes, final DownloadCallback callback) throws IOException {
        final URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (connection instanceof HttpURLConnection) {
            final int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
        }
        final String contentType = connection.getContentType();
        if (contentType != null && unacceptableMimeTypes != null
                && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
            throw new IOException("Unacceptable content type " + contentType + " for " + uri);
        }
        callback.setTotalBytes(connection.getContentLengthLong());

        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            final byte[] buffer = new byte[8192];
            long loaded = 0;
            long reported = 0;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                loaded += count;
                if (loaded - reported >= callback.getChunkSize()) {
                    reported = loaded;
                    stopped = callback.reportProgress(loaded);
                }
            }
            if (!stopped && loaded != reported) {
                stopped = callback.reportProgress(loaded);
            }
        }
        if (stopped) {
            target.delete();
        }
    }
}
