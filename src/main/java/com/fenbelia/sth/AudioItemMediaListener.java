package com.fenbelia.sth;

/**
 * Passes one item's media info to its owner. Statuses -3 and -1 store the given HTML on the owner;
 * other statuses ignore it.
 */
final class AudioItemMediaListener implements MetadataTask.MediaListener
{
    final Audio488266 owner;
    final AudioItem audioItem;
    
    AudioItemMediaListener(Audio488266 audio, AudioItem item)
    {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMediaInfo(PlaylistInfo mediaInfo)
    {
        owner.showTrackInfo(audioItem, mediaInfo);
    }

    @Override
    public final void onError(String badHtml, int status)
    {
        if (status == -3 || status == -1)
        {
            owner.lastBadHtml = badHtml;
        }
    }
}
