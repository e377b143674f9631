package com.fenbelia.sth;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup, the type through which a screen keeps and cancels the one that runs. Its
 * parameter is a stream URL, a file path or URL, or an AssetFileDescriptor, as the task needs;
 * the result reaches the task's listener on the main thread, and never once the task is
 * cancelled.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The tags of the retriever's data source, which the caller has set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Frees the retriever; its release declares IOException from API 29 on. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
