package com.fenbelia.sth;

import android.widget.Toast;

/** Tells the user that the track info could not be retrieved. */
final class Audio488266$19 implements Runnable {
    final Audio488266 activity;

    Audio488266$19(Audio488266 audio) {
        activity = audio;
    }

    /**
     * This only removes Dialog 3 and shows a Toast. No track-info fields or showingTrackInfo are
     * changed.
     */
    @Override
    public final void run() {
        // Remove the "please wait" Dialog.
        activity.removeDialog(3);

        // Display a Toast explaining what happened.
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
