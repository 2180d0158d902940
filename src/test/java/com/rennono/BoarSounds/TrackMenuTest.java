/*
 * Exercises the per-track context menu of the Audio501882 screen: track info for assets and live
 * streams, setting a sound once the write-settings app op allows it, and downloading, playing,
 * cancelling and deleting through the audio cache. A local HTTP server started before each test
 * serves both a stream status page and a small audio body. choose() selects a menu entry without
 * running the work it schedules, so a test can act while that work is still pending; select() also
 * runs it. Menu entries are addressed by group and row position, and the tests read the resulting
 * dialogs, toasts, started activities, services and files.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A track's context menu: track info, the ringtone entries and the download cache's groups.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private final Host host = new Host();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: /7.html gets a status page as text/html, and any other
        // path gets a short body sent as audio/wav.
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>12,1,40,100,9,128,Boar Radio Hour</body></html>" : "RIFF sound")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/boar.wav";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. With MODE_ERRORED the
        // screen first asks the user; with MODE_ALLOWED it goes straight on.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private Audio501882 launch() {
        return host.launch(null).get();
    }

    /**
     * Chooses a context-menu entry without running what it starts.
     */
    private static void choose(Audio501882 activity, int group, int index) {
        // The item id carries the row position and the group selects the action. Index 0 addresses
        // Grunt and index 1 Squeal in the default list.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void select(Audio501882 activity, int group, int index) {
        choose(activity, group, index);
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so a test can assert that it is absent rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Audio501882 activity = launch();
        // Before the pending load runs, only a progress dialog is shown; once it runs, the info
        // dialog for row 0 replaces it.
        choose(activity, 6, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Grunt", text(dialog, R.id.title_text));
        assertEquals("A low boar grunt", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLoadAndRotationKeepsTheInfo() {
        ActivityController<Audio501882> controller = host.launch(null);
        choose(controller.get(), 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog stops the load: after the pending work runs, no newer
        // dialog has appeared.
        dialog.cancel();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        select(controller.get(), 6, 1);
        Bundle state = new Bundle();
        // The saved bundle carries the open info across a full teardown to a new activity built
        // from the same intent.
        controller.saveInstanceState(state).pause().stop().destroy();
        host.run();
        Audio501882 rotated = Robolectric.buildActivity(Audio501882.class, controller.getIntent()).setup(state).get();
        host.run();
        // The framework shows a managed dialog again after rotation; Robolectric's controller
        // keeps no managed dialogs, so the test shows it as the framework would.
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        // trackInfoView is read by reflection. It holds Squeal's title and keeps the artist field
        // hidden.
        View info = ReflectionHelpers.getField(rotated, "trackInfoView");
        assertEquals("Squeal", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rotationWhileAnAssetsInfoLoadsLoadsItAgain() {
        ActivityController<Audio501882> controller = host.launch(null);
        choose(controller.get(), 6, 0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The rotation happens while row 0's info is still loading, so the new activity has to
        // load it again once its list is ready.
        Audio501882 rotated = Robolectric.buildActivity(Audio501882.class, controller.getIntent()).setup(state).get();
        // The framework shows the loading dialog again at once, before the list has loaded.
        rotated.showDialog(3);
        host.run();
        assertEquals("Grunt", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStation() throws Exception {
        PlaylistScreenTest.savePlaylist(url, AudioItem.Type.LIVE_STREAM);
        Audio501882 activity = launch();
        select(activity, 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog joins lines with the platform's line separator. The title holds the item
        // title, a blank line, then the station title from the status page.
        String lineSep = System.getProperty("line.separator");
        assertEquals("Saved" + lineSep + lineSep + "Boar Radio Hour", text(dialog, R.id.title_text));
        // The status field 1 from the page appears as Online, and listeners appear as the current
        // count with the unique count in brackets.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online" + lineSep + "Listeners: 12 (9 unique)"));
    }

    @Test
    public void anAlarmSoundIsSetOnceWriteSettingsIsAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio501882 activity = launch();

        // Group 3 at row 1 sets Squeal as an alarm. With the app op errored, a dialog appears
        // first, and its positive button opens the system write-settings screen for a result.
        select(activity, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.rennono.BoarSounds", settings.getDataString());

        // The op is allowed before the result arrives, as if the user granted it there. RESULT_OK
        // then lets the kept request go ahead: the file is copied to Alarms and ALARM_ALERT holds
        // a content URI.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.run();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "boar_squeal.wav").exists());
        assertTrue(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT).startsWith("content://"));
    }

    @Test
    public void refusingWriteSettingsDropsTheRequest() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio501882 activity = launch();
        select(activity, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // A cancelled result drops the request, so no service is started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        host.run();
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithAToast() throws Exception {
        // The permission and the app op are both granted here, so each refusal comes from the
        // storage state and then the stream type, and each toast names the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        Audio501882 activity = launch();
        select(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // The second case mounts storage again and uses a fresh screen that loads the saved
        // stream.
        PlaylistScreenTest.savePlaylist(url, AudioItem.Type.LIVE_STREAM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = new Host().launch(null).get();
        select(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aRemoteTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        PlaylistScreenTest.savePlaylist(url, AudioItem.Type.AUDIO);
        Audio501882 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The download finishes within host.run(). The file holds the server's body, and playback
        // starts from the cached copy, not as a stream.
        select(activity, 11, 0);
        assertTrue(cache.isItemCached(url));
        File file = new File(cache.getItemPath(url));
        assertEquals("RIFF sound", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertFalse(player.isStreaming());

        // Deleting removes both the file and the cache's record of it.
        select(activity, 19, 0);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void theCacheIsKeptForTheNextStartAndItsRowsReconciledWithTheirFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlaylistScreenTest.savePlaylist(url, AudioItem.Type.AUDIO);
        // This group downloads without the playing checked above, and leaves the file in place for
        // the next start.
        select(launch(), 12, 0);
        File file = new File(host.service(AudioCacheService.class).getItemPath(url));
        assertTrue(file.exists());

        Host next = new Host();
        // A new Host and screen find the item still cached from the first run.
        next.launch(null);

        assertTrue(next.service(AudioCacheService.class).isItemCached(url));

        // Rows are reconciled each time the screen binds the cache, here once it has loaded.
        assertTrue(file.delete());
        // Stopping and restarting binds the cache again. With the file gone, its row is dropped.
        next.launch(null).stop().start();
        next.run();
        assertFalse(next.service(AudioCacheService.class).isItemCached(url));
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws Exception {
        PlaylistScreenTest.savePlaylist(url, AudioItem.Type.AUDIO);
        Audio501882 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // choose() leaves the download queued without running it, so the next entry cancels it
        // before it starts; the item stays listed with state CANCELLED and is not cached.
        choose(activity, 12, 0);
        select(activity, 13, 0);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void pauseResetAndStopActOnTheCurrentTrack() {
        Audio501882 activity = launch();
        PlaylistScreenTest.row(activity, 0).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        // Group 16 pauses the playing track, 18 moves it back to position 0, and 17 stops it.
        select(activity, 16, 0);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        select(activity, 18, 0);
        assertEquals(0, player.getPosition());
        select(activity, 17, 0);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // No asset or file of that name exists, so playing fails and the title area shows the
        // error with the track's title.
        PlaylistScreenTest.savePlaylist("missing.wav", AudioItem.Type.AUDIO);
        Audio501882 activity = launch();
        PlaylistScreenTest.row(activity, 0).performClick();
        host.run();
        assertEquals("Unable to play Saved", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
