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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests
 * behind the scenes and trigger events on the UI.
 */
public class Audio488263_PlaylistManager extends IntentService {
	
	/**
	 * Constructor.
	 */
	public Audio488263_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread, so every intent handled below runs
		// on that one thread, one at a time.
		super("Audio488263_PlaylistManager");
		
		// This sets only the in-memory field. Shared preferences keep whatever status an earlier
		// instance stored until the first updateStatus() call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Create an intent to load a playlist.
	 * This simply avoids having to set "extra" parameters in the calling code.
	 * @param context - Context within which to create the intent.
	 * @param filename - Name of playlist file to load.
	 * @return Intent - the Intent just created.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename)
	{
	    Intent intent = new Intent( ACTION_LOAD, null, context, Audio488263_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent()
	    // limits the age to one day (24*60*60*1000 = 86,400,000 ms).
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Load a playlist from the specified file.
	 * @param filename Name of file containing playlist data.
	 * @param maxAgeMillisecs Maximum age (in milliseconds) of an acceptable playlist
	 * (or set to zero to accept playlists of any age).
	 * @return The playlist that was loaded, or null if not loaded.
	 */
	@SuppressWarnings("deprecation")
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// The loader is kept in a field rather than a local so that onStartCommand() and
		// onDestroy() can cancel it from the main thread while load() runs here.
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null)
		{
			try
			{
				// Record current time in UNIX total milliseconds.
				long now = System.currentTimeMillis();
				
				// Try to load the playlist.
				playlistLoader.load(this, filename);
				
				// A cancelled load returns null without touching the status, so it stays at
				// whatever the caller set (LOADING from onHandleIntent()); a failed one sets
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Calculate age of playlist in milliseconds.
					long ageMillisecs = now - playlistLoader.timestamp;
				
					// See if loaded playlist is younger than the max age limit.
					if ( (maxAgeMillisecs > 0) &&
						 ( (ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs) ) )
					{
						// Playlist was stale.
						updateStatus(PlaylistStatus.STALE);
						// The limit applies only when maxAgeMillisecs > 0. A timestamp in the
						// future (negative age) also counts as stale. For example, with a limit of
						// 86,400,000 and a playlist saved 25 hours ago, the age is 90,000,000, so
						// it is stale and null is returned.
						return playlist;
					}
				
					// Fill list of items from loaded playlist.
					playlist = playlistLoader.toPlaylist(this);
				
					// Indicate we've loaded the playlist (and that it's fresh).
					updateStatus(PlaylistStatus.FRESH);

					// Let the audio service know about the loaded playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the IOException one or NOT_FOUND could never be reported.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Reached only after an exception, so the result is always null here.
		return playlist;
	}
	
	/**
	 * Get the current status of the PlaylistManager (which can be determined
	 * even if the PlaylistManager isn't running, in which case the current
	 * Activity can check the latest status from shared preferences).
	 * @return {@link PlaylistStatus} value representing status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This reads the same preferences file saveStatus() writes, so any component can check the
		// status without the service running.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				MANAGER_NAME, Context.MODE_PRIVATE);
		
		if ( (prefs != null) && prefs.contains(KEY_STATUS) )
		{
			// valueOf() throws IllegalArgumentException for a string that is not a constant name.
			// Values are stored with name(), so renaming a PlaylistStatus constant invalidates
			// statuses already stored.
			status = PlaylistStatus.valueOf( prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	/**
	 * Get the prefix used with PlaylistManager actions (or broadcasts).
	 * @return String containing prefix.
	 */
	public static String getActionPrefix() { return MANAGER_NAME + "."; }
    
	/**
	 * Save a playlist to the specified file.
	 * @param playlist Playlist to save.
	 * @param filename Name of the file to save the playlist in.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist == null) || (filename == null) || "".equals(filename) )
		{
    		// The status must be set before broadcastError(), which copies the status field into
    		// the broadcast.
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else
		{
    		updateStatus(PlaylistStatus.SAVING);
    		
			// This replaces the load loader in the same field. onDestroy() leaves it alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistStorage(playlist);
    		if (playlistLoader != null)
    		{
    			try
    			{
    	    		playlistLoader.save(this, filename);
    	    		// SAVED and the saved broadcast happen only when save() returns without an
    	    		// exception.
    	    		updateStatus(PlaylistStatus.SAVED);
    	    		broadcastPlaylistSaved(filename);
    	    		
    			} catch (IOException e) {
    	    		e.printStackTrace();
    				updateStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
		}
	}
	
	/**
	 * Set the current playlist.
	 * This is used to let the PlaylistManager know which playlist to use for
	 * certain requested actions.  For example, if the PlaylistManager is asked
	 * to save the current playlist, then the saved playlist will be the one
	 * set here.
	 * @param playlist Playlist object containing items to store.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is static, so the value outlives any one service instance. ACTION_EXPAND and
		// ACTION_SAVE read it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Update the PlaylistManager's status within shared preferences,
	 * where it can be accessed quickly by other modules.
	 * This also stores the status within the PlaylistManager object.
	 * @param newStatus The new status.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is updated first because broadcastError() and the not-loaded broadcast read it
		// right after this call.
		status = newStatus;
		
		// The status is persisted so that getStatus() and the is...() helpers see it from other
		// components.
		saveStatus(KEY_STATUS, newStatus);
	}
	
	/**
	 * Broadcast a message indicating a playlist has been successfully saved.
	 * @param filename - Filename passed when requesting the save operation.
	 * (or null if not available).
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the filename in the intent so the caller will know which playlist this is.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Save a PlaylistStatus value to the PlaylistManager's shared preferences.
	 * @param key - Key used to store the value.
	 * @param playlistStatus - PlaylistStatus value to save.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
	        	editor.putString(key,  playlistStatus.name());
	        	// commit() writes synchronously on the calling thread, so the status is stored
	        	// before the caller's next step.
	        	editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message indicating a playlist operation failed.
	 * This includes the current PlaylistStatus to notify receivers of the error type.
	 * @param filename - Filename (if available) whose operation failed.
	 * @param playlistId - Playlist ID (if available) whose operation failed.
	 * 	(or null if not available).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // status is never null here because the constructor sets UNKNOWN. It carries the value
	    // from the most recent updateStatus() call.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            // Store the filename in the intent so the caller will know which playlist this is.
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            // Store the ID in the intent so the caller will know which playlist this is.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the current playlist.
	 * This could be the one that was either loaded most recently, or the one
	 * that's been set by calling setCurrentPlaylist().
	 * @return Current playlist (or null if no playlist has been loaded or set).
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * See if the PlaylistManager is currently expanding a playlist.
	 * @param contextWrapper Wrapping Context where we can get shared prefs.
	 * @return true if the PlaylistManager is currently expanding a playlist,
	 * or false if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// This checks the persisted status, not the in-memory field, so it works from any
		// ContextWrapper.
		return ( getStatus(contextWrapper) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * See if the PlaylistManager is currently loading or expanding a playlist.
	 * @param contextWrapper Wrapping Context where we can get shared prefs.
	 * @return true if the PlaylistManager is currently loading or expanding
	 * a playlist, or false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * See if the PlaylistManager is currently saving or expanding a playlist.
	 * @param contextWrapper Wrapping Context where we can get shared prefs.
	 * @return true if the PlaylistManager is currently saving or expanding
	 * a playlist, or false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}
	
	// Keys used for loading/saving.
    private final static String MANAGER_NAME = "com.example.sth.Audio488263.PlaylistManager";
    
	// Action string constants (to create Intents with).
    public final static String ACTION_LOAD = MANAGER_NAME + ".action.LOAD";
    /**
     * Every action and broadcast starts with MANAGER_NAME + ".", which is the value
     * getActionPrefix() returns.
     */
    public final static String ACTION_EXPAND = MANAGER_NAME + ".action.EXPAND";
    public final static String ACTION_SAVE = MANAGER_NAME + ".action.SAVE";
    public final static String ACTION_CANCEL = MANAGER_NAME + ".action.CANCEL";

	/** Extra constant used to specify a maximum playlist age. */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra constant used to specify the id of the string-array resource containing filenames. */
	public final static String EXTRA_FILES_RES_ID = "com.example.sth.PlaylistManager.extra.FILES_RES_ID";
	/** Extra constant used to specify the id of the string-array resource containing titles. */
	public final static String EXTRA_TITLES_RES_ID = "com.example.sth.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra constant used to specify the id of the string-array resource containing descriptions. */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra constant used to specify the id of the string-array resource containing track types. */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra constant used to specify whether to store the playlist after expanding it. */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	// Broadcast message strings.
	public final static String ACTION_PLAYLIST_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR = MANAGER_NAME + ".broadcast.ERROR";
    
	/** Constant for passing the playlist filename as an Intent extra. */
    final static String EXTRA_FILENAME = "com.example.sth.PlaylistManager.extra.FILENAME";
	/** Constant for passing the playlist ID as an Intent extra. */
    final static String EXTRA_PLAYLIST_ID = "com.example.sth.PlaylistManager.extra.PLAYLIST_ID";
	/** Constant for passing the PlaylistManager status as an Intent extra. */
    final static String EXTRA_STATUS = "com.example.sth.PlaylistManager.extra.STATUS";
    
    /**
     * The key is stored inside the preferences file named MANAGER_NAME.
     */
    private final static String KEY_STATUS = "STATUS";
    
	// Objects used for loading, expanding and saving playlist data.
	private volatile Playlist.PlaylistStorage playlistLoader;
	/**
	 * These fields are volatile because they are written on the worker thread and read or
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Object used to broadcast results of completed actions.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static, so it survives the service being destroyed between requests.
	 */
	private static Playlist currentPlaylist; // Current (loaded or expanded) playlist.
	
	// Latest status of PlaylistManager.
	private volatile PlaylistStatus status;

	/**
	 * Only ever set to true, in onStartCommand() on the main thread. A new service instance starts
	 * with false.
	 */
	private volatile boolean cancelled;
	    
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
    @Override
    public void onCreate() 
    {
        // broadcastManager must exist before any broadcast. onCreate() always runs before
        // onHandleIntent().
        super.onCreate();
        
        // Get the Local Manager for broadcasting completion.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
    @Override
    public void onDestroy()
    {
    	// Interrupt (cancel) any current operations unless we're saving a playlist.
        if ( (status != PlaylistStatus.SAVING && playlistLoader != null) &&
        	 (playlistLoader.isPending() || playlistLoader.isRunning()) )
		{
			// A save in progress is not interrupted, so a file write is not cut off when the
			// service stops.
			playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}
        	
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist = null;
			final Intent broadcastIntent = new Intent();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is persisted before any file access, so observers see it during the
				// load.
				updateStatus(PlaylistStatus.LOADING);
				
				// Get name of playlist file to load.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Ignore any playlist that's more than a day old.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// Do we have a valid playlist filename?
				if ( (fileName == null) || ("".equals(fileName)) )
				{
					// No, so can't load anything.
		    		updateStatus(PlaylistStatus.ERROR_LOADING);
					// A null fileName is passed through as is. broadcastError() then omits the
					// filename extra.
					broadcastError(fileName, null);
				}
				else
				{
					// Try loading the playlist.
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
					// Unless we were cancelled or superceded, broadcast the result of the loading operation.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
									  (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// A null playlist covers stale, not found, load error and failed load.
						// EXTRA_STATUS tells receivers which one occurred.
						if (playlist != null)
						{
						    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The current playlist is replaced only by a successful, uncancelled
						    // load.
						    currentPlaylist = playlist;
			                // Store the filename & ID in the intent so the caller will know which playlist this is.
						    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
						    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// This overrides whatever status loadPlaylist() set, so receivers see
						// CANCELLED_LOADING.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// This is a snapshot of the static field, so a setCurrentPlaylist() call during
				// expansion does not change the source.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Get the IDs of the string-array resources that contain the playlist info,
					// and the name of the file to store the playlist in.
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, so
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check and
					// ends in ERROR_SAVING inside savePlaylist().
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Did we get cancelled before we could finally start expanding?
					if (cancelled)
					{
						// This catches a cancel that arrived before the expander was created.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						// Initialize the items in the playlist.
						Resources res = getResources();
						if (res != null)
						{
							// Start of with the basic playlist info.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								// Retrieve the text values contained in the passed resources.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Give the expander the meta-values he'll need.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.genre = sourcePlaylist.genre;
								playlistExpander.coverImage = sourcePlaylist.coverImage;
								
								// Initialize the expander with the file and other information,
								// then expand the playlist in this thread.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Did we get cancelled during expanding?
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Unless we failed or got superseded, broadcast the result of the operation.
						if (playlist != null)
						{
							// EXPANDED is stored before the broadcast, so receivers reading
							// getStatus() already see it.
							updateStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
							    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    currentPlaylist = playlist;
				                // Store the ID in the intent so the caller will know which playlist this is.
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save the playlist now if necessary.
							// (It will automatically broadcast a save completion.)
							if (saveAfterExpanding)
							{
								// Saving runs after the expanded broadcast and moves the status
								// through SAVING to SAVED or ERROR_SAVING. savePlaylist() sends
								// its own broadcast.
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
				    		updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist to the requested file.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist() reports ERROR_SAVING.
				playlist = currentPlaylist;
	    		savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* Nothing to do here since the cancelled flag would've already been set
				 * via onStartCommand() by the time onHandleIntent() is called.
				 */
			}
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand() runs on the main thread before the intent is queued, so this
				// reaches work already running on the worker thread.
				cancelled = true;
				
				// If we're currently loading or expanding a playlist, this will tell
				// the (running inside our thread) loading/expanding methods to stop.
				if (playlistLoader != null)
				{
					// The loader is cancelled by setting its state directly.
					playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf() without a start id stops the service, so intents still queued behind
				// the current one are not handled.
				stopSelf();
			}
		}
		
		// The superclass queues the intent, so a CANCEL request also reaches onHandleIntent(),
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
