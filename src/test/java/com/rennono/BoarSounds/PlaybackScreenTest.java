/*
 * Drives the playback controls of a freshly launched Audio501882 screen through row taps, buttons,
 * the options menu and seek-bar events, then checks both the on-screen times and the player
 * service's state. Every test starts from the screen opened in launch(). The helpers click a view
 * or a list row and then call host.run() before anything is read. advance() moves the main
 * looper's clock so that timed updates, such as the elapsed time and the blinking while paused,
 * get their chance to fire.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Playing tracks from the screen's list and controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private final Host host = new Host();
    private Audio501882 activity;

    @Before
    public void launch() {
        activity = host.launch(null).get();
    }

    private void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        host.run();
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 first, because a RecyclerView that has
        // never been laid out has no view holders and findViewHolderForAdapterPosition would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private void advance(long millis) {
        // Runs the main-looper tasks due within the given time, so advancing 1000 ms moves the
        // elapsed time on by one second.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        // Row 1 of the default list is Squeal. The total 0:02, and 0:01 after one second, show
        // that times are printed as minutes and whole seconds.
        tapRow(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Squeal", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Progress counts milliseconds, so one second of playing gives at least 1000.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // row() does no layout of its own; it relies on tapRow having already laid the list out.
        // The activated row marks the track being played.
        assertTrue(row(1).isActivated());
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        advance(1000);
        tap(R.id.pause);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        int pausedAt = service.getPosition();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Visibility is sampled just before a 500 ms step. While paused the elapsed time blinks,
        // so it must have flipped by the end of that step.
        int visibility = activity.findViewById(R.id.time_current).getVisibility();
        advance(500);
        assertNotEquals(visibility, activity.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resumed where it paused: neither restarted nor run on through the pause.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);
    }

    @Test
    public void nextAndPreviousStepThroughTheList() {
        // Starting from row 0, next moves to row 1 and previous comes back to row 0.
        tapRow(0);
        tap(R.id.next);
        assertEquals("Squeal", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Grunt", text(R.id.track_title));
    }

    @Test
    public void stopReturnsTheControlsToZero() {
        tapRow(0);
        advance(1000);
        // Stop is an options-menu item rather than a button, so it is clicked through the
        // activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.service(AudioService.class).getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged the bar (fromUser is true). The 1500 ms
        // seeks the service exactly and shows 0:01, because the part-second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.service(AudioService.class).getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }
}
