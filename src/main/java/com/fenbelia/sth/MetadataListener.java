package com.fenbelia.sth;

final class MetadataListener implements MetadataTask.MediaListener {
   final Audio488263 activity;

   final AudioItem item;

   MetadataListener( Audio488263 activity, AudioItem item ) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMediaInfo( PlaylistInfo mediaInfo ) {
      activity.showTrackInfo( item, mediaInfo );
   }

   @Override
   public final void onError( String url, int errorCode ) {
      // Only the errors that asking again cannot mend record the url. Other failures are ignored.
      if ( errorCode == MetadataTask.ERROR_NOT_A_PAGE || errorCode == MetadataTask.ERROR_NOT_A_STATUS_LIST ) {
         activity.lastBadHtml = url;
      }
   }
}
