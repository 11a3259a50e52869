/*
 * Downloads one URL at a time on the IntentService's worker thread into a ".part" file beside the
 * target, then renames it into place once complete. Each request is reported through local
 * broadcasts: DOWNLOADING, then PROGRESS at most about twice a second, then DOWNLOADED, or else
 * CANCELLED or ERROR. CANCEL intents bypass the queue in onStartCommand and record a time in the
 * shared map. The worker checks that time before starting and between reads, so requests made up
 * to that time are dropped. A target that already exists is reported as DOWNLOADED without
 * downloading, unless OVERWRITE is set.
 */
package com.zalvania.lgunafflma;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file and reports on it with FileDownloader broadcasts. CANCEL is taken
 * at once, while a download runs.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra name, used both in requests and in broadcasts.
     */
    private static final String EXTRA = "com.zalvania.lgunafflma.extra.";
    /**
     * Prefix of the broadcast actions; the event name, such as PROGRESS, is appended to it.
     */
    private static final String BROADCAST = "com.zalvania.lgunafflma.FileDownloader.broadcast.";
    /**
     * The time of each URL's last cancel: the requests made until then are dropped.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent works through queued
        // requests one at a time. A CANCEL handled here therefore takes effect during a running
        // download instead of waiting behind it.
        if (intent != null && "com.zalvania.lgunafflma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // Without a TIMESTAMP extra the cancel time is now. Only the latest cancel per URL
                // is kept, because a later put replaces the earlier value.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // Returning here keeps the cancel out of super.onStartCommand, so it never reaches
            // onHandleIntent.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Every other intent joins the IntentService queue and reaches onHandleIntent in turn.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A request is dropped when its URL was cancelled at or after the request's timestamp. A
        // request at 1000 with a cancel at 1500 is dropped, while one at 2000 proceeds. A request
        // without TIMESTAMP defaults to 0, so any recorded cancel of its URL drops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the request's FROM_URI and AUDIO_CACHE_FILENAME, so receivers
        // can match it to their own request.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // A request missing its URL or target path is reported as CANCELLED, not ERROR.
        if (url == null || toPath == null || isCancelled(url, timestamp)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        // Bytes go to this file first, so the target path only ever holds a complete download.
        File temp = new File(toPath + ".part");
        try {
            // With OVERWRITE unset and the target present, this whole block is skipped and
            // DOWNLOADED follows at once.
            if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                Intent downloading = broadcast("DOWNLOADING", request);
                downloading.putExtra(EXTRA + "TO_PATH", toPath);
                send(downloading);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Only 2xx responses are accepted; anything else becomes an ERROR broadcast
                // carrying the code.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + url);
                }
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // The media type is compared without parameters and in lower case, so "Audio/MPEG;
                // charset=x" is matched as "audio/mpeg". The list's entries must therefore be
                // lower case to match.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    connection.disconnect();
                    throw new IOException(type + " " + url);
                }
                // getContentLength gives -1 when the server sends no length, and PROGRESS then
                // carries -1 as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 means the first chunk always sends a progress report.
                long lastReport = 0;
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Cancellation is checked only between reads, so it waits for the current
                        // read to return. The partial file is then removed and nothing is renamed.
                        if (isCancelled(url, timestamp)) {
                            out.close();
                            temp.delete();
                            send(broadcast("CANCELLED", request));
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is limited to one broadcast per more than 500 ms, however small
                        // the chunks are.
                        if (System.currentTimeMillis() - lastReport > 500) {
                            lastReport = System.currentTimeMillis();
                            Intent progress = broadcast("PROGRESS", request);
                            progress.putExtra(EXTRA + "TO_PATH", toPath);
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The rename is the step that publishes the file; if it fails, the catch below
                // deletes the .part file.
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
            // Reached both after a download and when the target already existed, so DOWNLOADED
            // also covers a cache hit.
            Intent downloaded = broadcast("DOWNLOADED", request);
            downloaded.putExtra(EXTRA + "TO_PATH", toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The AUTOPLAY flag and intent are passed through unchanged for the receiver to act
            // on.
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Removes any partial file, so a later request starts from scratch.
            temp.delete();
            Intent error = broadcast("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        }
    }
}
