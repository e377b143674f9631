package com.fenbelia.sth;

/** Receives the media info retrieved for an item. */
final class Audio488266$16 implements MediaInfoRetriever.MediaListener {
    final Audio488266 activity;
    final AudioItem item;

    Audio488266$16(Audio488266 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        // Update the info of the item we just queried.
        Audio488266.access$3300(activity, item, mediaInfo);
    }

    @Override
    public final void onError(String path, int result) {
        // Remember the path for results -3 and -1.
        if (result == -3 || result == -1) {
            // Only results -3 and -1 record the path in lastBadHtml. Other error results are
            // ignored.
            activity.lastBadHtml = path;
        }
    }
}
