/*
 * Launches the playlist screen the way a normal start does and checks the list it builds or loads,
 * the saving of that list, the refresh spinner, the shuffle and repeat modes, sharing, the
 * long-press menu and the auto-play extra. row() and savePlaylist() are package-visible so that
 * other screen tests can reuse them. savePlaylist() writes the file a launch reads, which lets a
 * test swap the three built-in tracks for a single chosen one. Several tests launch a second
 * screen through a new Host to show what survives into the next start.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The playlist screen launched as the start runs it: its list, modes, menus and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Host host = new Host();

    /**
     * Static so that other tests can reach a row. It lays the list out at 480 by 800 first, since
     * an unlaid RecyclerView has no view holders to return.
     */
    static View row(Audio501882 activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static Menu menu(Audio501882 activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu first brings checked items and action views in line with the current
        // modes before a test reads them.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static PlaylistAdapter list(Audio501882 activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Saves a one-track playlist as the screen's saved file, as the manager would.
     */
    static void savePlaylist(String path, AudioItem.Type type) throws Exception {
        // Builds a single-track playlist owned by the Audio501882 class, the same owner the
        // screen's manager uses for its own saved list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio501882/playlist_0", null);
        builder.ownerClassName = Audio501882.class.getName();
        // Each array holds one entry per track. The type is stored as text: live_stream for a
        // stream and audio for anything else.
        builder.addTracks(new String[] {path}, new String[] {"Saved"}, new String[] {"From the file"},
                new String[] {type == AudioItem.Type.LIVE_STREAM ? "live_stream" : "audio"});
        // Saved under the file name the screen reads at start, so the next launch loads this one
        // track instead of the default list.
        new Playlist.Storage(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio501882_playlist.json");
    }

    @Test
    public void firstStartExpandsTheListAndSavesIt() {
        Audio501882 activity = host.launch(null).get();

        // With no saved file, the three built-in tracks are used; building them also saves the
        // list, and the refresh spinner stays collapsed.
        assertEquals(3, list(activity).getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio501882_PlaylistManager.getStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio501882_playlist.json").exists());
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aFreshSavedListIsLoadedAndAStaleOrBrokenOneExpandedAgain() throws Exception {
        savePlaylist("boar_grunt.wav", AudioItem.Type.AUDIO);
        Audio501882 activity = host.launch(null).get();
        assertEquals(1, list(activity).getItemCount());
        assertEquals("Saved", list(activity).getItem(0).title);

        File saved = activity.getFileStreamPath("Audio501882_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdating the timestamp by 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms) makes the
        // saved list count as stale, so the next launch builds the three-track list again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(3, list(new Host().launch(null).get()).getItemCount());

        // A file that is not JSON at all is treated like a stale one: the list is rebuilt and the
        // launch does not fail.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, list(new Host().launch(null).get()).getItemCount());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAndLeavingSavesIt() {
        ActivityController<Audio501882> controller = host.launch(null);
        Audio501882 activity = controller.get();
        // The refresh item's expanded action view is the spinner. It shows while the list is being
        // rebuilt and collapses once the pending work has run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio501882_PlaylistManager.getStatus(activity));

        // Deleting the saved file and then pausing and stopping the screen shows that leaving the
        // screen writes the list out again.
        assertTrue(activity.getFileStreamPath("Audio501882_playlist.json").delete());
        controller.pause().stop();
        host.run();
        assertTrue(activity.getFileStreamPath("Audio501882_playlist.json").exists());
    }

    @Test
    public void aRefreshThatEndsAfterLeavingStillReachesThePlayer() {
        ActivityController<Audio501882> controller = host.launch(null);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The refresh is still pending when the screen stops. Once it completes, the player
        // service holds the very same playlist object as the manager.
        controller.pause().stop();
        host.run();
        assertSame(Audio501882_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModesThatTheMenuAndTheNextStartShow() {
        Audio501882 activity = host.launch(null).get();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter sequential = shuffle.getColorFilter();
        shuffle.performClick();
        // Each switch is confirmed with a toast, and the shuffle button's colour filter changes
        // away from its sequential tint.
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // Repeat steps through its modes one click at a time. The first click gives repeat-one
        // with its own icon, and two more clicks turn repeat off.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Picking repeat-all from the menu is then reflected in both menu groups, and shuffle
        // stays on from the button press.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // A second launch through a fresh Host restores both modes in its menu and passes the
        // repeat mode on to the player service.
        Audio501882 next = new Host().launch(null).get();
        assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheScreensTitle() {
        Audio501882 activity = host.launch(null).get();
        // With nothing playing, the shared text is built from the screen's title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Boar Sounds", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is Snort. Once it plays, the share text names that track, sent with ACTION_SEND.
        row(activity, 2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Snort", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseShareSendsTheTrack() {
        Audio501882 activity = host.launch(null).get();
        row(activity, 1).performLongClick();
        host.run();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The long-press menu holds five entries; the last one, at index 4, shares the pressed
        // row's track, here Squeal.
        assertEquals(5, menu.getAdapter().getCount());
        menu.clickOnItem(4);
        host.run();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Squeal", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack carries a row index. Index 2 selects Snort, which is already playing when
        // the launch returns, without any tap.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        host.launch(extras);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Snort", service.getCurrentItem().title);
    }
}
