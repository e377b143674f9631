package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache registered under a key to the .dat file of that name in the app's files folder
 * and tells AudioCacheService SAVED or ERROR, with the FILENAME extra. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startSavingForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(key);
        boolean saved = false;
        if (cache != null) {
            try {
                save(this, key, cache);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent broadcast = new Intent(saved ? "com.fenbelia.sth.AudioCacheSaver.broadcast.SAVED"
                : "com.fenbelia.sth.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenbelia.sth.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // write the cache to a new file first, so a failed write leaves the old file whole
    static void save(Context context, String key, AudioCacheMap cache) throws IOException {
        String partName = key + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            cache.writeTo(out);
        }
        File part = context.getFileStreamPath(partName);
        if (!part.renameTo(context.getFileStreamPath(key))) {
            part.delete();
            throw new IOException("Unable to replace " + key);
        }
    }

    // the quiet notification that the cache's writers show while they run in the foreground
    static void startSavingForeground(android.app.Service service) {
        service.startForeground(NotificationIds.nextId(),
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }
}
