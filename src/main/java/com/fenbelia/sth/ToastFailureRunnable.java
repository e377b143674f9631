package com.fenbelia.sth;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable
{
    final Audio488266 owner;
    
    ToastFailureRunnable(Audio488266 audio)
    {
        this.owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
