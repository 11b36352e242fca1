/*
 * Looks up the title of one of the app's screens from string resources, falling back to the app's
 * own label for index -1.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.content.res.Resources;

/** Titles of the app's screens. */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * @param index The screen's index in activity_000_classes, or -1 for none.
     * @return the screen's title (the string "&lt;entry&gt;_activity_title"), or the app's label
     *         for -1.
     */
    public static String getTitle(final Context context, final int index) {
        if (index == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        final Resources res = context.getResources();
        // Entry e names the string resource e_activity_title; an index outside the array throws,
        // and a missing resource, for which getIdentifier gives 0, makes getString throw.
        final String entry = res.getStringArray(R.array.activity_000_classes)[index];
        return res.getString(
                res.getIdentifier(entry + "_activity_title", "string", context.getPackageName()));
    }
}
