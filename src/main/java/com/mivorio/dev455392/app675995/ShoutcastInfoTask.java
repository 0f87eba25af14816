package com.mivorio.dev455392.app675995;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a stream's Shoutcast server for its status line (7.html beside the stream), on the
 * calling thread.
 */
final class ShoutcastInfoTask {

    /** The server's page holds no status line; the text is the page. */
    static final int ERROR_NO_STATUS_LINE = -1;
    /** The server could not be reached or read; the text is the stream's URL. */
    static final int ERROR_CONNECTION = -2;
    /** The server refused the request; the text is its answer. */
    static final int ERROR_HTTP_STATUS = -3;

    interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String text, int errorCode);
    }

    private final String streamUrl;
    private final ResultListener listener;

    ShoutcastInfoTask(final String streamUrl, final ResultListener listener) {
        this.streamUrl = streamUrl;
        this.listener = listener;
    }

    /**
     * @return true when the listener got a result, false when it got an error
     */
    boolean run() {
        final String page;
        final int code;
        try {
            // The status page sits beside the stream: http://host:8000/ has http://host:8000/7.html.
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
            // Shoutcast servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            code = connection.getResponseCode();
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                page = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (IOException | RuntimeException e) {
            listener.onError(streamUrl, ERROR_CONNECTION);
            return false;
        }
        if (code != HttpURLConnection.HTTP_OK) {
            listener.onError(page, ERROR_HTTP_STATUS);
            return false;
        }
        final ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            listener.onError(page, ERROR_NO_STATUS_LINE);
            return false;
        }
        listener.onResult(info);
        return true;
    }
}
