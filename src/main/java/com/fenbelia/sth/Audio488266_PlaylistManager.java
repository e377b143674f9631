/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * announces each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static readStatus-based queries can answer from any
 * component, and error broadcasts carry the latest status. A static current playlist links the
 * steps: a successful load or expand stores its result there, a later expand builds from it, and a
 * save writes it out. Cancel requests skip the queue in onStartCommand and mark the running loader
 * or expander from the main thread.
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
 * An IntentService that loads, expands and saves playlists on its worker
 * thread and reports the results through local broadcasts.
 */
public class Audio488266_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts are this prefix plus a fixed suffix such as "action.LOAD", while
     * extras use the separate EXTRA_PREFIX, so senders and receivers must build names from these
     * exact constants.
     */
    private static final String ACTION_PREFIX = "com.example.sth.Audio488266.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.sth.PlaylistManager.extra.";
    private static final String BROADCAST_PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PREFS_NAME = "com.example.sth.Audio488266.PlaylistManager";
    /**
     * Serves both as the preferences key and as the suffix of STATUS_EXTRA.
     */
    private static final String STATUS = "STATUS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + STATUS;

    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which cancel through them while a request runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives one service instance: it holds the last loaded or expanded playlist,
     * or whatever setCurrentPlaylist stored, and is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Audio488266_PlaylistManager() {
        super("Audio488266_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null /* uri */,
                context, Audio488266_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
        // extra gets one day instead.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
     * enough; other paths return null with the status naming why, except cancellation, which
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        try {
            loader = new Playlist.PlaylistStorage();
            if (loader != null) {
                // The time is read before loading, so the duration of the load itself does not add
                // to the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: now 10,000, saved timestamp 4,000 and maxAge 5,000 give age 6,000,
                    // which exceeds maxAge, so the status is STALE and no playlist is built. A
                    // timestamp later than now also counts as stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf needs the stored text to be an exact enum name; saveStatus stores name(), so
            // values written there read back as the same constant.
            stat = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; only a pending
        // or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty file name fails at once with ERROR_LOADING; for a null name the
                // error broadcast has no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked first, so a playlist that did load is still reported
                    // as CANCELLED_LOADING if a cancel arrived meanwhile.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylist(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", fileName, playlist);
                    } else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent brdIntent = new Intent();
                        brdIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        brdIntent.putExtra(STATUS_EXTRA, status.name());
                        brdIntent.putExtra(BROADCAST_FILENAME_EXTRA, fileName);
                        broadcastManager.sendBroadcast(brdIntent);
                    }
                }
             } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a later setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    final String playlistId = currentPl.id;
                    // Each id must name a string-array resource; an absent extra yields 0.
                    final int filesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A missing filename still leaves saveAfterExpanding true. savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if (currentPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                            if (expander != null) {
                                final String [] files = res.getStringArray(filesId);
                                final String [] titles = res.getStringArray(titlesId);
                                final String [] descriptions = res.getStringArray(descriptionsId);
                                final String [] trackTypes = res.getStringArray(trackTypesId);
                                // Metadata is copied from the current playlist, since the expander
                                // gets only id and title from its constructor.
                                expander.description = currentPl.description;
                                expander.genre = currentPl.genre;
                                expander.author = currentPl.author;
                                expander.coverImage = currentPl.coverImage;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastPlaylist makes the expanded playlist the current one, and the
                        // save that may follow writes this same playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylist(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED", null, playlist);
                        if (saveAfterExpanding) savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Also replaces currentPlaylist, so a receiver calling getCurrentPlaylist gets the playlist
     * whose id the broadcast carries. A null playlist sends nothing.
     */
    private void broadcastPlaylist(String broadcast, String fileName, Playlist playlist) {
         if (playlist != null) {
            Intent brdIntent = new Intent();
            brdIntent.setAction(broadcast);
            brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
             if (fileName != null)
                 brdIntent.putExtra(BROADCAST_FILENAME_EXTRA, fileName);
            brdIntent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(brdIntent);
         }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the storage in loader lets a CANCEL reach it through onStartCommand, while
            // onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null playlist, a missing or empty name and an IOException all end here as ERROR_SAVING
        // with an error broadcast.
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra(BROADCAST_FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(brdIntent);
    }

    /**
     * Reads the status field, so callers set the status before calling; filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent brdIntent = new Intent();
        brdIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null)
            brdIntent.putExtra(BROADCAST_FILENAME_EXTRA, fileName);
        if (playlistId != null)
            brdIntent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(brdIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so by the time the following broadcast is sent,
                // readStatus in a receiver already sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one at a time, so a CANCEL left to
            // onHandleIntent would wait behind the job it should stop; it acts here on the main
            // thread and is still passed on to the queue, where it does nothing.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistStorage.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
