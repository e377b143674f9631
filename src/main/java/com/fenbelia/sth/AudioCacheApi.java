package com.fenbelia.sth;

import android.app.PendingIntent;

/**
 * What a client can ask of the download cache: AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item of the cache changes its state.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState event);
    }

    void selectKey(String key);

    void mergeAndDelete(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    CacheItem getItem(String key);

    boolean deleteItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    boolean download(String url);

    boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    void setItemStatus(String key, CacheItem.CacheState event);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState state);

    void setItemComplete(String key, boolean downloaded);
}
