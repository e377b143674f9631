/*
 * Removes the owner's progress dialog, then shows a long toast saying that track info could not be
 * fetched.
 */
package com.fenbelia.sth;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable
{
    final Audio488266 owner;
    
    ToastFailureRunnable(Audio488266 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio488266.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
