/*
 * Runs each download request on the IntentService worker thread, one after another, while CANCEL
 * intents are recorded on the main thread in onStartCommand into a concurrent map of cancel times
 * per url. onHandleIntent compares those times with each request's TIMESTAMP, both before and
 * during the copy. Bytes stream into a ".part" file that is renamed to the target only after a
 * complete read. Every outcome is a local broadcast named BROADCAST_PREFIX plus the result,
 * carrying the request's own extras.
 */
package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an url (FROM_URI) into a file of the cache folder (TO_PATH), one request after the
 * other, and tells AudioCacheService DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the request's extras. A CANCEL for an url stops the downloads of it that were
 * requested before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.fenbelia.sth.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the result name, e.g. "...broadcast.PROGRESS".
     */
    private static final String BROADCAST_PREFIX = "com.fenbelia.sth.FileDownloader.broadcast.";
    // redirects followed by hand, since HttpURLConnection follows none between http and https
    private static final int MAX_REDIRECTS = 5;
    // least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // the latest cancel time of each url
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here: onHandleIntent would see it only after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
            if (url != null) {
                // With no TIMESTAMP the cancel is stamped now, so it covers every earlier request
                // for that url; a later cancel replaces the stored time.
                cancels.put(url, intent.getLongExtra("com.fenbelia.sth.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Download requests carry no action, so any intent with an action, a CANCEL included, is
        // skipped here.
        if (request == null || request.getAction() != null) {
            return; // cancels were taken in onStartCommand
        }
        String url = request.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
        String toPath = request.getStringExtra("com.fenbelia.sth.extra.TO_PATH");
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(request, "ERROR", "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // Checked before the existing-file test, so a cancelled request reports CANCELLED even
        // when its file already exists.
        if (isCancelled(request, url)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        // An existing target without OVERWRITE counts as downloaded without any network access.
        if (target.exists() && !request.getBooleanExtra("com.fenbelia.sth.extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        // The target path is only ever written by the rename below, so it never holds a partial
        // file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = open(request, url);
            broadcast(request, "DOWNLOADING", null);
            // -1 when the server sends no length; the completeness check below is then skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Cancels are checked between reads, so a running download stops within one
                    // 16384-byte buffer after the next read returns.
                    if (isCancelled(request, url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; later
                    // ones go at most every 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            }
            // The second check catches a cancel that arrived after the last read.
            if (cancelled || isCancelled(request, url)) {
                part.delete();
                broadcast(request, "CANCELLED", null);
            } else if (total >= 0 && done != total) {
                part.delete();
                broadcast(request, "ERROR", "Incomplete download: " + done + " of " + total + " bytes");
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                broadcast(request, "ERROR", "Unable to write " + toPath);
            } else {
                // A last PROGRESS with the full count; with an unknown length, done doubles as the
                // total, so the bar reaches its end.
                broadcastProgress(request, done, total >= 0 ? total : done);
                broadcast(request, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Also reached by open's HTTP-status and unacceptable-type errors, whose messages
            // become the ERROR text.
            part.delete();
            broadcast(request, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // connect, following redirects, and check the answer is a file of an acceptable type
    private HttpURLConnection open(Intent request, String url) throws IOException {
        String accept = request.getStringExtra("com.fenbelia.sth.extra.ACCEPT_HEADER");
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Up to MAX_REDIRECTS (5) redirects are followed, each resolved against the current
            // URL; a sixth falls through to the status check and fails as "HTTP 3xx".
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null && redirects < MAX_REDIRECTS) {
                location = new URL(location, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.fenbelia.sth.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        connection.disconnect();
                        throw new IOException("Unacceptable answer (" + mimeType + ") for " + url);
                    }
                }
            }
            return connection;
        }
    }

    // was a cancel for this url given after the request was made?
    private boolean isCancelled(Intent request, String url) {
        Long cancelTime = cancels.get(url);
        // A cancel stamped at or after the request's TIMESTAMP applies; a request without a
        // TIMESTAMP counts as 0, so any cancel of its url stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.fenbelia.sth.extra.TIMESTAMP", 0);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra("com.fenbelia.sth.extra.PROGRESS_BYTES", done);
        // An unknown total (-1) is sent as 0.
        intent.putExtra("com.fenbelia.sth.extra.TOTAL_BYTES", Math.max(total, 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent intent = broadcastIntent(request, result);
        if (errorMessage != null) {
            intent.putExtra("com.fenbelia.sth.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent broadcastIntent(Intent request, String result) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match each broadcast to its request by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
