/*
 * Exercises the download cache end to end under Robolectric: AudioCacheService, its FileDownloader
 * worker, the cache map with its size limit, and saving, loading and merging of cache files. A
 * loopback HTTP server serves good, HTML, missing and slow audio, and a local broadcast receiver
 * records every downloader broadcast into received, which actions() reads back without the
 * progress ones. AsyncTask work is parked on tasks and the main looper runs only through idle(),
 * so each test picks when deferred deletes, saves and broadcast delivery happen.
 */
package com.rennono.BoarSounds;

import static com.rennono.BoarSounds.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    /**
     * Twenty thousand bytes, all set to 7 in setUp, served as /boar.mp3 and compared byte for byte
     * with the downloaded file.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Every intent the receiver got, in arrival order; tests clear it before a step whose
     * broadcasts they check.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds AsyncTask work without running it until runAll(), so a test can check state before and
     * after a background delete or save.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Application app;
    private HttpServer server;
    /**
     * Scheme, loopback host and the port the server was given; request paths are appended to it.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Services of earlier tests stay registered on the process-wide instance: start afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Hands NetworkUtils the test application through its static field before any service code
        // runs.
        NetworkUtils.context = app;
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Routes every AsyncTask to tasks instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The registry is static and outlives a test, so both cache file names start each test
        // with no map registered.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio501882_cache.dat", null);
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, bound to loopback only; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/boar.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        // text/html is on the unacceptable list that request() sends, so this 200 reply must still
        // end in an error.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        // A 404 with a short body, for the HTTP error path.
        server.createContext("/gone.mp3", exchange -> respond(exchange, 404, "text/plain", "no".getBytes()));
        // Declares 1 MiB but writes 1 KiB every 25 ms, at most 200 KiB over about five seconds,
        // which leaves time for a cancel to arrive mid-download.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1 << 20);
            // When the client hangs up on cancel, the write fails or the sleep is interrupted, and
            // either one just ends the handler.
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException stopped) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One filter for the already-in-cache action and all five downloader actions, so received
        // sees the full sequence.
        IntentFilter filter = new IntentFilter(BROADCAST_ALREADY_IN_CACHE);
        for (String action : new String[] {DOWNLOADER_BROADCAST_DOWNLOADING, DOWNLOADER_BROADCAST_PROGRESS,
                DOWNLOADER_BROADCAST_DOWNLOADED, DOWNLOADER_BROADCAST_CANCELLED, DOWNLOADER_BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A filter with no category rejects intents that carry one, so this lets broadcasts sent
        // with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Drops the broadcast manager with its receivers so the next test's receiver is the only
        // one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Stops at once, without waiting for a slow handler that is still writing.
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length as Content-Length and closes the stream, which
     * completes the exchange.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs everything due on the paused main looper, including LocalBroadcastManager's delivery to
     * received.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Progress broadcasts are skipped because how many arrive depends on how the body is
            // chunked, which would break exact sequence checks.
            if (!DOWNLOADER_BROADCAST_PROGRESS.equals(intent.getAction())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** Runs an IntentService's work for intent on this thread, then the main looper. */
    private void handle(Intent intent) throws Exception {
        // asSubclass throws ClassCastException unless the component's class is an IntentService.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // A fresh instance on every call, built with the intent and created as the system would.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is called through reflection, on this thread, instead
        // of on the worker looper.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Delivers what the work posted to the main looper, such as broadcasts.
        idle();
    }

    /**
     * A request in the form FileDownloader reads: source, target path, Accept header, timestamp
     * and the MIME types to refuse.
     */
    private Intent request(String uri, File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, to.getPath())
                .putExtra(EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsIntoCacheThenReusesAndDeletesIt() throws Exception {
        // The service is created directly; the started service that download() hands the transfer
        // to is then run through handle().
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/boar.mp3";
        // The service fires this once the file is cached; FLAG_IMMUTABLE is required for
        // PendingIntents on recent targets.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri, false, true, play));
        handle(shadowOf(app).getNextStartedService());

        // Exactly DOWNLOADING then DOWNLOADED, leaving progress aside.
        assertEquals(Arrays.asList(DOWNLOADER_BROADCAST_DOWNLOADING, DOWNLOADER_BROADCAST_DOWNLOADED), actions());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isItemCached(uri));
        File file = new File(service.getItemPath(uri));
        // The local file is named after the URI's last path segment, inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "boar.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The fired PendingIntent shows up as a started AudioService with action PLAY.
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());

        received.clear();
        // A cached URI downloads nothing: it gives only the already-in-cache broadcast, starts no
        // service since the PendingIntent is null, and the service leaves the foreground.
        assertTrue(service.download(uri, false, false, null));
        idle();
        assertEquals(Arrays.asList(BROADCAST_ALREADY_IN_CACHE), actions());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // deleteItem only schedules the removal; the file is gone only after tasks and the main
        // looper have run.
        assertTrue(service.deleteItem(uri));
        tasks.runAll();
        idle();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void htmlOrHttpErrorEndsInError() throws Exception {
        // Both cases share one target, and each must leave neither the file nor its .part sibling
        // behind.
        File to = new File(app.getCacheDir(), "track.mp3");
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            received.clear();
            handle(request(base + path, to));
            assertEquals(path, Arrays.asList(DOWNLOADER_BROADCAST_DOWNLOADING, DOWNLOADER_BROADCAST_ERROR), actions());
            // The second broadcast, the ERROR one, carries a message.
            assertTrue(received.get(1).hasExtra(EXTRA_ERROR_MESSAGE));
            assertFalse(to.exists());
            assertFalse(new File(to.getPath() + ".part").exists());
        }
    }

    @Test
    public void cacheIsSavedLoadedAndOldFileMergedOnce() throws Exception {
        String oldKey = "http://a/old.mp3";
        String newKey = "http://a/new.mp3";
        // A map of capacity 10 holding one downloaded item at position 42, written under the
        // second file name so it can be merged.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setLocalName(oldKey, "old.mp3");
        old.setCached(oldKey, true);
        old.setIntAndStatus(oldKey, 42, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio501882_cache.dat", old);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes audio_cache.dat the current cache; setItemStatus then starts a service that
        // handle() runs.
        service.setCurrentKey("audio_cache.dat", false);
        service.setItemStatus(newKey, CacheItem.CacheState.QUEUED);
        handle(shadowOf(app).getNextStartedService());
        // Loads the other file with merge-and-delete, so its items join the current map.
        handle(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "Audio501882_cache.dat")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));
        tasks.runAll();
        idle();
        // After the merge the file is gone and marked as not found, which is how it gets merged
        // only once.
        assertFalse(app.getFileStreamPath("Audio501882_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio501882_cache.dat"));

        // The save runs in the started service; the registry entry is then cleared so the reload
        // must read the saved file.
        service.startSave("audio_cache.dat");
        handle(shadowOf(app).getNextStartedService());
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        handle(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "audio_cache.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        CacheItem item = loaded.getItem(oldKey);
        assertTrue(item.downloaded);
        assertEquals("old.mp3", item.fileName);
        assertEquals(42, item.position);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The new key comes back with only its QUEUED state.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState(newKey));
    }

    @Test
    public void holdingMoreThanSizeDeletesTheOldest() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener that records each deleted key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, okay) -> deleted.add(key + " " + okay));
        // Files are written into the map's own directory so the eviction has real files to remove.
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (int i = 1; i <= 3; i++) {
            String key = "http://a/" + i + ".mp3";
            Files.write(new File(dir, i + ".mp3").toPath(), AUDIO);
            map.setLocalName(key, i + ".mp3");
            map.setCached(key, true);
        }
        // Caching the third entry pushes out the oldest; its delete runs on tasks.
        tasks.runAll();
        idle();
        // Only the first key is evicted, and the delete reports success.
        assertEquals(Arrays.asList("http://a/1.mp3 true"), deleted);
        assertFalse(new File(dir, "1.mp3").exists());
        assertFalse(map.contains("http://a/1.mp3"));
        assertTrue(map.isCached("http://a/3.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File to = new File(app.getCacheDir(), "slow.mp3");
        String uri = base + "/slow.mp3";
        // onStartCommand is called directly, and the download proceeds off this thread while the
        // test goes on.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request(uri, to), 0, 1);
        // Waits until bytes are flowing before cancelling.
        awaitBroadcast(DOWNLOADER_BROADCAST_PROGRESS);
        // The cancel names the same URI; start IDs 1 and 2 mirror two separate starts.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()), 0, 2);
        awaitBroadcast(DOWNLOADER_BROADCAST_CANCELLED);
        assertEquals(Arrays.asList(DOWNLOADER_BROADCAST_DOWNLOADING, DOWNLOADER_BROADCAST_CANCELLED), actions());
        // A cancelled download leaves neither the target nor its partial file.
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    /** Waits up to 10 s for the worker's broadcast. */
    private void awaitBroadcast(String action) throws InterruptedException {
        // 500 polls 20 ms apart, each idling the main looper first so that pending broadcasts
        // reach received.
        for (int i = 0; i < 500; i++) {
            idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action);
    }
}
