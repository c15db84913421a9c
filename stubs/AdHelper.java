/*
 * Stand-in for the ad service, which is not part of this project: it loads nothing and shows
 * nothing. The screens call it where the real service would fill their ad container.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
