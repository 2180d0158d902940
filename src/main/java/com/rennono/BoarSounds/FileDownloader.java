/*
 * Runs the cache's downloads as an IntentService. Requests queue up and are handled one at a time
 * on a single worker thread by onHandleIntent, while onStartCommand notes each CANCEL at once so
 * it reaches a download already running. Cancels are keyed by URI and compared with each request's
 * timestamp, so one cancel covers every earlier request for that URI. onHandleIntent checks for a
 * cancel, skips existing files, announces the start and lets fetch stream the body into a part
 * file, then renames or deletes that file. createResult stamps every broadcast with the request's
 * identity.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time on its worker thread, as AudioCacheService.download() asks. The
 * body goes into TO_PATH + ".part", which is renamed to TO_PATH once complete, so a file at
 * TO_PATH is always whole. Every result is broadcast with the request's URI, path, cache file
 * name and autoplay extras. CANCEL acts at once in onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.BoarSounds.FileDownloader.action.CANCEL";
    private static final String PART_SUFFIX = ".part";
    /**
     * Example: with 8 KB reads arriving every 10 ms, about fifty reads pass between two PROGRESS
     * broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * The time of the latest CANCEL for each URI. A download requested at or before that time
     * is cancelled, whether it is running or still queued; a later request is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may be busy, so a CANCEL is recorded at once: the
     * running download stops at its next read, and a queued one ends as soon as the worker
     * reaches it. The CANCEL intent is still queued through super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // This write on the main thread is read by the worker's isCancelled, which the
                // ConcurrentHashMap allows. Entries are never removed. A CANCEL without a
                // timestamp uses the current time, which cancels every request made so far for
                // that URI.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts DOWNLOADING, then PROGRESS at most every half second, and ends with exactly one
     * of DOWNLOADED, CANCELLED or ERROR. An HTTP status outside 2xx, or a Content-Type among the
     * unacceptable MIME types, is an ERROR. Without OVERWRITE, a file already at TO_PATH is
     * reported DOWNLOADED without fetching. A cancelled or failed download leaves no part file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a queued CANCEL reaching the worker, leaves nothing to do.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel ever recorded for its URI applies to
        // it.
        final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File to = new File(toPath);
        File part = new File(toPath + PART_SUFFIX);
        if (isCancelled(fromUri, timestamp)) {
            // Any part file left from an earlier attempt is removed before CANCELLED is reported.
            part.delete();
            broadcastManager.sendBroadcast(createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED));
            return;
        }
        if ((!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) && to.exists()) {
            broadcastManager.sendBroadcast(createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED));
            return;
        }
        broadcastManager.sendBroadcast(createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING));
        String error;
        try {
            // fetch returns a refused response as a string and throws on connection or I/O
            // trouble; both end up in error.
            error = fetch(intent, part);
        } catch (IOException exception) {
            error = exception.toString();
        }
        // Cancel is checked again because fetch also returns null when cancelled, which alone
        // would look like success.
        if (isCancelled(fromUri, timestamp)) {
            part.delete();
            broadcastManager.sendBroadcast(createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED));
        } else if ((error == null) && part.renameTo(to)) {
            broadcastManager.sendBroadcast(createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED));
        } else {
            part.delete();
            if (error == null) {
                error = to.getPath();
            }
            Intent result = createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_ERROR);
            // The reason is filled into the audio_cache_download_failed string.
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.audio_cache_download_failed, error));
            broadcastManager.sendBroadcast(result);
        }
    }

    /**
     * Copies the response body into part. Returns null when the body was copied or the download
     * was cancelled meanwhile, otherwise why the response was refused, such as "HTTP 404 Not
     * Found" or "text/html".
     */
    private String fetch(Intent intent, File part) throws IOException {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        // openConnection does not connect yet. getResponseCode sends the request, so the Accept
        // header must be set before it.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Example: 200 and 206 pass, while 304 or 500 return "HTTP 304 …" or "HTTP 500 …"
            // without reading the body.
            if ((code < 200) || (code >= 300)) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            // Parameters are dropped, so "text/html; charset=utf-8" compares as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null)) {
                // Lowercasing with Locale.US makes "Text/HTML" match too, so the list's entries
                // must be lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    return mimeType;
                }
            }
            // An unknown length is sent as a total of 0, which shows a bar with no maximum.
            final long total = Math.max(0, connection.getContentLength());
            long progress = 0;
            // Starting at 0 makes the first chunk read always send a PROGRESS.
            long lastProgressTime = 0;
            InputStream input = connection.getInputStream();
            try {
                // FileOutputStream truncates the part file, so leftovers from an earlier attempt
                // are overwritten.
                OutputStream output = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is tested before each read, so a cancel stops the copy after at most
                    // one more chunk or blocking read. The loop then ends normally and the caller
                    // sees the cancel.
                    while ((!isCancelled(fromUri, timestamp)) && ((count = input.read(buffer)) >= 0)) {
                        output.write(buffer, 0, count);
                        progress += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            Intent result = createResult(intent, AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS);
                            result.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
                            result.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } finally {
                    // Both streams are closed even when a write throws; the IOException then
                    // reaches onHandleIntent as an error.
                    output.close();
                }
            } finally {
                input.close();
            }
            return null;
        } finally {
            // disconnect runs on every path, including the early returns for refused responses.
            connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel at time 1000 stops requests stamped 1000 or earlier, while a request
        // stamped 1001 still runs.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private Intent createResult(Intent request, String action) {
        // Every result repeats the request's URI, path and cache file name so that a receiver can
        // match it to its request.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA,
                request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA));
        // Autoplay is false when the request did not set it.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // The PendingIntent is copied only when present, so results for requests without one carry
        // no such extra.
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }
}
