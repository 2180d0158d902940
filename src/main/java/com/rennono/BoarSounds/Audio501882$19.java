package com.rennono.BoarSounds;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio501882$19
implements Runnable {
    final Audio501882 this$0;

    Audio501882$19(Audio501882 audio501882) {
        this.this$0 = audio501882;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
