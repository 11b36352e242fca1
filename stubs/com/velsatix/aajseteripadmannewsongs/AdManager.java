package com.velsatix.aajseteripadmannewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which cannot be had here: no ads are requested or shown, so
 * the banner layout the screen hands in stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    public static void setUp(final Activity activity, final LinearLayout layout) {
    }

    /** Would request a new ad; the stand-in has none. */
    public static void refresh() {
    }
}
