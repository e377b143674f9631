package com.fenbelia.sth;

/**
 * Passes one item's media info to its owner. Statuses -3 and -1 store the given HTML on the owner;
 * other statuses ignore it.
 */
final class AudioItemMediaListener implements MediaSource.Listener
{
    final Audio488008 owner;
    final AudioItem audioItem;
    
    AudioItemMediaListener(Audio488008 audio, AudioItem item)
    {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo)
    {
        Audio488008.access$3300(owner, audioItem, mediaInfo);
    }

    @Override
    public final void onStatus(String badHtml, int status)
    {
        if (status == -3 || status == -1)
        {
            owner.lastBadHtml = badHtml;
        }
    }
}
