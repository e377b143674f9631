/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks listed in
 * string-array resources, and saves it, running each request in turn on its worker thread. Results
 * go out as local broadcasts (loaded, not loaded, expanded, saved, error) that carry the filename,
 * the playlist id or the status as extras, while the playlist itself is held in a static field
 * read through getCurrentPlaylist. Each step of progress is recorded by setStatus both in a field
 * and in private shared preferences, so the static helpers such as isLoadingOrExpanding can query
 * it from any context. Expanding and saving act on the current playlist, so a load or
 * setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on the main
 * thread, where it flags the running loader and expander.
 */
package com.fenbelia.sth;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for managing the loading, expanding and saving of Playlists.
 */
public class Audio488008_PlaylistManager extends IntentService {

	/**
	 * Get the prefix for intent actions
	 */
	public static String getActionPrefix() {
		// All action names are built from this prefix, so changing it changes every action the
		// service accepts and every broadcast it sends.
		return "com.fenbelia.sth.Audio488008.PlaylistManager.";
	}

	// actions for intents sent to this service
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	// actions for intents broadcast from this service
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// extras for intents broadcast from this service
	private static final String EXTRA_STATUS = "com.fenbelia.sth.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.fenbelia.sth.PlaylistManager.extra.PLAYLIST_ID";

	// extras for intents handled by this service
	private static final String EXTRA_FILENAME = "com.fenbelia.sth.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenbelia.sth.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.fenbelia.sth.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.fenbelia.sth.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenbelia.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenbelia.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenbelia.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the shared preferences file that holds the status; it is opened with mode 0
	 * (MODE_PRIVATE) both when writing and in getStatus.
	 */
	private static final String STORE_FILE = "com.fenbelia.sth.Audio488008.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Get the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current Playlist. This class keeps its own reference to the
	 * current Playlist so that it can be expanded or saved later.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// static, and accessed from outside this class through the get and set methods
	private static Playlist currentPlaylist;

	// objects for loading, saving and expanding the Playlist
	private volatile Playlist.PlaylistStorage loader;

	private volatile Playlist.PlaylistExpander expander;

	// object for broadcasting our status when complete
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// current status, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio488008_PlaylistManager() {
		super("Audio488008_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,
			String playlistXmlFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio488008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistXmlFilename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; an intent without
		// this extra falls back to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return {@link Playlist} - the Playlist if loaded, or <b>null</b>
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age does not include the time the load
				// itself takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load keeps the status LOADING, and one that finds no data sets
				// ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. A negative age, meaning the timestamp
					// is in the future, is always STALE. For example, with maxAge 86400000 (24 h),
					// a file written 25 h earlier has age 90000000 and is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it as current and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * @param contextWrapper
	 *            the context
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// If no status has been stored yet, UNKNOWN is returned; a stored name is turned back into
		// the enum with valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				STORE_FILE, 0);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Convenience method for checking status from anywhere.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for checking status from anywhere.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for checking status from anywhere.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any intent is handled, so the broadcast methods
		// always find it set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a save in progress is not cancelled when
		// the service is destroyed.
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
		// Each branch sets a working status first, then a final status, and only then broadcasts,
		// because broadcastError and the not-loaded broadcast read the status field.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default limit is one day: for example, a file written 30
				// h ago is STALE, while createLoadIntent passes 0 and accepts it.
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel wins over a result: even if loadPlaylist returned a playlist, it is
					// not made current and CANCELLED_LOADING is broadcast instead.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the Playlist is kept in a field rather than passed in the Intent
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the playlist set by an earlier load or by setCurrentPlaylist; if there is
				// none, the else branch reports ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both conditions must hold to save; a missing filename still passes the first
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// A cancel that arrived before the expansion started stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if(expander != null) {
							String[] fileNames = resources
									.getStringArray(filesResourceId);
							String[] titles = resources
									.getStringArray(titlesResourceId);
							String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResourceId);

							// The expander copies the playlist's metadata so that the built
							// playlist keeps it alongside the added tracks.
							expander.description = playlist.description;
							expander.coverImage = playlist.coverImage;
							expander.author = playlist.author;
							expander.version = playlist.version;

							newPlaylist = expander.addTracks(
									fileNames, titles, descriptions,
									trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// On success AudioService is notified first, then the expanded playlist
						// replaces the current one and is broadcast, and only then is it saved, so
						// a save failure does not undo the expansion.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the Playlist is kept in a field rather than passed in the Intent
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist under the filename given in the intent; savePlaylist
				// sets the final status and broadcasts.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveAsFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent works through the queue one by one, so the cancel flags reach a load or
		// expansion already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand still queues the cancel intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String saveAsFilename) {
		// A null playlist, a null filename or an empty filename all give ERROR_SAVING and an error
		// broadcast carrying that filename.
		if (playlist != null && saveAsFilename != null
				&& !"".equals(saveAsFilename)) {

			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with one that wraps the playlist to save, so
			// onStartCommand and onDestroy act on this save.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					// save then broadcast the result
					loader.save(this, saveAsFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveAsFilename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveAsFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
	}

	/**
	 * The status is kept in the field for this service's broadcasts and in preferences for the
	 * static getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				STORE_FILE, 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes the preferences synchronously, so a getStatus call right after
				// setStatus sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus last set, which is why each caller sets the
		// status before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
