/*
 * Runs AudioService through its start intents with a three-track playlist and a simulated clock,
 * checking the outcome through recorded local broadcasts, the playlist and the service getters.
 * ShadowMediaPlayer reports every source as one second long and records each player it creates, so
 * a test can count players and fire their listeners. Time passes only through idle(), which
 * advances the paused main looper, so track completion, repeat handling and positions are
 * deterministic.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService with its intents over an asset playlist and checks what the screen sees
 * through the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {
    /**
     * Prefixes of the service's intent actions, broadcast actions and extra keys; the helpers
     * append the suffix.
     */
    private static final String ACTION = "com.example.BoarSounds.audio.action.";
    private static final String BROADCAST = "com.example.BoarSounds.broadcast.";
    private static final String EXTRA = "com.example.BoarSounds.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source is 1000 ms long with no preparation delay, so idling 1100 ms always runs a
        // track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each MediaPlayer's shadow, so tests can count players and fire a player's error
        // listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = new Playlist();
        playlist.id = "boars";
        for (String name : new String[]{"boar_grunt.wav", "boar_snort.wav", "boar_squeal.wav"}) {
            // substring(5, length - 4) strips "boar_" and ".wav", so boar_snort.wav gets snort,
            // the text getNowPlayingText and error messages show.
            playlist.items.add(new AudioItem(name, name.substring(5, name.length() - 4), "", AudioItem.Type.AUDIO));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * Every command carries a track index, with PAUSE passing -1; idle(0) runs only what is
     * already due, including broadcast delivery, without moving the clock.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The STATE extra of the latest STATE_CHANGED, or null if none arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(EXTRA + "STATE");
            }
        }
        return state;
    }

    private int count(String name) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The message of the first ERROR broadcast, or null.
     */
    private String errorMessage() {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                return intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void playsAssetTrack() {
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertEquals("snort", service.getNowPlayingText());
        // 400 ms of simulated playback moves the position at least that far.
        idle(400);
        assertTrue(service.getPosition() >= 400);
    }

    @Test
    public void pauseThenPlayResumes() {
        send("PLAY", 0);
        idle(300);
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        // While paused the position must not move, even as 500 ms pass.
        int position = service.getPosition();
        idle(500);
        assertEquals(position, service.getPosition());
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        // Resuming reuses the one player instead of creating another.
        assertEquals(1, players.size());
        assertTrue(service.getPosition() >= 300);
    }

    @Test
    public void trackEndMovesToNext() {
        send("PLAY", 0);
        // 1100 ms passes the end of the 1000 ms track, so completion moves to index 1.
        idle(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        // One TRACK_CHANGED for the start and one for the move.
        assertEquals(2, count("TRACK_CHANGED"));
    }

    @Test
    public void repeatOffStopsAfterLastTrack() {
        send("PLAY", 2);
        // Index 2 is the last track, and with repeat off its completion stops playback.
        idle(1100);
        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void repeatOneTrackReplays() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        idle(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        // Replaying the same track creates a second player.
        assertEquals(2, players.size());
    }

    @Test
    public void repeatAllTracksWraps() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        idle(1100);
        // From the last track, ALL_TRACKS wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void unplayablePathBroadcastsError() {
        String path = "/missing/boar.wav";
        // Setting this path as a data source throws, so PLAY on it fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("missing"));
        playlist.items.add(new AudioItem(path, "lost boar", "", AudioItem.Type.AUDIO));
        // Index 3 is the track just appended.
        send("PLAY", 3);
        assertEquals("Stopped", lastState());
        assertTrue(errorMessage().contains("lost boar"));
    }

    @Test
    public void playerErrorBroadcastsError() {
        send("PLAY", 0);
        // Fires the first player's error listener with what 1 and extra 0, as if playback had
        // failed; idle(0) then delivers the broadcasts.
        players.get(0).invokeErrorListener(1, 0);
        idle(0);
        assertEquals("Stopped", lastState());
        assertTrue(errorMessage().contains("grunt"));
    }
}
