package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it belongs to, when that is not the cache in use:
 * item KEY of cache AUDIO_CACHE_FILENAME gets its file (PATH) and the state DOWNLOADED, and the
 * file is saved. It tells AudioCacheService SAVED or ERROR with the extras it was given. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startSavingForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.fenbelia.sth.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileCache = intent.getStringExtra("com.fenbelia.sth.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenbelia.sth.extra.KEY");
        String path = intent.getStringExtra("com.fenbelia.sth.extra.PATH");
        boolean saved = false;
        if (fileCache != null && fileCache.length() > 0 && key != null && key.length() > 0 && path != null) {
            // the registered cache is the one in memory; otherwise its file is read
            AudioCacheMap cache = AudioCacheService.getCache(fileCache);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileCache)))) {
                        cache.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // a cache without a file yet starts with this item
                    }
                }
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fileCache, cache);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent broadcast = new Intent(saved ? "com.fenbelia.sth.AudioCacheUpdater.broadcast.SAVED"
                : "com.fenbelia.sth.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
