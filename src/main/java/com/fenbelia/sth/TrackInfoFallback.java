/*
 * Shows the track info dialog from the item's own title and description alone, after closing the
 * retrieval dialog; artist, album, year and shoutcast are blanked, and the owner refreshes its
 * fields before display.
 */
package com.fenbelia.sth;

final class TrackInfoFallback implements Runnable {
	/*** class fields ***/
	final Audio488521 owner;
	final AudioItem item;
	/*** methods ***/
	TrackInfoFallback(final Audio488521 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/*** Runnable interface ***/
    @Override
    public final void run() {
		// dialog 3 retrieves the track info, dialog 2 displays it
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
