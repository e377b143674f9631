package com.fenbelia.sth;

/**
 * Passes one item's media info to its owner. The errors that asking again cannot mend store the
 * url on the owner; other statuses ignore it.
 */
final class AudioItemMediaListener implements MetadataTask.MediaListener
{
    final Audio488266 owner;
    final AudioItem audioItem;
    
    AudioItemMediaListener(Audio488266 owner, AudioItem item)
    {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onMediaInfo(PlaylistInfo mediaInfo)
    {
        owner.showTrackInfo(audioItem, mediaInfo);
    }

    @Override
    public final void onError(String url, int status)
    {
        if (status == MetadataTask.ERROR_NOT_A_STATUS_LIST || status == MetadataTask.ERROR_NOT_A_PAGE)
        {
            owner.lastBadHtml = url;
        }
    }
}
