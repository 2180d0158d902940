/*
 * Closes the metadata dialog and tells the user, with a long toast, that track info could not be
 * fetched.
 */
package com.rennono.BoarSounds;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio501882_ShowTrackInfoError
implements Runnable {
    final Audio501882 activity;

    Audio501882_ShowTrackInfoError(Audio501882 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(Audio501882.DIALOG_METADATA);
        // The screen itself is the toast's context, so the message uses the screen's resources.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
