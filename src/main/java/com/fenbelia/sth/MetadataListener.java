package com.fenbelia.sth;

final class MetadataListener implements MetadataTask.MediaListener {
   final Audio488263 activity;

   final AudioItem item;

   MetadataListener( Audio488263 a, AudioItem i ) {
      activity = a;
      item = i;
   }

   @Override
   public final void onMediaInfo( PlaylistInfo mediaInfo ) {
      activity.showTrackInfo( item, mediaInfo );
   }

   @Override
   public final void onError( String result, int errorCode ) {
      // Only error codes -1 and -3 record the result. Other failures are ignored.
      if ( errorCode == -1 || errorCode == -3 ) {
         activity.lastBadHtml = result;
      }
   }
}
