/*
 * Reads the player type from the app's default shared preferences.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the app's default preferences. */
public final class PodcastPreferences {
    /** Key of the player type, stored as the PlayerType name. */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** @return the stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(final Context context) {
        // The stored string must be the name of a PlayerType constant; valueOf throws
        // IllegalArgumentException for any other string.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
