package com.rennono.BoarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The playlist screen launched as the start runs it: its list, modes, menus and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Host host = new Host();

    private static View row(Audio501882 activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static Menu menu(Audio501882 activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void firstStartExpandsTheListAndSavesIt() {
        Audio501882 activity = host.launch(null).get();

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio501882_PlaylistManager.getStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio501882_playlist.json").exists());
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseShareSendsTheTrack() {
        Audio501882 activity = host.launch(null).get();
        row(activity, 1).performLongClick();
        host.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(4);
        host.run();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Squeal", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
