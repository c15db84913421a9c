/*
 * Reads single theme attributes through obtainStyledAttributes, wraps a context in another theme,
 * and derives a dimmed colour from a theme's disabledAlpha. The context returned by themedContext
 * is the one that primaryTextColor and dimmedColor read from.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and references from a context's theme, e.g. to colour the music controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour of a theme attribute such as R.attr.colorPrimary; 0 when unset. */
    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        // The TypedArray is recycled in finally, so it is released even when reading throws.
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id a reference attribute points to, 0 when unset. */
    public static int getAttrResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A context with the given theme laid over c's. */
    public static Context themedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** android:textColorPrimary of the themed context. */
    public static int primaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** color with its alpha scaled by the theme's android:disabledAlpha, for inactive icons. */
    public static int dimmedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha;
        try {
            // 0.5 is used when the theme does not set disabledAlpha.
            disabledAlpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Example: 0xFF336699 with disabledAlpha 0.5 gives round(255 × 0.5) = 128, so the result
        // is 0x80336699. The 0x00FFFFFF mask keeps the RGB bits unchanged.
        int alpha = Math.round(Color.alpha(color) * disabledAlpha);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
