package com.fenbelia.sth;

/** Shows the track info Dialog with only the item's own info. */
final class Audio488266$18 implements Runnable {
    final Audio488266 activity;
    final AudioItem item;

    Audio488266$18(Audio488266 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove the "please wait" Dialog.
        activity.removeDialog(3);
        Audio488266.access$5300(activity);
        Audio488266.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio488266.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
