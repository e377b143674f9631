package com.fenbelia.sth;

/**
 * Fills the owner's track-info fields from the lookup, or with empty strings if it returned null.
 * Title and description always come from the item. Dialog 3 is dropped before dialog 2 is shown.
 */
final class AudioItemTrackInfoCallback implements TrackInfoListener
{
    final Audio488266 owner;
    final AudioItem audioItem;
    
    AudioItemTrackInfoCallback(Audio488266 audio, AudioItem item)
    {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
