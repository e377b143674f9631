/*
 * Fills the activity's track-info fields when a TrackInfo result arrives and shows the track-info
 * dialog. The title and description always come from the item, and the artist, album and year come
 * from the result, or are blanked when it is null.
 */
package com.fenbelia.sth;

final class TrackInfoSearchListener implements TrackInfoListener {
   final Audio488263 activity;

   final AudioItem item;

   TrackInfoSearchListener( Audio488263 activity, AudioItem item ) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( TrackInfo trackInfo ) {
      // The progress dialog is removed before the fields are filled and the info dialog is shown.
      activity.removeDialog( Audio488263.DIALOG_TITLE_METADATA );
      activity.clearTrackInfo();
      activity.trackInfoTitle = item.title;
      if ( trackInfo != null ) {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      // Here resetTrackInfoFields runs after the views are updated, the reverse of the order in
      // TrackInfoErrorRunnable.
      activity.resetTrackInfoFields();
      activity.showDialog( Audio488263.DIALOG_TRACK_INFO );
   }
}
