/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * layout empty.
 */
package com.rennono.BoarSounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
