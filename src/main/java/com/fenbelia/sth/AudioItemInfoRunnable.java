/*
 * Shows the track-info dialog for an item using only the item's own title and description. The
 * artist, album, year and shoutcast fields are set empty, and the progress dialog is removed
 * first.
 */
package com.fenbelia.sth;

final class AudioItemInfoRunnable implements Runnable
{
    final Audio488266 owner;
    final AudioItem audioItem;
    
    AudioItemInfoRunnable(Audio488266 owner, AudioItem item)
    {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio488266.DIALOG_PROGRESS);
        owner.clearTrackInfo();
        
        // The fields are reset before new values are assigned. updateTrackInfoViews then reads
        // them before the dialog opens.
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        owner.showDialog(Audio488266.DIALOG_TRACK_INFO);
    }
}
