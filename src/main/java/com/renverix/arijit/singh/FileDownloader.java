/*
 * Downloads one URL to a file on an IntentService worker thread and reports each stage as a local
 * broadcast. onStartCommand runs on the main thread and records each request's uri in pending, or,
 * for a cancel of a uri still pending, in cancelled. onHandleIntent then handles the queued
 * requests one at a time, and download checks the cancelled set before connecting and after every
 * read. Both sets are shared across the two threads under the service's lock, and finish clears a
 * uri from both once its request ends.
 */
package com.renverix.arijit.singh;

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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The file is written to TO_PATH + ".part"
 * and renamed when complete, so nothing half-written is left behind. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with all the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel intent; like a request, it names the uri to stop in EXTRA_FROM_URI.
     */
    private static final String ACTION_CANCEL = "com.renverix.arijit.singh.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action, followed by the result name, as in BROADCAST +
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.renverix.arijit.singh.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.renverix.arijit.singh.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renverix.arijit.singh.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.renverix.arijit.singh.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.renverix.arijit.singh.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renverix.arijit.singh.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.renverix.arijit.singh.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.renverix.arijit.singh.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.renverix.arijit.singh.extra.ERROR_MESSAGE";
    /**
     * Least time between two PROGRESS broadcasts, counted from the start of the body read, so a
     * body read in under 500 ms sends none.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Uris queued or being downloaded, and those of them cancelled; guarded by this. */
    private final Set<String> pending = new HashSet<>();
    /**
     * Holds only uris that were pending when their cancel arrived; a cancel for an unknown uri is
     * dropped.
     */
    private final Set<String> cancelled = new HashSet<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel does not wait behind the downloads it should stop. The
     * cancel intent is still queued; onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Lock on the service, shared with isCancelled and finish, which run on the worker
            // thread.
            synchronized (this) {
                if (!ACTION_CANCEL.equals(intent.getAction())) {
                    pending.add(uri);
                } else if (pending.contains(uri)) {
                    cancelled.add(uri);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized boolean isCancelled(String uri) {
        return cancelled.contains(uri);
    }

    private synchronized void finish(String uri) {
        pending.remove(uri);
        cancelled.remove(uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            try {
                download(intent, uri);
            } finally {
                // In finally so the uri leaves both sets even when download throws; otherwise a
                // later request for the same uri would start out cancelled.
                finish(uri);
            }
        }
    }

    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Checked before the cancel test, so a request without uri or path reports ERROR, never
        // CANCELLED.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // A cancel that arrived while this request waited in the queue stops it before any
        // connection is made.
        if (isCancelled(uri)) {
            broadcast(request, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and no request is sent.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }

        broadcast(request, "DOWNLOADING");
        // The body goes to a sibling file with a .part suffix, so the target only appears once the
        // rename succeeds.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            // Any status other than 200, such as 206 or 404, becomes an IOException and so an
            // ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    // Case-insensitive prefix match, so an entry "text/html" also rejects
                    // "text/html; charset=utf-8".
                    if (contentType.toLowerCase(Locale.US).startsWith(type.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }

            // 0 when the server does not tell the length
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            boolean stopped = false;
            part.getParentFile().mkdirs();
            // Both streams are closed before the .part file is deleted or renamed below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long reported = System.currentTimeMillis();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 16 KB; the chunk just read is dropped, not
                    // written.
                    if (isCancelled(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MS) {
                        reported = now;
                        // Carries all the request's extras plus the bytes so far and the total,
                        // which is 0 when the length is unknown.
                        send(new Intent(BROADCAST + "PROGRESS")
                                .putExtras(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (stopped) {
                // A cancelled download leaves no .part file and reports CANCELLED, not ERROR.
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Only checked when the length is known: with Content-Length 1000 and 800 bytes read
            // this fails; with no length any count passes.
            if (total > 0 && bytes != total) {
                throw new IOException("Incomplete download: " + bytes + " of " + total + " bytes");
            }
            // A failed rename becomes an IOException, so the catch below deletes the .part file
            // and broadcasts ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // also a uri that is not http(s), or no permission
            part.delete();
            broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        send(new Intent(BROADCAST + "ERROR")
                .putExtras(request)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent request, String result) {
        send(new Intent(BROADCAST + result).putExtras(request));
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager matches categories as an IntentFilter does, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }
}
