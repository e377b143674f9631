package com.fenbelia.sth;

/**
 * How the screens play their tracks; PodcastPreferences names the one in use.
 */
public enum PlayerType
{
    /** Tracks are streamed from their location by AudioService. */
    STREAM
}
