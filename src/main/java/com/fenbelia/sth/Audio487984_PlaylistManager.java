/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through updateStatus, which
 * sets the status field and also writes it to private shared preferences under "STATUS", so the
 * static helpers such as readStatus and isLoading can check progress from other components. The
 * playlist that was loaded or expanded sits in the static currentPlaylist. Expand and save work on
 * that playlist, so one must be loaded or set first. Cancel requests are caught in onStartCommand,
 * which sets a flag and cancels the live storage or expander job.
 */
package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487984_PlaylistManager extends IntentService
{
    /**
     * Static fields are set in the order they appear, so this must stay above the action and
     * broadcast constants that append to it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    
    /**
     * These broadcasts go out through LocalBroadcastManager, so they reach only receivers in this
     * app's process.
     */
    private static final String PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Both readStatus and storeStatus use this preferences file, and the status itself is stored
     * under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.example.sth.Audio487984.PlaylistManager";
    
    // Intent extras use their own prefix:
    private static final String EXTRA_FILENAME               = "com.example.sth.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                 = "com.example.sth.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID            = "com.example.sth.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID           = "com.example.sth.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.example.sth.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This is the maximum age used when a load intent has no age extra: 86,400,000 ms is 24 × 60 ×
     * 60 × 1000, which is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    
    /**
     * This is static, so every instance shares it, and it outlives any single service instance
     * while the process lives. Successful loads and expansions write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit intent aimed at this service class. onHandleIntent handles it on the
     * worker thread once the intent is started.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio487984_PlaylistManager.class);
        
        // We're requesting that an already saved playlist be loaded:
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats a maximum age of 0 as "any age", so a load built here never ends as
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * The worker thread writes this field while onDestroy reads it on the main thread, so it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each of these two fields holds the job in progress so that onStartCommand and onDestroy can
     * reach it and cancel it. They still refer to the last job after it ends.
     */
    private volatile Playlist.PlaylistExpander expander; 
    private volatile Playlist.PlaylistStorage fileLoader;
    /**
     * Only ever set to true in this class. A new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored enum
     * name. It reads the preferences file rather than an instance field, so any ContextWrapper can
     * call it and see the last status that any instance wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences stateStore = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (stateStore != null)
        {
            if (stateStore.contains("STATUS"))
            {
                String s = stateStore.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        
        return result;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio487984_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p)
    {
        Audio487984_PlaylistManager.currentPlaylist = p;
    }
    
    public static String getActionPrefix()
    {
        return "com.example.sth.Audio487984.PlaylistManager.";
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
        boolean result = false;
        PlaylistStatus currentStatus = Audio487984_PlaylistManager.readStatus(cw);
        
        // The three checks overlap: EXPANDING makes isExpanding, isLoading and isSaving all true.
        // A status of SAVED makes all three false.
        result = (currentStatus == PlaylistStatus.EXPANDING);
        
        return result;
    }
    
    static boolean isLoading(ContextWrapper cw)
    {
        boolean result = false;
        PlaylistStatus currentStatus = Audio487984_PlaylistManager.readStatus(cw);
        
        result = (currentStatus == PlaylistStatus.LOADING) ||
                 (currentStatus == PlaylistStatus.EXPANDING);
                 
        return result;
    }
    
    static boolean isSaving(ContextWrapper cw)
    {
        boolean result = false;
        PlaylistStatus currentStatus = Audio487984_PlaylistManager.readStatus(cw);
        
        result = (currentStatus == PlaylistStatus.SAVING) ||
                 (currentStatus == PlaylistStatus.EXPANDING);
                 
        return result;
    }
    
    public Audio487984_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread. The
        // no-argument constructor also lets the system create the service.
        super("Audio487984_PlaylistManager");
    }
    
    /**
     * Every failure and cancellation path uses this. The status extra holds whatever status the
     * caller set just before, and the filename and id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistUuid)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // In all cases we need to include the status:
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistUuid != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUuid);
            
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus on any thread sees the new
     * value.
     */
    private void storeStatus(String statusMessageName, PlaylistStatus statusCode)
    {
        SharedPreferences stateStore = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (stateStore != null)
        {
            SharedPreferences.Editor stateEditor = stateStore.edit();
            
            if (stateEditor != null)
            {
                stateEditor.putString(statusMessageName, statusCode.name());
                stateEditor.commit();
            }
        }
    }
    
    /**
     * Every state change goes through here, which keeps the in-memory status and the stored copy
     * the same.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus("STATUS", status);
    }
        
    /**
     * Intents are handled one at a time on the worker thread, and which branch runs depends on the
     * action.
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            final String action = workIntent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks, so observers can see that a load has
                // started.
                updateStatus(PlaylistStatus.LOADING);
    
                // We're requesting that an already saved playlist be loaded:
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the load falls back to the 24-hour limit.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
    
                // A null or empty filename ends the load as ERROR_LOADING without touching
                // storage.
                if ((filename == null) || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins over any result. The flag, the storage job and the
                    // expander are all checked, because a cancel request may have reached any of
                    // them.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist see it. The status stays FRESH, as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Null result: status shows why (STALE, NOT_FOUND, ERROR_LOADING).
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Builds a new playlist from the current one plus tracks read from four
                // string-array resources.
                updateStatus(PlaylistStatus.EXPANDING);
                
                // We're requesting that the current playlist be expanded from resource arrays:
                Playlist originalPlaylist = currentPlaylist;
                Playlist result = null;
                String uuid = null;
                boolean saveAfterExpanding = false;
    
                if (originalPlaylist != null)
                {
                    uuid = originalPlaylist.id;
                    
                    // Callers have to supply all four ids. 0 is only the default for a missing
                    // extra, and it is never a valid resource id.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. Otherwise the extra flag decides, and
                    // savePlaylist still rejects a null filename by storing ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that came in before any work started ends the request here, and
                    // currentPlaylist keeps the original.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources r = getResources();
                        
                        if (r != null)
                        {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // tracks are being added. The original's id, title and metadata carry
                            // over to the result.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        
                            if (expander != null)
                            {
                                // Each array comes from its own resource id, and all four go to
                                // addTracks together.
                                String[] filesArray = r.getStringArray(filesResId);
                                String[] titlesArray = r.getStringArray(titlesResId);
                                String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                String[] trackTypesArray = r.getStringArray(trackTypesResId);
                        
                                // The description, genre, author and version carry over from the
                                // original playlist to the result.
                                expander.description = originalPlaylist.description;
                                expander.genre = originalPlaylist.genre;
                                expander.author = originalPlaylist.author;
                                expander.version = originalPlaylist.version;
                                
                                result = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    
                    // A cancel that lands while tracks are being added throws away the result, so
                    // currentPlaylist still holds the original playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uuid);
                    }
                    else if (result != null)
                    {
                        // The order is: status EXPANDED, notify AudioService, broadcast, then the
                        // optional save. A save then moves the status on to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);
                        
                        if (result != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        // No result and no cancellation, for example when getResources returned
                        // null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, uuid);
                    }
                }
                else
                {
                    // Nothing has been loaded or set as the current playlist, so there is nothing
                    // to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null playlist or a missing filename
                // into ERROR_SAVING.
                savePlaylist(Audio487984_PlaylistManager.currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing here:
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. A cancel therefore reaches the job
     * the worker is running now, instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel as soon as the request starts:
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the system to stop the service. When it does, onDestroy cancels any job that is
            // still pending or running.
            this.stopSelf();
        }
        
        // The cancel intent still goes to super, so it reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled. Every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the storage job is left to finish. Otherwise a load that is
        // pending or running is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
        {
            fileLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts an error
     * without touching storage. Otherwise a new storage job wraps the playlist and writes it to
     * the file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
    
            // Replaces any earlier storage job, so the cancel paths now refer to this save.
            fileLoader = new Playlist.PlaylistStorage(playlist);
    
            try
            {
                if (fileLoader != null)
                {
                    fileLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
            catch (IOException e)
            {
                // Any I/O failure ends as ERROR_SAVING plus an error broadcast, and SAVED is never
                // reached.
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file was read without failure or cancellation and is fresh
     * enough. Each other null result gets its status here: STALE, NOT_FOUND or ERROR_LOADING. If
     * the storage job reports a cancellation, the status stays LOADING here, and onHandleIntent
     * changes it to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;
    
        fileLoader = new Playlist.PlaylistStorage();

        try
        {
            if (fileLoader != null)
            {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when the file finished reading.
                long startTime = System.currentTimeMillis();

                fileLoader.load(this, filename);
                
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000
                    // ms, which is accepted under the 86,400,000 default. A timestamp later than
                    // startTime makes the age negative, so the file counts as STALE unless the
                    // limit is 0 or less.
                    long fileAge = startTime - fileLoader.timestamp;
                    
                    // A non-positive maximum age accepts a file of any age:
                    if ((maxAgeMilliseconds <= 0) || ((fileAge >= 0L) && (fileAge <= maxAgeMilliseconds)))
                    {
                        // The status becomes FRESH, and only then is AudioService told about the
                        // loaded playlist.
                        result = fileLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileLoader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException fnf)
        {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first.
            // Placed second it would not compile, and a missing file could never be reported as
            // NOT_FOUND.
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }
}
