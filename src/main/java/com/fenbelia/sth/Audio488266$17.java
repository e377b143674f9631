package com.fenbelia.sth;

/** Receives the track info retrieved for an item and shows it. */
final class Audio488266$17 implements TrackInfoListener {
    final Audio488266 activity;
    final AudioItem item;

    Audio488266$17(Audio488266 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove the "please wait" Dialog.
        activity.removeDialog(3);
        Audio488266.access$5300(activity);
        activity.trackInfoTitle = item.title;

        // If there was no track info, fill in some empty strings and display this info anyway.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This is always empty on this path.
        activity.trackInfoShoutcast = "";
        // Use the description from the current item.
        activity.trackInfoDescription = item.description;
        Audio488266.access$5100(activity);
        // Every track-info field, including showingTrackInfo, is set before showDialog(2) is
        // called.
        activity.showingTrackInfo = true;
        Audio488266.access$5500(activity);
        activity.showDialog(2);
    }
}
