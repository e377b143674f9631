package com.fenbelia.sth;

/**
 * Fills the owner's track-info fields from the lookup, or with empty strings if it returned null.
 * Title and description always come from the item. The progress dialog is dropped before the info dialog is shown.
 */
final class AudioItemTrackInfoCallback implements TrackInfoListener
{
    final Audio488266 owner;
    final AudioItem audioItem;
    
    AudioItemTrackInfoCallback(Audio488266 owner, AudioItem item)
    {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio488266.DIALOG_PROGRESS);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum  = trackInfo.album;
            owner.trackInfoYear   = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;

        owner.resetTrackInfoFields();
        owner.showDialog(Audio488266.DIALOG_TRACK_INFO);
    }
}
