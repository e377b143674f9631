package com.fenbelia.sth;

/**
 * One record of the download cache: the state of an url, the name of its file in the cache folder,
 * whether that file is saved, and the progress of its download or playback.
 */
public class CacheItem {

    /**
     * The states of an item: download states, and the play states that the screens mirror.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // the file's name inside the cache folder, "" until a download names it
    public String fileName = "";
    // true once the file is saved
    public boolean cached;
    public int progress;

    // the item read for an url that has no record
    static CacheItem empty() {
        return new CacheItem();
    }

    // a copy, so readers on other threads see one consistent record
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
