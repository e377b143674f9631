/*
 * Shows the track-info dialog filled only from the item's title and description, with artist,
 * album, year and shoutcast blanked.
 */
package com.fenbelia.sth;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio488263 activity;

   final AudioItem item;

   TrackInfoErrorRunnable( Audio488263 activity, AudioItem item ) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog( Audio488263.DIALOG_TITLE_METADATA );
      activity.clearTrackInfo();
      activity.resetTrackInfoFields();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The views are updated and showingTrackInfo is set before the dialog is shown.
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog( Audio488263.DIALOG_TRACK_INFO );
   }
}
