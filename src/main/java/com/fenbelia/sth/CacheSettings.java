package com.fenbelia.sth;

import android.os.Environment;

import java.io.File;

/**
 * Where the download cache keeps its files, and when it may use them.
 */
public final class CacheSettings {

    // the cache that every screen selects, beside its own (which it merges into this one)
    static final String SHARED_CACHE_KEY = "audio_cache.dat";

    private CacheSettings() {
    }

    // the cached files live on the external storage, so they are usable only while it is mounted
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // downloads left QUEUED (say by a restart) are started again when a screen syncs its rows
    public static boolean downloadQueued() {
        return true;
    }

    // the folder of the downloaded files, shared by every cache key
    static File getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "audio_cache");
    }
}
