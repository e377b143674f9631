package com.fenbelia.sth;

final class TrackInfoReady implements TrackInfoListener {
	/*** class fields ***/
	final Audio488521 owner;
	final AudioItem item;
	/*** methods ***/
	TrackInfoReady(final Audio488521 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/*** TrackInfoListener interface ***/
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3 retrieves the track info, dialog 2 displays it
		owner.removeDialog(3);
		// Clearing first stops fields from the previous track from showing. A null trackInfo leaves
		// artist, album and year empty instead of null.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		// Set before the dialog is prepared, so the preparation sees it.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
