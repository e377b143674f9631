package com.fenbelia.sth;

import android.widget.Toast;

final class TrackInfoFailed implements Runnable {
	/*** class fields ***/
	final Audio488521 owner;
	/*** methods ***/
	TrackInfoFailed(final Audio488521 owner) {
		this.owner = owner;
	}
	/*** runnable interface ***/
    @Override
    public final void run() {
    	// dialog 3 retrieves the track info
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
    }
}
