package com.fenbelia.sth;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
   final Audio488263 activity;

   NoTrackInfoRunnable( Audio488263 activity ) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // The progress dialog is dismissed before the failure toast is shown.
      activity.removeDialog( Audio488263.DIALOG_TITLE_METADATA );
      Toast.makeText( activity,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG ).show();
   }
}
