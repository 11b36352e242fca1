/*
 * A service whose start requests go through onStartCommand into a map of running Download workers
 * keyed by URL. Each worker runs on its own thread and ends by calling finished(), which removes
 * it and stops the service once the map is empty. The map and lastStartId are shared between the
 * main thread and the workers, so all access holds the service's monitor. A Download reads its
 * settings from the start intent, fetches into a .part file and reports each step by broadcast.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one worker thread per download. The data goes to
 * TO_PATH + ".part" first and is renamed when complete, so a file at TO_PATH is always whole.
 * Broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). The CANCEL action with FROM_URI stops that URL's running download.
 */
public class FileDownloader extends Service {

    private static final String CANCEL = "com.velsatix.aajseteripadmannewsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.velsatix.aajseteripadmannewsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.velsatix.aajseteripadmannewsongs.extra.";

    /** The running downloads by URL; guarded by this. */
    private final HashMap<String, Download> downloads = new HashMap<>();
    /**
     * Id of the latest start request; finished() passes it to stopSelf, so the service stops only
     * if no newer start arrived meanwhile.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives no URL, so nothing is started or cancelled.
        final String from = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        synchronized (this) {
            this.lastStartId = startId;
            final Download running = (from != null) ? this.downloads.get(from) : null;
            // A cancel for a URL that is not running is ignored.
            if (CANCEL.equals(intent != null ? intent.getAction() : null)) {
                if (running != null) {
                    running.cancel();
                }
            } else if (from != null && running == null) {
                // A URL that is already downloading is not started a second time.
                final Download download = new Download(intent);
                this.downloads.put(from, download);
                new Thread(download, "FileDownloader").start();
            }
            // Stops at once when this request left nothing running, e.g. a cancel or a request
            // without FROM_URI.
            if (this.downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redo lost downloads.
        return START_NOT_STICKY;
    }

    /**
     * Called on the worker thread however a Download ends; removing it lets the same URL be
     * downloaded again.
     */
    private void finished(final Download download) {
        synchronized (this) {
            this.downloads.remove(download.from);
            if (this.downloads.isEmpty()) {
                stopSelf(this.lastStartId);
            }
        }
    }

    /**
     * One download's settings, read once from the start intent; only cancelled and connection are
     * touched by two threads.
     */
    private final class Download implements Runnable {
        final String from;
        final String toPath;
        final String accept;
        final boolean autoPlay;
        final boolean overwrite;
        final ArrayList<String> unacceptable;
        /**
         * volatile because cancel() runs on the main thread while the worker reads the flag
         * between reads.
         */
        private volatile boolean cancelled;
        /**
         * Published by fetch() so cancel() on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        Download(final Intent intent) {
            this.from = intent.getStringExtra(EXTRA + "FROM_URI");
            this.toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            this.accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            this.autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            this.overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            final ArrayList<String> types = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A missing list means no content type is rejected.
            this.unacceptable = (types != null) ? types : new ArrayList<String>();
        }

        /** Disconnecting makes a blocked read fail at once. */
        void cancel() {
            this.cancelled = true;
            // Copied into a local so the null check and disconnect act on the same connection.
            final HttpURLConnection conn = this.connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            final File target = new File(this.toPath);
            final File part = new File(this.toPath + ".part");
            try {
                // Without OVERWRITE an existing complete file is kept as the download.
                if (!target.exists() || this.overwrite) {
                    fetch(target, part);
                }
                // Also sent when an existing file was kept without fetching, so listeners see
                // DOWNLOADED in both cases.
                broadcast("DOWNLOADED", null);
            } catch (IOException e) {
                // Any failure, cancellation included, removes the partial data; the target file is
                // left as it was.
                part.delete();
                // A cancel surfaces as an IOException, thrown here or from the disconnected
                // stream, so this flag picks the broadcast.
                if (this.cancelled) {
                    broadcast("CANCELLED", null);
                } else {
                    broadcast("ERROR", (e.getMessage() != null) ? e.getMessage() : e.toString());
                }
            } finally {
                finished(this);
            }
        }

        private void fetch(final File target, final File part) throws IOException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(this.from).openConnection();
            this.connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (this.accept != null) {
                    conn.setRequestProperty("Accept", this.accept);
                }
                // Catches a cancel that came before connection was published, which cancel() could
                // not disconnect.
                if (this.cancelled) {
                    throw new IOException("cancelled");
                }
                final int code = conn.getResponseCode();
                // Any status outside 200 to 299 is an error, e.g. 404 gives "HTTP 404 for " plus
                // the URL.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + this.from);
                }
                String type = conn.getContentType();
                if (type != null) {
                    // Only the media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg" and
                    // is matched case-insensitively.
                    type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    for (String bad : this.unacceptable) {
                        if (type.equals(bad.toLowerCase(Locale.ROOT))) {
                            throw new IOException("Unacceptable content type " + type + " for " + this.from);
                        }
                    }
                }
                // Sent only after status and type are accepted, so a rejected response never shows
                // DOWNLOADING.
                broadcast("DOWNLOADING", null);
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read of up to 16384 bytes, so a cancel stops writing
                        // even if the read itself did not fail.
                        if (this.cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                    }
                }
                // Catches a cancel after the last read, so a cancelled download is never renamed
                // into place.
                if (this.cancelled) {
                    throw new IOException("cancelled");
                }
                // The whole file appears at toPath in one step, so readers never see a partial
                // target.
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + this.toPath);
                }
            } finally {
                conn.disconnect();
            }
        }

        private void broadcast(final String what, final String message) {
            // The action is BROADCAST plus the status name; FROM_URI and TO_PATH let receivers
            // match the broadcast to their request.
            final Intent broadcast = new Intent(BROADCAST + what);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "FROM_URI", this.from);
            broadcast.putExtra(EXTRA + "TO_PATH", this.toPath);
            if ("DOWNLOADED".equals(what)) {
                broadcast.putExtra(EXTRA + "AUTOPLAY", this.autoPlay);
            }
            if (message != null) {
                broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
            }
            sendBroadcast(broadcast);
        }
    }
}
