package com.fenbelia.sth;

/**
 * Fills the owner's track-info fields from the lookup, or with empty strings if it returned null.
 * Title and description always come from the item. Dialog 3 is dropped before dialog 2 is shown.
 */
final class AudioItemTrackInfoCallback implements TrackInfoListener
{
    final Audio488008 owner;
    final AudioItem audioItem;
    
    AudioItemTrackInfoCallback(Audio488008 audio, AudioItem item)
    {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio488008.access$5300(owner);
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
        
        Audio488008.access$5100(owner);
        
        owner.showingTrackInfo = true;

        Audio488008.access$5500(owner);
        owner.showDialog(2);
    }
}
