package com.fenbelia.sth;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings that the screens read from the default shared preferences.
 */
public final class PodcastPreferences
{
    /** The player type, stored by name; STREAM when none is stored. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
