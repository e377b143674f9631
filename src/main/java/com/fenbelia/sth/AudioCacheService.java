/*
 * Runs an Android service that keeps one in-memory audio cache map selected by a key, downloads
 * audio into that map's directory, and starts separate services to load, save and update cache
 * files, reacting to their local broadcasts. Clients call the AudioCacheApi methods through the
 * binder or send actions to onStartCommand. A started download raises activeDownloads and puts the
 * service in the foreground; results that match the current key or a pending URL lower the count,
 * and at zero the service saves changed state and leaves the foreground. Saving and loading are
 * serialised through savingFilename, loadingFilename and pendingKey, so a load asked for during a
 * save waits until the saver reports back. Status changes stamp lastChangeTime, which is compared
 * with lastSaveTime to decide whether a save is needed; receivers are registered in onCreate and
 * removed in onDestroy, which then starts a last save if anything changed.
 */
package com.fenbelia.sth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService class manages caching and downloading of audio files.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    // current key
    private String currentKey = "";

    // default cache size
    static int getDefaultCacheSize() {
        // A map built with this size is used wherever a fresh cache is needed: at field setup, in
        // onCreate when the map is missing, and in switchCache for a key with no registered map.
        return 1024;
    }

    /**
     * Fetched in onCreate; used to refresh the download notification with progress under the same
     * id that the foreground notification uses, so both show as one notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getDownloadNotification and reused, so every download notification shares
     * the same channel, title and flags; each use only changes the text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered with localBroadcastManager once in onCreate, behind
     * a null check, and is unregistered and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Key of a load asked for while a save was in flight, or empty when none waits; the saver
     * receiver starts it and clears it on SAVED, CANCELLED or ERROR for the saving key.
     */
    private String pendingKey = "";
    /**
     * This is set only when the saver confirms SAVED for the save in flight, to saveStartTime.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started.
     */
    private long saveStartTime;
    /**
     * Stamped with System.currentTimeMillis by the status listener and after each applied LOADED
     * broadcast; compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Key of the save in flight, or empty. startSaving refuses a second save for the same key,
     * startLoading defers every load while it is non-empty, and only a saver broadcast for this
     * key clears it.
     */
    private String savingFilename;
    /**
     * Key of the load in flight, or empty; onCreate sets it to empty when it registers the loader
     * receiver, and onDestroy empties it again.
     */
    private String loadingFilename;

    /**
     * Count of downloads that put the service in the foreground. showForegroundNotification raises
     * it; each result handler that lowers it clamps it at zero and, at zero, saves if changed and
     * calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URLs known to be downloading. addPending creates it lazily as an ArraySet, and each handler
     * that removes an entry sets it back to null once it is empty, so null and empty mean the same
     * and every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Static map from key to cache, shared by every instance of this service and untouched by
     * onDestroy; registerCache creates it lazily as a ConcurrentHashMap and nothing here sets it
     * back to null.
     */
    private static Map<String, AudioCacheMap> caches;

    // count an active download and keep the service in the foreground with the notification
    private void showForegroundNotification(Notification notification) {
        // Raised before startForeground so the matching result broadcast can lower it again; each
        // started download passes through here once, since downloadWithOptions returns early for a
        // URL already pending.
        activeDownloads++;
        // Reusing the same notification id means later calls replace the one notification, and
        // PROGRESS updates posted through notificationManager.notify land on it as well.
        startForeground(R.id.audio_download_notification, notification);
    }

    // register a cache under a key, or unregister the key when the cache is null
    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored, so nothing is ever stored under an empty key and
        // getCache for an empty key always returns null.
        if (key != null && key.length() > 0) {
            // The map is created on first registration, so getCache returns null for every key
            // until then.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                // A null cache removes the entry, which gives callers one method for both adding
                // and dropping a key.
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    // find a previously registered cache for this key
    public static AudioCacheMap getCache(String key) {
        // Returns null for a null or empty key, before any registration, and for keys never
        // registered or since removed.
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    // remember that the cache file for this key is gone
    private static void markNotFound(Context context, String key) {
        // The flag persists in the private preferences file, so a key marked here stays skipped by
        // mergeAndDelete across restarts of the service; null or empty keys write nothing.
        if (key != null && key.length() > 0) {
            // Opened by name on each call; isNotFound reads the same file name with the same key
            // prefix, so the two always agree on where the flag lives.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Each cache key has its own flag under a fixed prefix; for a key "abc" the
                    // entry is "notfound_abc".
                    editor.putBoolean("notfound_" + key, true);
                    // apply writes to disk asynchronously, but the in-memory preferences already
                    // hold the value, so an isNotFound call right after sees true.
                    editor.apply();
                }
            }
        }
    }

    // check whether the cache file for this key was marked as gone
    private static boolean isNotFound(Context context, String key) {
        // Missing flags and null or empty keys count as found, so mergeAndDelete tries them.
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    // start saving the cache under this key
    private void startSaving(String key, AudioCacheMap cache) {
        // Requires a non-empty key and a cache, and skips a save already in flight for the same
        // key; a save for a different key still starts and replaces savingFilename.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFilename)) {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cache is registered under the key before the saver starts, since the intent
            // carries only the key.
            registerCache(key, cache);
            serviceIntent.putExtra("com.fenbelia.sth.extra.FILENAME", key);
            savingFilename = key;
            // Stamped before the saver starts; the SAVED handler copies it to lastSaveTime, so
            // changes made during the save stay newer than the save.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and above and startService
            // below.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    // start loading the cache file for this key
    final void startLoading(String key) {
        // loadingFilename blocks a repeat load of the same key. It is cleared by CANCELLED,
        // FILE_NOT_FOUND and ERROR for that key, and by LOADED only when the key is still
        // currentKey. While a save is in flight the key waits in pendingKey.
        if (key != null && key.length() > 0 && savingFilename != null && savingFilename.length() > 0) {
            // Only the latest deferred key is kept; a second request during the same save replaces
            // the first.
            pendingKey = key;
        } else if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            // The intent carries only the key, as the filename extra, and no action.
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.fenbelia.sth.extra.FILENAME", key);
            loadingFilename = key;
            // A plain startService here, whereas the saver and the updater are started as
            // foreground services.
            startService(serviceIntent);
            // Clears pendingKey when the saver receiver starts this load from pendingKey, so the
            // same key is not queued again.
            if (key.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    // was there a status change since the last save?
    private boolean hasUnsavedChanges() {
        // Both values are System.currentTimeMillis times. For example, a change at 1000 and a
        // confirmed save started at 1500 give false, and a further change at 1600 gives true again.
        // lastSaveTime is only set when the saver confirms SAVED, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    // is key downloading?
    final boolean isPending(String key) {
        // False for a null key or when no download is pending, since pendingDownloads is null
        // then.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // ------------------------------------------------------------------------------------------
    // AudioCacheApi Implementation

    /**
     * Set the key associated with the active cache.
     *
     * @param key The key to name the directory associated with this cache
     */
    public final void selectKey(String key) {
        // A null key throws NullPointerException; an empty key does nothing.
        if (key.length() > 0) {
            // currentCache is null only after onDestroy; then the current map is neither compared
            // nor saved and switchCache runs at once.
            if (currentCache != null) {
                // Selecting the key already in use neither saves nor reloads.
                if (key.equals(currentKey)) {
                    return; // already selected
                }
                // With no key selected yet, the items gathered so far are kept: an unknown key
                // takes over the current map and starts loading, a known key has them merged into
                // its map. Nothing is saved, as there is no key to save under.
                if (currentKey == null || currentKey.length() <= 0) {
                    switchCache(key, true); // nothing selected yet, keep the current items
                    return;
                }
                // The outgoing cache is saved under the outgoing key first, so the load that
                // switchCache starts for an unknown new key is held in pendingKey until the saver
                // reports back.
                saveCurrent();
            }
            // Also reached when currentCache is null; the new key then gets a fresh map or its
            // registered one, with nothing merged.
            switchCache(key, false);
        }
    }

    /**
     * Merge the cache file for this key into the current cache and delete that file.
     *
     * @param key The key of the cache file to merge
     */
    public final void mergeAndDelete(String key) {
        // Skips keys already marked not found and the current key, so this path never merges the
        // current cache with itself. The loader runs with the merge flag, and the loader receiver
        // does the merging and deleting when LOADED arrives.
        if (key.length() > 0 && !isNotFound(this, key) && !key.equals(currentKey)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.fenbelia.sth.extra.FILENAME", key);
            serviceIntent.putExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE", true);
            // loadingFilename is not set and savingFilename is not checked, so this load runs
            // beside a normal load and is not held back by a save in flight.
            startService(serviceIntent);
        }
    }

    // saving the current cache
    private void saveCurrent() {
        // Registering here keeps the registry pointing at the outgoing map even when startSaving
        // skips the save because the same key is already being saved.
        registerCache(currentKey, currentCache);
        saveToCache(currentKey);
    }

    // save the cache if it has changed
    private void saveIfChanged() {
        // Called when the last download settles and in onDestroy; a save starts only if a status
        // change came after the start of the last confirmed save.
        if (hasUnsavedChanges()) {
            startSaving(currentKey, currentCache);
        }
    }

    // save the cache to disk
    private void saveToCache(String key) {
        // Saves currentCache under the given key even when it is not currentKey, as onStartCommand
        // may pass a key taken from the intent.
        startSaving(key, currentCache);
    }

    /**
     * Query if the supplied key matches an item in the cache.
     *
     * @param key The key to chose an item in the cache
     * @return True if there is an item in the cache for this key
     */
    public final boolean hasItem(String key) {
        // Answers from the current map only; other registered caches are not consulted.
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Query if the supplied key matches an item in the cache with a saved file.
     *
     * @param key The key to chose an item in the cache
     * @return True if there is an item in the cache for this key with a saved file
     */
    public final boolean isItemCached(String key) {
        // Uses the map's own cached check, the same one deleteItem and downloadWithOptions rely
        // on.
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Get an item in the cache.
     *
     * @param key The key to chose an item in the cache
     * @return The item in the cache for this key, or an empty item if there is no cache
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // An empty item from CacheItem.empty() rather than null, so callers can read it without a
        // null check.
        return CacheItem.empty();
    }

    /**
     * Delete an item in the cache.
     *
     * @param key The key to chose an item in the cache
     * @return True if the item is being deleted; false if it could not be deleted
     */
    public final boolean deleteItem(String key) {
        // Refuses without a cache or key, when storage is unavailable, or when the item is not
        // marked cached; in those cases nothing changes and false is returned.
        if (currentCache == null || key == null || key.length() <= 0
                || !CacheSettings.isStorageAvailable() || !currentCache.isCached(key)) {
            return false;
        }

        // Declared final so the delete callback below can read it.
        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
            // A file already gone is treated as deleted at once: the item is reset to not
            // downloaded and READY, with no task and no DELETED broadcast.
            if (!new File(path).exists()) {
                currentCache.setDownloaded(key, false);
                currentCache.setState(key, CacheItem.CacheState.READY);
            } else {
                // Otherwise the delete runs in a FileDeleteTask; the item is reset only when the
                // task reports success, and on failure it keeps its downloaded state while an
                // error broadcast names the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The callback reads the currentCache field when it runs, not when the
                        // task was made, so it updates whichever map is current by then.
                        if (success) {
                            currentCache.setDownloaded(key, false);
                            currentCache.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            }
        }
        // True means the item was handled or a delete was started, not that the file is gone; the
        // task's result arrives later by broadcast.
        return true;
    }

    /**
     * Get an item's cached path.
     *
     * @param key The item's file name in the cache (CacheItem.fileName)
     * @return The item's cached path or an empty string if there is no cache
     */
    public final String getItemPath(String key) {
        if (currentCache != null) {
            // Joins the cache directory with the given name without looking it up in the map; for
            // directory "/data/c" and key "a.mp3" the result is "/data/c/a.mp3".
            return key != null && key.length() > 0 ? new File(currentCache.getDirectory(), key).getPath() : "";
        }
        return "";
    }

    /**
     * Get an item's cached file name.
     *
     * @param key The key to chose an item in the cache
     * @return The item's cached file name or an empty string if there is no cache
     */
    public final String getItemFileName(String key) {
        if (currentCache != null) {
            // Asks the map for the stored file name, which downloadWithOptions sets from
            // createFileName before a download starts.
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Get items cached directory shared by all files in the cache.
     *
     * @return The cached directory with files
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            // The same directory that downloadWithOptions creates with mkdirs before each
            // download.
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return downloadWithOptions(url, false, false, null);
    }

    /**
     * Download a file.
     *
     * @param url            The url to download
     * @param overwrite      True to download again even if already cached
     * @param autoplay       True to invoke the autoplayIntent
     * @param autoplayIntent The intent that invokes playback, maybe null
     */
    public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already downloading counts as success without another request, so repeated calls
        // neither start a second download nor raise activeDownloads again.
        if (isPending(url)) {
            return true;
        }

        // Checked after the pending test, so a pending URL returns true even when currentCache is
        // null.
        if (currentCache == null || url == null || url.length() <= 0) {
            return false;
        }

        // Without overwrite, an item marked cached whose file still exists is reported as already
        // in cache with no download; if the file is missing, the code falls through and downloads
        // it again.
        if (!overwrite && currentCache.isCached(url)) {
            String outPath = currentCache.getPath(url);
            if (new File(outPath).exists()) {
                currentCache.setState(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, outPath);
                return true;
            }
        }

        // Checked after the cache test, so an existing cached file is still reported when storage
        // is unavailable.
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }

        // The service enters the foreground and the count is raised only for a download that
        // starts, since only its result lowers the count again.
        NotificationCompat.Builder notificationBuilder = getDownloadNotification();
        // The text is cleared because the builder is shared and may still hold the file name set
        // by an earlier download's progress.
        Notification notification = notificationBuilder.setContentText("").build();
        showForegroundNotification(notification);

        // QUEUED until the downloader's DOWNLOADING broadcast moves it on; cancelDownload acts
        // only on items in QUEUED or DOWNLOADING.
        currentCache.setState(url, CacheItem.CacheState.QUEUED);

        // create the target folder if it is not there yet
        new File(currentCache.getDirectory()).mkdirs();

        String mp3Filename;
        // The name is created and stored on the item before getPath is read for the target path
        // below, so that order must be kept.
        mp3Filename = currentCache.createFileName(url);

        currentCache.setFileName(url, mp3Filename);

        // download the file in the background
        Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        // The URL is also the key the result broadcasts carry, which the receiver uses to find the
        // item again.
        serviceIntent.putExtra("com.fenbelia.sth.extra.FROM_URI", url);
        serviceIntent.putExtra("com.fenbelia.sth.extra.TO_PATH", currentCache.getPath(url));
        serviceIntent.putExtra("com.fenbelia.sth.extra.ACCEPT_HEADER", "audio/*");

        serviceIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", autoplay);
        // The key of the cache this download belongs to; the downloader receiver reads this extra
        // from each result and compares it with currentKey.
        serviceIntent.putExtra("com.fenbelia.sth.extra.AUDIO_CACHE_FILENAME", currentKey);
        // A start time; cancelDownload stamps its own intent the same way.
        serviceIntent.putExtra("com.fenbelia.sth.extra.TIMESTAMP", System.currentTimeMillis());

        // Optional; the DOWNLOADED and updater SAVED handlers send it only when the autoplay flag
        // is set and the intent is present.
        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        serviceIntent.putExtra("com.fenbelia.sth.extra.OVERWRITE", overwrite);

        // HTML is listed as unacceptable and passed as a list extra, travelling to the downloader
        // alongside the audio accept header.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        serviceIntent.putStringArrayListExtra("com.fenbelia.sth.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // A plain startService; this service is the one that entered the foreground for the
        // download.
        startService(serviceIntent);
        // Marked pending after the start, so isPending now returns true and a repeat call returns
        // early.
        addPending(url);
        return true;
    }

    /**
     * Cancel a download.
     *
     * @param key Reference to an url
     */
    public final void cancelDownload(String key) {
        // Does nothing without a cache or key, or when the item is not QUEUED or DOWNLOADING, so
        // finished or failed items are not touched.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            // The state is not changed here; the downloader's CANCELLED broadcast sets CANCELLED
            // and lowers activeDownloads.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // tell the downloader to cancel the download
                Intent intent = new Intent("com.fenbelia.sth.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                // The URL identifies which download to cancel, as it did when the download
                // started.
                intent.putExtra("com.fenbelia.sth.extra.FROM_URI", key);
                intent.putExtra("com.fenbelia.sth.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current key, which may differ from the key the download started
                // under if the key was switched since.
                intent.putExtra("com.fenbelia.sth.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Set an item's cache state.
     *
     * @param key   Reference to an url
     * @param event The new cache state for this item
     */
    public final void setItemStatus(String key, CacheItem.CacheState event) {
        // Like the other item setters, writes to the current map only and does nothing when it is
        // null.
        if (currentCache != null) {
            currentCache.setState(key, event);
        }
    }

    /**
     * Set an item's progress.
     *
     * @param key      Reference to an url
     * @param progress The progress
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Set an item's progress and cache state.
     *
     * @param key      Reference to an url
     * @param progress The progress
     * @param state    The cache state
     */
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, state);
        }
    }

    /**
     * Set whether an item is downloaded.
     *
     * @param key        Reference to an url
     * @param downloaded The downloaded flag
     */
    public final void setItemComplete(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle methods

    // listener set by a client, told about status changes
    private AudioCacheApi.CacheStatusListener externalStatusListener;

    /**
     * Attached in onCreate and whenever switchCache or a merge makes a map current, so each status
     * change marks unsaved work, goes out as a local broadcast and is forwarded to the client
     * listener if one is set.
     */
    private AudioCacheApi.CacheStatusListener statusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState event) {
            // This stamp is what makes hasUnsavedChanges true, so the next saveIfChanged will
            // start a save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, event);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, event);
            }
        }
    };

    /**
     * Passed to the maps this service creates and set on maps it takes from the registry; reports
     * a map-side delete as DELETED, or as an error naming the path.
     */
    private AudioCacheMap.OnDeleteListener deleteCallback = new AudioCacheMap.OnDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // current cache
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service for each bind; clients reach the AudioCacheApi
        // methods through it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id matches the one getDownloadNotification uses; low importance, secret
            // lockscreen visibility and no badge, lights or vibration keep download progress
            // quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // set the status listener
        currentCache.statusListener = statusListener; // tell about statuses

        if (downloaderReceiver == null) {
            // Listens for the five downloader results; the receiver tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.fenbelia.sth.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenbelia.sth.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenbelia.sth.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenbelia.sth.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenbelia.sth.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // savingFilename is reset when the saver receiver is registered, so a new instance starts
        // with no save in flight.
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.fenbelia.sth.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.fenbelia.sth.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.fenbelia.sth.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }
        // loadingFilename is reset alongside the loader receiver, so the first load for any key is
        // not blocked.
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.fenbelia.sth.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.fenbelia.sth.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.fenbelia.sth.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.fenbelia.sth.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        // The updater reports on cache files other than the current one; its results only settle
        // pending downloads and the foreground count.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.fenbelia.sth.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.fenbelia.sth.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.fenbelia.sth.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so results of that save or of running
        // downloads are not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone and while currentCache still exists; the saver starts,
        // but its result reaches no receiver here.
        saveIfChanged();
        if (currentCache != null) {
            // Listeners are detached because the map may stay in the static registry after this
            // service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string; an unknown action does nothing and the service
        // still returns START_NOT_STICKY.
        String action = intent.getAction();
        // START only starts the service; no work is done for it.
        if (action.equals("com.fenbelia.sth.AudioCache.action.START")) {
        } else if (action.equals("com.fenbelia.sth.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
            // A missing or empty filename falls back to currentKey; if both are empty, startSaving
            // ignores the request.
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it the save is asked for regardless.
            if (!intent.getBooleanExtra("com.fenbelia.sth.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveToCache(key);
            }
        } else if (action.equals("com.fenbelia.sth.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // Goes through startLoading, so the request waits in pendingKey while a save runs and
            // is skipped if the same key is already loading.
            startLoading(key);
        } else if (action.equals("com.fenbelia.sth.AudioCache.action.SET_ITEM")) {
            // not currently implemented here
        } else if (action.equals("com.fenbelia.sth.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenbelia.sth.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenbelia.sth.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT");
            // The extras map straight onto downloadWithOptions; its boolean result is discarded.
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenbelia.sth.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
            // The FROM_URI extra names the item; deleteItem's result is discarded.
            deleteItem(key);
        }
        // The system will not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // have onRebind called when clients bind again
    }

    // ------------------------------------------------------------------------------------------
    // Receivers

    // receiver for download progress and results
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Key of the cache the download was started under, as set by downloadWithOptions or
            // cancelDownload.
            String fileCache = intent.getStringExtra("com.fenbelia.sth.extra.AUDIO_CACHE_FILENAME");
            // sameKey means the result belongs to the current cache; otherwise each handler still
            // applies it when the current map holds the URL.
            boolean sameKey = fileCache != null && fileCache.equals(currentKey);

            // Marks the item DOWNLOADING and records it as pending; adding a URL already present
            // leaves the set unchanged.
            if ("com.fenbelia.sth.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameKey || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.fenbelia.sth.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A finished download updates the current map when it belongs there, and separately
            // asks the updater to record it in its own cache file when it was started under
            // another key.
            if ("com.fenbelia.sth.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameKey || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.fenbelia.sth.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent rides along in the result broadcast's extras; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.fenbelia.sth.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Decided before the URL is removed from pendingDownloads, since isPending
                        // is false afterwards. Example: with activeDownloads at 2, the first
                        // result lowers it to 1, the second to 0, which saves if changed and
                        // leaves the foreground.
                        boolean decrement = sameKey || isPending(fromUri);
                        // An emptied set is replaced by null, keeping the null-means-empty rule
                        // that isPending and addPending rely on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the foreground count is settled, so listeners learn of
                        // the finished download whether or not the service stays in the
                        // foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another key, the updater records the result in
                    // that key's cache file; this runs even when the current map also holds the
                    // URL.
                    if (!sameKey) {
                        String path = intent.getStringExtra("com.fenbelia.sth.extra.TO_PATH");
                        if (fileCache != null && !fileCache.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // queue an updater for the cache file the download belongs to
                            Intent updaterIntent = new Intent("com.fenbelia.sth.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, so the updater gets
                                // the autoplay flag and intent along with the rest.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenbelia.sth.extra.AUDIO_CACHE_FILENAME", fileCache);
                            updaterIntent.putExtra("com.fenbelia.sth.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.fenbelia.sth.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.fenbelia.sth.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameKey || currentCache.contains(fromUri)) {
                        // Both default to 0 when the extras are missing.
                        long progress = intent.getLongExtra("com.fenbelia.sth.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fenbelia.sth.extra.TOTAL_BYTES", 0);
                        String title;
                        String toPath = intent.getStringExtra("com.fenbelia.sth.extra.TO_PATH");
                        // The title is the last path segment: "/a/b/song.mp3" gives "song.mp3";
                        // with no '/' a backslash is tried, and with neither the whole path is
                        // used. A missing path gives an empty title.
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                title = toPath.substring(index + 1);
                            } else {
                                title = toPath;
                            }
                        } else {
                            title = "";
                        }
                        // Reuses the shared builder and posts under the foreground notification's
                        // id, replacing its text and bar in place.
                        NotificationCompat.Builder notificationBuilder = getDownloadNotification();
                        Notification notification = notificationBuilder.setContentText(title)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fenbelia.sth.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The state becomes CANCELLED whenever the item belongs to the current map, but
                // the count drops only for the current key or a pending URL.
                String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameKey || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (sameKey || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Same count rule as DOWNLOADED: at zero the changed state is saved
                            // before leaving the foreground, and a count below zero is reset to
                            // zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.fenbelia.sth.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenbelia.sth.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameKey || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader goes out through broadcastDownloadError;
                        // without one a plain error broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.fenbelia.sth.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastDownloadError(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Only results for the current key or a pending URL lower activeDownloads,
                        // as in the other result handlers.
                        if (sameKey || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // receiver to manage loading of files into the cache
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has two cases: a merge-and-delete load, whose map takes in the current items
            // and becomes current, and a normal load for the current key.
            if ("com.fenbelia.sth.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;
                        // Skips the current key so this path never merges the current map with
                        // itself.
                        if (key != null && key.length() > 0 && !key.equals(currentKey)) {
                            // Only a map registered under the key is merged; with none, nothing
                            // changes and no LOADED broadcast goes out.
                            AudioCacheMap cache = getCache(key);
                            if (cache != null) {
                                // set the listeners for this old cache
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusListener;

                                // add our current cache to the old one
                                if (cache != currentCache && currentCache != null) {
                                    // Direction matters: the current items go into the loaded map,
                                    // and that map then replaces currentCache.
                                    cache.merge(currentCache);
                                }

                                // the merged cache becomes the current one
                                currentCache = cache;

                                // register the merged cache under the current key
                                registerCache(currentKey, currentCache);

                                // delete the file
                                File sourceFile = getFileStreamPath(key);
                                // getFileStreamPath resolves the key as a file in the app's
                                // private files directory; the delete runs only if it exists and
                                // its result is ignored.
                                final String path = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }

                                // mark as not found
                                markNotFound(AudioCacheService.this, key);

                                // remove from caches
                                if (key != null && key.length() > 0 && caches != null) {
                                    // The old key leaves the registry so later getCache calls for
                                    // it return null, while the merged map stays under currentKey.
                                    caches.remove(key);
                                }

                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // switchCache with allowSelective merges the current items into the map
                        // registered under the key. With none registered, it keeps the current map
                        // and calls startLoading, which skips because loadingFilename still holds
                        // this key, or during a save parks the key in pendingKey, cleared just
                        // below.
                        if (key.equals(currentKey)) {
                            switchCache(key, true);
                            if (key.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // Cleared after switchCache so the startLoading inside it still sees
                            // this load as in flight.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                // Only the load in flight is reported; a cancel for any other key is dropped.
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.fenbelia.sth.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                // A merge load that finds no file marks the key, so mergeAndDelete skips it from
                // then on.
                if (intent.getBooleanExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE", false)) {
                    // remember this one is not found
                    markNotFound(AudioCacheService.this, key);
                } else {
                    // A normal load with no file is reported as a plain error and the key can be
                    // loaded again.
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                // Failed merge loads are not marked, so mergeAndDelete may try the key again.
                if (intent.getBooleanExtra("com.fenbelia.sth.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                } else {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // receiver to manage saving to caches
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three saver results clear savingFilename and start any load that waited, so a
            // failed save does not block loading.
            if ("com.fenbelia.sth.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                // A result for any key other than the save in flight is ignored.
                if (key != null && key.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, to the time the save started, so a
                    // change made while it ran still counts as unsaved. Cancelled and failed saves
                    // leave the changes counted as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(key);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        // savingFilename is cleared first, otherwise startLoading would park the
                        // key in pendingKey again.
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    // receiver for updates of cache files that finished downloads belong to
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater reports on downloads finished under another key; a pending URL is
            // removed and lowers activeDownloads, otherwise only DOWNLOADED is broadcast.
            if ("com.fenbelia.sth.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenbelia.sth.extra.PATH");
                    // Autoplay is sent from the extras copied off the downloader's result.
                    if (intent.getBooleanExtra("com.fenbelia.sth.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // DOWNLOADED and this result can both settle the same URL only while it is
                    // pending; whichever handler runs first removes it, so the count drops once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // At zero the changed state is saved and the service leaves the
                        // foreground; a negative count is reset to zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates only settle a pending URL and the foreground count;
                // nothing is broadcast.
                String key = intent.getStringExtra("com.fenbelia.sth.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenbelia.sth.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenbelia.sth.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // switch the current cache to the tracked one for this key
    private void switchCache(String key, boolean allowSelective) {
        // An unknown key gets a fresh empty cache, or the current items when allowSelective is set,
        // registered at once, and a load from its file is started. A known key gets the listeners
        // reattached, and the current items are merged in only when allowSelective is set.
        // currentKey is set last in both cases.
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            // Example: with no key selected and items gathered, selecting an unregistered "a"
            // registers that same map under "a" and starts loading "a".
            currentCache = allowSelective && currentCache != null ? currentCache
                    : new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // A fresh map needs the listener attached here; a reused current map already has it.
            currentCache.statusListener = statusListener;
            registerCache(key, currentCache);
            startLoading(key);
        } else {
            // Listeners are reattached because onDestroy clears them on maps the static registry
            // may still hold.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusListener;
            if (allowSelective && currentCache != null && cache != currentCache) {
                // Merges only when asked and when the maps differ, so a map is never merged into
                // itself.
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentKey = key;
    }

    private void addPending(String key) {
        // Created on first use, matching the null-means-empty rule kept by the result handlers.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate; ongoing with the system download
            // icon and no timestamp, and setOnlyAlertOnce keeps progress updates silent after the
            // first.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Local broadcasts

    LocalBroadcastManager localBroadcastManager;

    /**
     * All broadcasts below carry CATEGORY_DEFAULT and go through LocalBroadcastManager, so they
     * stay inside the app's process.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * No file is known here, so the file extra is an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the file extra and the message in its own extra, unlike
     * broadcastDownloadError.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenbelia.sth.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // the downloader's error message goes out as the file extra
    final void broadcastDownloadError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenbelia.sth.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current map and for updater results of other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenbelia.sth.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADING and DOWNLOADED when the file is already present, with the same
     * extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenbelia.sth.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both the deleteItem task and the map's delete listener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbelia.sth.extra.FROM_URI", key);
        intent.putExtra("com.fenbelia.sth.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheState event) {
        Intent intent = new Intent();
        intent.setAction("com.fenbelia.sth.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.fenbelia.sth.extra.STATUS", event.name());
        intent.putExtra("com.fenbelia.sth.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
