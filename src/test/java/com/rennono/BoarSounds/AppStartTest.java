/*
 * Launches the app through Host and checks the first screen: three playlist entries, no track
 * chosen, the toolbar title, a zero total time and the control bar's colour. The printlns only
 * echo the screen into the test output; the assertions carry the checks.
 */
package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: launches the screen and shows what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTheShippedTracks() {
        Host host = new Host();
        // launch(null) adds no extras and returns only after the services and background tasks it
        // set off have come to rest.
        Audio501882 activity = host.launch(null).get();

        // The adapter is taken from the RecyclerView itself, so the checks cover what the list
        // actually shows.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Prints the screen title, then each entry as title and description.
        System.out.println(activity.getTitle());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
        }
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        System.out.println(title);

        assertEquals(3, adapter.getItemCount());
        // Entries keep their order, so Squeal is the second.
        assertEquals("Squeal", adapter.getItem(1).title);
        assertEquals(activity.getString(R.string.no_track), title);
        assertEquals("Boar Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // The controls take the toolbar's colour once they exist.
        int primary = activity.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
