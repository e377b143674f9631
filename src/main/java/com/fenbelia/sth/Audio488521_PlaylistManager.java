/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app listeners through local broadcasts. A cancel request is seen
 * in onStartCommand on the main thread before it is queued; it sets a flag and cancels the active
 * storage or expander object, and onHandleIntent checks these after its work returns. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * can read progress from any context. The loaded or expanded playlist lives in a static field that
 * expand and save act on, so a load or setCurrentPlaylist must fill it first.
 */
package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling all playlist-related service requests
 */
public class Audio488521_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; only LOAD has a factory method in this class, and
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.example.sth.Audio488521.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.sth.Audio488521.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.example.sth.Audio488521.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.sth.Audio488521.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action starts with the string returned by getActionPrefix, so receivers can
     * match them by that prefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.sth.Audio488521.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions and broadcasts. EXTRA_STATUS always
     * carries a PlaylistStatus name().
     */
    private static final String EXTRA_FILENAME = "com.example.sth.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.sth.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sth.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of these four resource ids must name a string-array resource; a missing extra reads as
     * 0, which getStringArray cannot resolve.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.sth.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.sth.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.example.sth.Audio488521.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and outlives a single service start while the
     * process lives; read and written by the expand and save paths and by the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both objects are published to the main thread so onStartCommand and onDestroy can cancel
     * work that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistStorage store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Never cleared within an instance, so once a cancel arrives, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio488521_PlaylistManager() {
        super("Audio488521_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started this way accepts a stored playlist of any age; the
     * one-day default only applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio488521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
        // waiting behind the request that is running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // onHandleIntent tests store.isCancelled() and the cancelled flag after
                    // loadPlaylist returns, so either one turns the result into CANCELLED_LOADING.
                    store.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to super, which queues it; onHandleIntent then
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed, whereas a
        // pending or running load is; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted before the work starts so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once; an empty name is still copied into the
                // error broadcast, a null one is not.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns, so a cancel overrides even a successful
                    // load: the playlist is neither stored in currentPlaylist nor broadcast.
                    if (cancelled || (store != null && store.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        // Receivers tell the three causes apart by the EXTRA_STATUS value.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expansion builds on the playlist kept by a previous load; with none stored it
                // reports ERROR_EXPANDING with neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept separately so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion succeeded.
                boolean persist = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );

                Playlist expanded;
                // Checked before any expander is created, so no resources are read for a cancelled
                // instance.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before tracks are added so a cancel on the main
                        // thread can reach it through builder.cancel().
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (builder != null) {

                            // getStringArray throws Resources.NotFoundException for an id that is
                            // not a string-array resource, and nothing here catches it.
                            String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = builder;
                            // The expander constructor takes only id and title, so the remaining
                            // metadata is copied from the loaded playlist.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.coverImage = playlist.coverImage;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked after build returns, so a cancelled expansion is discarded even when it
                // produced a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE request writes the
                        // expanded version.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, expanded.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (persist) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when status ends as FRESH. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the store was cancelled. The store
     * goes into the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        store = new Playlist.PlaylistStorage();

        Playlist playlist = null;
        if (store != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Reject a stored playlist that is too old or dated in the future
                    if (maxAgeMilliseconds > 0) {
                        // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                        // before now, the delta exceeds the limit and the result is STALE; a
                        // negative delta means a timestamp later than now.
                        long deltamilliseconds = now - store.timestamp;
                        if (deltamilliseconds < 0
                                || deltamilliseconds > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each call writes both the field and shared preferences, so the static readers stay in step
     * with the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet. saveStatus stores name(), and valueOf maps
     * that string back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cxtWrapper) {
        String saved = PlaylistStatus.UNKNOWN.name();
        SharedPreferences sharedPref = cxtWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_KEY_STATUS)) {
                saved = sharedPref.getString(
                        PREF_KEY_STATUS, saved);
            }
        }
        return PlaylistStatus.valueOf(saved);
    }

    /**
     * The key is a parameter, but every call in this class passes PREF_KEY_STATUS.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted value rather than an instance field, so they work from any
     * context without a service instance.
     */
    static boolean isExpanding(ContextWrapper cxtWrapper) {
        return (readStatus(cxtWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxtWrapper) {
        PlaylistStatus savedStatus = readStatus(cxtWrapper);
        return (savedStatus == PlaylistStatus.LOADING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cxtWrapper) {
        PlaylistStatus savedStatus = readStatus(cxtWrapper);
        return (savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of the action and broadcast names, not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.example.sth.Audio488521.PlaylistManager.";
    }

    /**
     * Set the value of playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later expand and save requests act on.
        Audio488521_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which is why onDestroy leaves this store
            // uncancelled.
            store = new Playlist.PlaylistStorage(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report; an IOException falls through to it
                // instead.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status so receivers can tell which operation failed and how, for example
     * CANCELLED_EXPANDING or ERROR_SAVING; a filename or id is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
