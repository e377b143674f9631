package com.fenbelia.sth;

/**
 * Same dialog steps as AudioItemTrackInfoCallback but with no lookup data. Only title and
 * description are filled in, and the other fields are blanked.
 */
final class AudioItemInfoRunnable implements Runnable
{
    final Audio488008 owner;
    final AudioItem audioItem;
    
    AudioItemInfoRunnable(Audio488008 audio, AudioItem item)
    {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio488008.access$5300(owner);
        
        Audio488008.access$5500(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
        Audio488008.access$5100(owner);
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
