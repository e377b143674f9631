package com.fenbelia.sth;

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
}
