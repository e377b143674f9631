package com.fenbelia.sth;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
   final Audio488263 activity;

   NoTrackInfoRunnable( Audio488263 a ) {
      activity = a;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the failure toast is shown.
      activity.removeDialog( 3 );
      Toast.makeText( activity,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG ).show();
   }
}
