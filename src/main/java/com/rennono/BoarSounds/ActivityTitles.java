/*
 * Looks up a screen's title by its position in the titles string array, and falls back to the
 * application's label when no title exists at that position.
 */
package com.rennono.BoarSounds;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes, from the parallel activity_000_titles.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * An index of -1, or one past the titles, gets the app's label.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside 0 to length-1 takes the fallback, for example -2, or 5 when there are
        // three titles.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
