package com.fenbelia.sth;

/** Receives the result of an AssetTrackInfoTask or StreamInfoTask, on the main thread. */
interface TrackInfoListener {
    /** @param trackInfo the track's tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
