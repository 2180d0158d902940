/*
 * Fetches and parses a SHOUTcast status page off the main thread. doInBackground builds the status
 * URL from the stream URL, opens an HTTP connection with timeouts and a browser User-Agent, reads
 * the whole body as UTF-8 and hands it to parse. Every failure ends in TrackMetadata.empty(), so
 * the caller never sees an exception: a bad URL, a non-200 reply, an I/O error or a malformed
 * page. The connection is disconnected in finally whether the body was read or not.
 */
package com.rennono.BoarSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from its SHOUTcast server. Executed with the stream's URL,
 * it asks for "/7.html" on the same host and port over http. The page body holds one line of
 * comma-separated values inside HTML: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title, for example
 * "<html><body>12,1,40,100,9,128,Song Title</body></html>". The title is everything after the
 * sixth comma, so it may contain commas itself. Answers TrackMetadata.empty() when the page
 * cannot be had or does not read that way.
 */
public class MetadataFetchTask extends BackgroundTask<String, TrackMetadata> {
    /**
     * Waits this long to connect and then for each read, so a server that never answers still
     * ends in empty().
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    /**
     * Receives the metadata of a stream, or the error that stopped reading it.
     */
    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String uri, int statusCode);
    }

    public MetadataFetchTask(BackgroundTaskCallback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            // A port of -1 means the default http port.
            URL statusUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // SHOUTcast serves the status page only to browsers; any other client is sent the
                // audio stream instead.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 gives empty() without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                return parse(readBody(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before decoding. The loop copies 4096-byte chunks
        // until read returns -1 at end of stream.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character intact even when it
        // straddles two buffer reads.
        return bytes.toString("UTF-8");
    }

    /**
     * Drops the HTML tags and reads the seven values. Fewer than seven, or a count that is not a
     * number, gives empty().
     */
    private static TrackMetadata parse(String page) {
        // Trace: "<html><body>12,1,40,100,9,128,A, B</body></html>" loses its tags and becomes
        // "12,1,40,100,9,128,A, B". The limit of 7 splits at the first six commas only, so
        // values[6] is "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // The title goes in first through the constructor. If a later count fails to parse,
            // the partly filled object is dropped and empty() is returned instead.
            TrackMetadata metadata = new TrackMetadata(values[6].trim());
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
