package com.fenbelia.sth;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio488263 activity;

   final AudioItem item;

   TrackInfoErrorRunnable( Audio488263 a, AudioItem i ) {
      activity = a;
      item = i;
   }

   @Override
   public final void run() {
      // This gives the same result as a null TrackInfo, but resetTrackInfoFields runs before the
      // fields are set, not after the views are updated.
      activity.removeDialog( 3 );
      activity.clearTrackInfo();
      activity.resetTrackInfoFields();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      // The dialog is shown only after the views have been updated.
      activity.showDialog( 2 );
   }
}
