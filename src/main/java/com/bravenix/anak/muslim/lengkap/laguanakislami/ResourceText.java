/*
 * Resolves either the app label or another string resource, so a caller can pass the result of
 * getAppLabelId straight to getLabel.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;

/** The app's label, the last-resort text of a share ("Listening to %s"). */
public final class ResourceText {
    private ResourceText() {
    }

    /** The string id of the app label; 0 when the label is not a resource. */
    public static int getAppLabelId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The text of id; the app label when id is 0 or -1. */
    public static String getLabel(Context c, int id) {
        // getAppLabelId returns 0 when the label is literal text rather than a resource, and
        // loadLabel then reads that text through the PackageManager.
        if (id == 0 || id == -1) {
            return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
        }
        return c.getString(id);
    }
}
