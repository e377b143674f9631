package com.fenbelia.sth;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page, "/7.html" on the stream's host and
 * port. The page's body is a comma-separated list: current listeners, stream status (0 when
 * offline), peak listeners, max listeners, unique listeners, bitrate and the song title, which
 * may itself contain commas. Executed with the stream's URL.
 */
final class MetadataTask extends TrackInfoTask {

    /** The answer is no status page (an HTTP error, or no page body): asking again is no use. */
    static final int ERROR_NOT_A_PAGE = -1;
    /** The server could not be reached or stopped answering: worth asking again later. */
    private static final int ERROR_UNREACHABLE = -2;
    /** The page's body is not the status list: asking again is no use. */
    static final int ERROR_NOT_A_STATUS_LIST = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** Enough for any status page. */
    private static final int MAX_PAGE_CHARS = 8192;

    /** Receives a MetadataTask's result, on the main thread. */
    interface MediaListener {
        /**
         * The stream's status; PlaylistInfo.empty() when it could not be read, in which case
         * onError came first.
         */
        void onMediaInfo(PlaylistInfo info);

        /**
         * The status page of the stream at url could not be read: code is -1 (the answer is no
         * page) or -3 (the page is no status list), which asking again will not change, or -2
         * (the server did not answer).
         */
        default void onError(String url, int code) {
        }
    }

    private final MediaListener listener;
    private String streamUrl;
    private int errorCode;

    MetadataTask(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistInfo doInBackground(Object... params) {
        streamUrl = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL page = new URL("http", stream.getHost(), port, "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its audio, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A server error may pass; any other answer is no page.
                errorCode = status >= 500 ? ERROR_UNREACHABLE : ERROR_NOT_A_PAGE;
                return PlaylistInfo.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException e) {
            errorCode = ERROR_NOT_A_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return PlaylistInfo.empty();
    }

    /** The page's text, up to MAX_PAGE_CHARS. */
    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "ISO-8859-1");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** The status in the page's body; sets errorCode and gives empty() when it has none. */
    private PlaylistInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int bodyStart = bodyTag != -1 ? lower.indexOf('>', bodyTag) : -1;
        int bodyEnd = bodyStart != -1 ? lower.indexOf("</body>", bodyStart) : -1;
        if (bodyEnd == -1) {
            errorCode = ERROR_NOT_A_PAGE;
            return PlaylistInfo.empty();
        }
        String[] fields = page.substring(bodyStart + 1, bodyEnd).split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_NOT_A_STATUS_LIST;
            return PlaylistInfo.empty();
        }
        try {
            return new PlaylistInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_A_STATUS_LIST;
            return PlaylistInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onMediaInfo((PlaylistInfo) info);
    }
}
