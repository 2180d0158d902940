/*
 * Looks up single theme attributes from a Context. Each lookup builds a one-entry TypedArray from
 * the context's theme, reads index 0 and recycles the array. Values come from whatever theme the
 * context carries, so a context from getThemedContext reads that theme instead.
 */
package com.rennono.BoarSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads the theme's attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getColor(Context context, int attr) {
        // The array is recycled right after the read because TypedArrays are pooled and must not
        // be touched after recycle.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0, fully transparent black, when the attribute is unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource the attribute points at, or 0 when the theme sets none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * Attribute lookups through the returned wrapper resolve against the given theme layered over
     * the base context.
     */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback is used only when the theme does not set the attribute.
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
