/*
 * Handles download requests in an IntentService, which queues them and runs them one at a time on
 * its worker thread. A cancel takes effect on arrival: onStartCommand records the cancel time per
 * URL before queueing, and the copy loop checks it between reads. Every outcome is a local
 * broadcast with all of the request's extras copied in, so receivers can tell which download it is
 * about. The broadcasts are DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR, and
 * any other end than DOWNLOADED deletes the file.
 */
package com.garlabex.anaitwaromanyimbompya;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one request at a time off the main thread, and broadcasts how it goes
 * with all the request's extras. A CANCEL request stops a download that was asked for before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.garlabex.anaitwaromanyimbompya.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garlabex.anaitwaromanyimbompya.extra.";

    /** When each URL's downloads were cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded here, not in onHandleIntent, because the worker is busy with the very
            // download being cancelled and would only reach the cancel after it ends.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        // The cancel intent is still queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file counts as downloaded, with no network access, unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(broadcast(request, "DOWNLOADED"));
            return;
        }
        send(broadcast(request, "DOWNLOADING"));
        Intent result;
        try {
            result = fetch(request, file);
        } catch (IOException e) {
            result = broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        // Anything but DOWNLOADED deletes whatever part of the file was written.
        if (!result.getAction().equals(BROADCAST + "DOWNLOADED")) {
            file.delete();
        }
        send(result);
    }

    /**
     * Fetches the URL into the file; answers the broadcast that ends the download.
     */
    private Intent fetch(Intent request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the check, so "text/html; charset=UTF-8" is
            // checked as text/html. The refused list must therefore hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                return broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Refused content type " + type);
            }
            // An unknown length (-1) becomes 0, so receivers see TOTAL_BYTES 0 when the size is
            // not known.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long shown = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so no further bytes are read once a
                // cancel is seen.
                while (!isCancelled(request) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most once per 65536 bytes, which is once per eight full
                    // 8192-byte reads.
                    if (done - shown >= 65536) {
                        shown = done;
                        send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop can end either on a cancel or at the end of the
            // stream. A cancel seen only after the last read also gives CANCELLED.
            if (isCancelled(request)) {
                return broadcast(request, "CANCELLED");
            }
            // A final progress broadcast reports the full count, even when the last step was under
            // 64 KiB.
            send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
            return broadcast(request, "DOWNLOADED");
        } finally {
            connection.disconnect();
        }
    }

    /** Whether a cancel came after the request. */
    private boolean isCancelled(Intent request) {
        Long time = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Only a cancel stamped at or after the request's own timestamp counts. Example: a cancel
        // at 200 stops a request stamped 150, but not a later request for the same URL stamped
        // 250.
        return time != null && time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private Intent broadcast(Intent request, String action) {
        // putExtras copies every extra of the request, including its URL and timestamp, into the
        // broadcast.
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
