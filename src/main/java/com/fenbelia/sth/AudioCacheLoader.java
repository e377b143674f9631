package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache's .dat file from the app's files folder into a new AudioCacheMap, registers it
 * under its key and tells AudioCacheService: LOADED, FILE_NOT_FOUND or ERROR, each with the
 * FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
        String result;
        if (key == null || key.length() == 0) {
            result = "ERROR";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(key)))) {
                cache.readFrom(in);
                AudioCacheService.registerCache(key, cache);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.fenbelia.sth.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenbelia.sth.extra.FILENAME", key);
        broadcast.putExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
