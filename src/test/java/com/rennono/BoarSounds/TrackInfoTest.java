/*
 * Runs the two background tasks that fill the track-info dialog and checks what they pass to their
 * callback. One task reads a stream server's status page, the other reads a local file's embedded
 * title. run() starts a task, waits for its background step and then idles the main looper, so the
 * callback has stored its result in the shared field before the test reads it. Both failure cases
 * return the shared TrackMetadata.empty() instance, which the tests check by identity.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * The tasks behind the track-info dialog: a stream's status page and a file's embedded title.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TrackMetadata result;
    /**
     * Keeps whatever the callback receives; it stays null if the callback never runs.
     */
    private final BackgroundTaskCallback<TrackMetadata> callback = metadata -> result = metadata;

    /**
     * Waits for the background work, then lets the main looper deliver onPostExecute.
     */
    private TrackMetadata run(BackgroundTask<String, TrackMetadata> task, String param) throws Exception {
        task.execute(param);
        // Waits up to 20 seconds for the background step. The result is only delivered to the
        // callback once the main looper is idled.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void streamStatusPageIsRead() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is comma-separated. The test reads the fields in order as current
            // listeners, status, peak, maximum, unique listeners and bitrate, and takes everything
            // after the sixth comma as the title, so a title with its own comma stays whole.
            byte[] body = "<html><body>12,1,40,100,9,128,Boar, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The task is handed the stream URL ending in /stream, yet the server answers only
            // /7.html, so the task must request the status page on the stream's own host and port.
            TrackMetadata metadata = run(new MetadataFetchTask(callback),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            assertEquals("Boar, Live", metadata.getTitle());
            assertEquals(12, metadata.currentListeners);
            assertEquals(1, metadata.status);
            assertEquals(40, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(9, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamWithoutServerGivesEmpty() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // task's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A failed fetch yields the shared empty instance, hence assertSame rather than
        // assertEquals.
        assertSame(TrackMetadata.empty(), run(new MetadataFetchTask(callback), "http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void fileTitleIsRead() throws Exception {
        // Registers a title for this path with the shadow retriever, which then stands in for the
        // file's tags.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/grunt.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Grunt");
        TrackMetadata metadata = run(new FileMetadataTask(callback), "/sdcard/grunt.mp3");
        assertNotSame(TrackMetadata.empty(), metadata);
        assertEquals("Grunt", metadata.getTitle());
    }

    @Test
    public void fileWithoutTitleGivesEmpty() throws Exception {
        // No metadata was registered for this path, so the shared empty result comes back.
        assertSame(TrackMetadata.empty(), run(new FileMetadataTask(callback), "/sdcard/untitled.mp3"));
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/grunt.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Grunt");
        FileMetadataTask task = new FileMetadataTask(callback);
        task.execute("/sdcard/grunt.mp3");
        // Cancelled straight after execute. If the cancel takes effect first, get() throws
        // CancellationException, and even after the main looper is idled the callback must not
        // have set result.
        task.cancel(true);
        try {
            task.get(20, TimeUnit.SECONDS);
        } catch (CancellationException expected) {
            // Cancelled before the work finished.
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result);
    }
}
