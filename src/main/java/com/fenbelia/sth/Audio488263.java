/*
 * Shows one playlist of audio tracks as a list with player controls, and drives playback through a
 * bound AudioService and download records through a bound AudioCacheService. The playlist either
 * comes from Audio488263_PlaylistManager, which loads saved JSON or expands the track resource
 * arrays, or is built directly from those arrays when they need no expanding. onStart binds both
 * services and registers broadcast receivers, and onStop saves, cancels the cache sync, unbinds
 * and unregisters; broadcasts from the manager, the player and the cache update the playlist
 * field, the rows and the controls in between. Shuffle and repeat modes are stored in shared
 * preferences and read back through getCurrent*Mode. Setting a track as a ringtone, notification
 * or alarm sound passes through a write-settings check and a storage permission request before
 * SetRingtoneService is started.
 */
package com.fenbelia.sth;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the player buttons, for row clicks and for building each
 * row's context menu, so all user input arrives at methods on this class.
 */
public class Audio488263 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;

	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentReachability =
			new AndromoActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog: the title-metadata id is the progress dialog shown while a lookup
	 * runs, and the track-info id is the result dialog that the lookup opens.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TITLE_METADATA = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult only acts when this code
	 * comes back.
	 */
	private static final int ACTIVITY_SET_FILE = 50;

	// Context menu groups
	private static final int RINGTONE_TYPE = 1;
	/**
	 * The ringtone, notification and alarm values are also reused as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was waiting.
	 */
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 3;
	private static final int SHARE_TYPE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	/**
	 * onCreateItemContextMenu only adds the track info, ringtone, notification, alarm and share
	 * groups; the download, play, pause, stop, reset and delete groups are still dispatched by
	 * onContextItemSelected when a menu item carries them, with the item id holding the row
	 * position.
	 */
	private static final int DOWNLOAD_AND_PLAY_TYPE = 11;
	private static final int DOWNLOAD_TYPE = 12;
	private static final int CANCEL_DOWNLOAD_TYPE = 13;
	private static final int PLAY_TYPE = 14;
	private static final int PLAY_ALT_TYPE = 15;
	private static final int PAUSE_TYPE = 16;
	private static final int STOP_TYPE = 17;
	private static final int RESET_TYPE = 18;
	private static final int DELETE_DOWNLOAD_TYPE = 19;

	/**
	 * Assigned in onCreate; receivers and helpers call getAdapter on it directly, so it must be
	 * set before any of them run.
	 */
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	// The refresh menu item
	private MenuItem refreshMenuItem;
		
	private boolean retainingInstance;

	/**
	 * Dark swatch colour from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True only between onServiceConnected and an unbind; bindRequested records that bindService
	 * was already called so onStart does not bind twice, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound;
	
	private boolean bindRequested = false;

	/**
	 * Can be swapped for the service's own playlist object when both describe the same list, so
	 * that index and mode changes made here reach the service too.
	 */
	private Playlist playlist;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * True when the track arrays describe a playlist that the manager must expand; it decides
	 * whether the playlist is loaded and saved through the manager and whether a refresh action
	 * exists, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	private int rotation = -1;

	private boolean autoPlayPending;

	/**
	 * Row to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none, and it is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Set when the refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the animation and the flag is cleared.
	 */
	private boolean startProgressOnReady;

	/**
	 * Visibility for the next blink tick; the blink runnable flips it every time it runs.
	 */
	private boolean blinkVisible = false;

	private SeekBar seekBar;

	/**
	 * Whether the options menu keeps its refresh item; saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	
	private AudioCacheApi pendingService;
	
	/**
	 * -1 until onCreate looks up the app name resource; the share actions use that name when a
	 * track gives no text.
	 */
	int appNameResId = -1;

	/**
	 * The sound type and row waiting for a permission answer; -1 in both means nothing is pending,
	 * and every path that ends the request sets both back to -1.
	 */
	private int permissionRequestCode = -1;

	private int permissionItemIndex = -1;
	
	/**
	 * Starting tints for the controls; applyThemeColors overwrites both when it is given a colour
	 * or resolves one from the toolbar theme.
	 */
	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView titleView;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; comparisons with
	 * the no_track string decide whether a title gets blanked or refilled, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * A single toast is reused so that a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * The most recent cache sync; onStop cancels it so a running pass stops at its next item.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Registered for the cache LOADED broadcast when the cache service connects and unregistered
	 * in onStop.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	
	/**
	 * These four flags gate both adding the matching context menu entries and acting on them when
	 * chosen.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set, and it is saved so a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * The lookup that is running for the progress dialog; cancelling the dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;

	private View trackInfoView;

	/**
	 * When false, the share item is removed from the options menu instead of being shown as an
	 * action.
	 */
	private boolean showShareAction = true;
	
	/**
	 * URI whose stream lookup last produced bad HTML; isNewBadHtml compares against it to skip a
	 * repeat lookup. Being volatile, a write on any thread is visible to the others.
	 */
	volatile String lastBadHtml;

	/**
	 * Scroll offset of the track info text; onSaveInstanceState reads it from the live view and
	 * onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;

	/**
	 * The track info fields hold what the dialog shows; any null or empty one hides its heading,
	 * divider line and text.
	 */
	String trackInfoTitle;

	String trackInfoArtist;
	
	String trackInfoAlbum;
	
	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;
	
	/**
	 * The item whose track info lookup is pending; it is saved as a parcelable so a recreated
	 * activity can restart the lookup, and null means no lookup is pending.
	 */
	AudioItem trackInfoItem;

	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference to the service; if that reference is gone
			// audioService stays null and the steps below that need it are skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first so that they already reflect the service before the
			// playlist handoff below.
			updatePlaybackUi();
			// A service already paused on this playlist means the time text should blink straight
			// away.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) { blinkTimer.start(); }
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes this activity's list,
				// with retries reset and continuation switched off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
				} else {
					// Is the service holding this playlist?
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Yes - set the playlist to the service's object
						// so that playlist changes are also changes to it
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setContinuePlayback(false);
						// Replace the list adapter's playlist
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play runs here because starting a track needs the service; the
				// values are cleared so refreshPlaylistView does not start it a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn last because getCurrent*Mode can fall back to the playlist or
			// the service chosen above.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it registers for the LOADED broadcast and starts
	 * a sync of the rows' records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The saved records load after this; once they have, the receiver syncs the rows again.
			IntentFilter loadedFilter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.LOADED");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver is registered before selectKey so a LOADED broadcast that the key
			// change causes is not missed.
			broadcastManager.registerReceiver(cacheReceiver, loadedFilter);
			cacheService.selectKey("audio_cache.dat");
			cacheService.mergeAndDelete("Audio488263_cache.dat");
			// The rows' cache records are brought in line with the cached files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = Audio488263.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The connection is gone, so the cache service reference used for pending work is
			// dropped as well.
			pendingService = null;
		}
	};

	// Toggles the current time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks that arrive before the time view has been looked up do nothing and leave
			// blinkVisible unchanged.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a missing file triggers expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean reloading;
			String action = intent.getAction();
			if ("com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares against the old list:
				// true when the service has no playlist or is holding the one this screen showed.
				reloading = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				// The current modes are read before the swap, so the incoming playlist takes on
				// the user's modes rather than whatever was stored with it.
				repeatMode = getCurrentRepeatMode();
				shuffleMode = getCurrentShuffleMode();
				Playlist playlistFromManager = Audio488263_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist can return without handing over the new list when the
					// service holds a different playlist; the reloading branch below still gives
					// the list to a service that was idle or on this playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					// The loaded playlist is saved again here; the expanded branch skips this
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (reloading) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// Same blink check as on connect, since the new list may be the one the
					// service is paused on.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) { blinkTimer.start(); }
						}
					}
				}
			} else if ("com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist file hasn't been loaded, it needs to be expanded
				expandPlaylist();
			} else if ("com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist has been expanded
				reloading = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getCurrentRepeatMode();
				shuffleMode = getCurrentShuffleMode();
				Playlist playlistFromManager = Audio488263_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (reloading) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The animation stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.sth.Audio488263.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.example.sth.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the extra holds a name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Only a failed expansion ends the refresh animation; other error statuses
						// leave the UI unchanged.
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache's saved records have loaded: the rows' records are synced as on connecting.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = Audio488263.this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Updates the player controls from the audio service broadcasts: state changes, seek position,
	 * now-playing text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String positionText;
			int seekPosition;
			String error;
			AudioService.PlaybackState state;
			String trackTitle;
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so the controls here only ever
			// reflect this playlist.
			if (!isPlayingThisPlaylist()) { return; }
			if ("com.example.sth.broadcast.STATE_CHANGED".equals(action)) {
				// Gets STATE value (required)
				String stateString = intent.getStringExtra("com.example.sth.extra.STATE");
				intent.getIntExtra("com.example.sth.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						// onStop clears seekBar, so it is looked up again before being reset.
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop, unless it already shows the no_track text,
					// which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// A track being prepared takes the service's now-playing text, shows the pause
				// button and resets the position to the start.
				case Preparing:
					if (audioService != null) {
						trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) { blinkTimer.start(); }
					break;
				default:
					break;
				}
				// Every state change redraws all rows so each row can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.example.sth.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until updatePlaybackUi or a stop has found the seek
				// bar.
				if (seekBar != null) {
					// Gets POSITION value
					seekPosition = intent.getIntExtra(
							"com.example.sth.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				}
			} else if ("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				trackTitle = intent.getStringExtra("com.example.sth.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; otherwise, when the service is
				// stopped and the title is not no_track, the text is blanked, matching the Stopped
				// handling.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.example.sth.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.sth.broadcast.ERROR".equals(action)) {
				// Gets error message
				error = intent.getStringExtra("com.example.sth.extra.ERROR_MESSAGE");
				if (error != null) {
					// The error message is shown in the title view in place of the track title.
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.sth.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.sth.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Brings the cache records of this playlist's rows in line with the files on storage and with
	 * what the audio service is doing, off the main thread; the result says whether any record
	 * changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio488263 audio;

		@Override
		protected final Object doInBackground(Object[] data) {
			Playlist servicePlaylist;
			boolean isSameTrack;
			String uri;
			int count;
			boolean isSamePlaylist;
			boolean keepFiles, downloadQueued;
			Boolean result;

			result = false;
			// Without a playlist or a bound cache the pass does nothing and reports no change.
			if (audio.playlist != null && audio.cacheService != null) {
				// Both settings are read once, so every row in a pass is judged against the same
				// storage and queue settings.
				keepFiles = CacheSettings.isStorageAvailable();
				downloadQueued = CacheSettings.downloadQueued();
				CacheItem.CacheState status;
				if (audio.audioService != null) {
					servicePlaylist = audio.audioService.getPlaylist();
					// If the service is playing this playlist, compare the
					// items with the service's current item; otherwise
					// compare with an empty item
					isSamePlaylist = audio.playlist.isSamePlaylist(servicePlaylist);
					AudioItem currentItem = (isSamePlaylist ?
							audio.audioService.getCurrentItem() :
								AudioItem.empty());
					// Get all the items in this playlist
					count = audio.playlist.size();
					for (int position = 0; position < count; position++) {
						// Checked for each row so that cancel from onStop ends the pass at the
						// next row.
						if (isCancelled()) { break; }
						AudioItem item = audio.playlist.getItem(position);
						if (item == null) { continue; }
						uri = item.uri;
						isSameTrack = item.isSameTrack(currentItem);
						if (audio.cacheService.hasItem(uri)) {
							CacheItem listItem = audio.cacheService.getItem(uri);
							// If the storage is not available, or the
							// file is missing, mark the item as not complete
							if (listItem.cached) {
								if (!keepFiles || (audio.cacheService == null ||
										listItem.fileName == null || listItem.fileName.length() == 0 ||
										!(new File(audio.cacheService.getItemPath(listItem.fileName)).exists()))) {
									audio.cacheService.setItemComplete(uri, false);
									result = true;
								}
							} else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepFiles && (audio.cacheService != null &&
										listItem.fileName != null && listItem.fileName.length() > 0 &&
										(new File(audio.cacheService.getItemPath(listItem.fileName)).exists()))) {
									audio.cacheService.setItemComplete(uri, true);
								} else {
									audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							status = listItem.state;
							// If downloadQueued() returns true, download
							// any queued files
							if (downloadQueued) {
								if (status == CacheItem.CacheState.QUEUED) {
									// Only remote, non-live items are queued for download; local
									// files and live streams are left as they are.
									if (item.isRemote() && !item.type.isLiveStream()) {
										audio.cacheService.download(item.uri);
									}
								}
							}
							// Items marked as playing or streaming that
							// are not the current track are stopped
							if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING)) {
								// A row still marked playing or streaming is set to STOPPED unless
								// it is the service's current track in this same playlist.
								if (!isSamePlaylist || !isSameTrack) {
									audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// This runs whether or not the cache already had a record for the URI, so
						// the current track always gets its live state.
						if (isSamePlaylist && isSameTrack) {
							CacheItem.CacheState newState;
							// If the service is playing this item, set its
							// status to "Playing" or "Streaming" - otherwise
							// if it is paused, set status to "Paused"
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
								audio.cacheService.setItemStatus(uri, newState);
								result = true;
							} else if (audio.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
								audio.cacheService.setItemStatus(uri, newState);
								result = true;
							}
						}
					}
				} else {
					// Get all the items in this playlist
					count = audio.playlist.size();
					for (int position = 0; position < count; position++) {
						if (isCancelled()) { break; }
						AudioItem item = audio.playlist.getItem(position);
						if (item == null) { continue; }
						uri = item.uri;
						if (audio.cacheService.hasItem(uri)) {
							CacheItem listItem = audio.cacheService.getItem(uri);
							// If the storage is not available, or the
							// file is missing, mark the item as not complete
							if (listItem.cached) {
								if (!keepFiles || (audio.cacheService == null ||
										listItem.fileName == null || listItem.fileName.length() == 0 ||
										!(new File(audio.cacheService.getItemPath(listItem.fileName)).exists()))) {
									audio.cacheService.setItemComplete(uri, false);
									result = true;
								}
							} else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepFiles && (audio.cacheService != null &&
										listItem.fileName != null && listItem.fileName.length() > 0 &&
										(new File(audio.cacheService.getItemPath(listItem.fileName)).exists()))) {
									audio.cacheService.setItemComplete(uri, true);
								} else {
									audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast never yields null.
			Boolean changed = (Boolean)result;
			// Reload the recycler view
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

 		@Override
 		protected final void onCancelled() {
 		}
 	}

	/**
	 * The view is looked up on first use because the controls are inflated from a ViewStub; if the
	 * view is missing the call does nothing.
	 */
	final private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Clearing startProgressOnReady here means a later onCreateOptionsMenu will not restart the
	 * animation.
	 */
	private final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * statusText is stored even if the view cannot be found, so the saved state still carries the
	 * latest title.
	 */
	private final void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The view is forced visible after stopping, because the timer may have stopped on a tick that
	 * hid it.
	 */
	private final void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	final private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes the row the playlist's current index, then asks the service to play it. The item comes
	 * from the adapter, so a position with no row returns early, though the playlist index has
	 * already moved. Without a service nothing starts.
	 */
	final private void playTrackAt(int position) {
		Intent intent;
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null) { return; }
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setContinuePlayback(false);
			intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.example.sth.extra.TRACK_INDEX",
					position);
			// The play request goes through startService so playback does not depend on this
			// activity staying bound.
			startService(intent);
			// Clearing titleView makes updatePlaybackUi treat the title as unset and refill it
			// with the new track's text.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not yet bound, the same play intent is used to bind; onServiceConnected
				// then refreshes the controls.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Hands the given playlist to the service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service on the track it is already playing when it is given a replacement
		// list. For example, if the service is on item X at index 3 and the new list has X at
		// index 5, the new list's current index becomes 5. Callers assign playlist before calling,
		// so the content test compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.sameContent(playlist)) {
					// A service holding a different playlist is left alone and is not given the
					// new list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only while it still points at the
					// service's current item; otherwise the item is looked up in the new list,
					// first directly and then by URI, and -1 means it was not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves that list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service holds a playlist, even when the
				// content matched and no index was searched.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getCurrentShuffleMode());
		updateRepeatIndicator(getCurrentRepeatMode());
	}
	
	final void showTrackInfo(final AudioItem item, final PlaylistInfo info) {
		// The dialog work is posted to the handler, which was created with the activity on its
		// thread, whatever thread the result arrives on.
		// Clearing these first means the lookup is finished, so cancelling the progress dialog
		// finds nothing to cancel and onSaveInstanceState stores no pending item.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						String dialogTitle;
						String shoutcast;
						// Step one: remove the progress dialog if it exists
						removeDialog(DIALOG_TITLE_METADATA);
						// Step two: save the metadata to be displayed in the dialog
						if (info != null && info != PlaylistInfo.empty()) {
							String separator = System.getProperty("line.separator");
							if (info.getStreamTitle().length() > 0) {
								// A stream title is placed under the track title after a blank
								// line, so the dialog heading shows both.
								dialogTitle = item.title + separator +
										separator + info.getStreamTitle();
							} else {
								dialogTitle = item.title;
							}
							// The server block is built as five lines: online or offline status,
							// current and unique listeners, peak listeners, maximum listeners and
							// bitrate, each from a formatted string resource.
							shoutcast = getString(info.online != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
									separator +
									getString(R.string.metadata_current_listeners,
											info.currentListeners,
											info.uniqueListeners) +
									separator +
									getString(R.string.metadata_peak_listeners,
											info.peakListeners) +
									separator +
									getString(R.string.metadata_max_listeners,
											info.maxListeners) +
									separator +
									getString(R.string.metadata_bitrate,
											info.bitrate);
						} else {
							// A missing or empty info result still shows the dialog, with only the
							// item title and no server block.
							dialogTitle = item.title;
							shoutcast = "";
						}
						trackInfoTitle = dialogTitle;
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// A fresh dialog always starts scrolled to the top.
						trackInfoScrollY = 0;
						// Step three: show the track info dialog
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(item.uri);
					}
				});
		}
	}
	
	/**
	 * Builds the text that is shared for a track. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)". When the item is shareable, a space and its URI follow. An
	 * item with no title uses only its URI, and with neither (or a null item) the result is empty.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			boolean hasTitle = (item.title != null && item.title.length() > 0);
			boolean hasArtist = (item.artist != null && item.artist.length() > 0);
			boolean hasAlbum = (item.album != null && item.album.length() > 0);
			boolean hasYear = (item.year != null && item.year.length() > 0);
			if (hasTitle) {
				description = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					// With no artist the album leads, so title "Song", album "B" and year "1999"
					// give "Song (B, 1999)"; a year alone gives "Song (1999)".
					if (hasArtist) {
						description += item.artist;
						if (hasAlbum) {
							description += ", " + item.album;
						}
						if (hasYear) {
							description += ", " + item.year;
						}
					} else if (hasAlbum) {
						description += item.album;
						if (hasYear) {
							description += ", " + item.year;
						}
					} else if (hasYear) {
						description += item.year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		// The description is set into the listening_to string; only an empty description gives an
		// empty result, which callers replace with the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Second step of setting a sound: needs storage write permission. The type and row are
	 * remembered first so the permission callback can finish the job. If permission is missing it
	 * either explains and then asks, or asks at once with the type as the request code; if it is
	 * already granted the sound is set and the pending values are cleared.
	 */
	final private void setSoundWithPermission(final int type, final int index) {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = type;
		permissionItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation to the user; the permission is
				// requested if the user accepts it
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK requests the permission with the remembered type as request code;
						// Cancel or any other button drops the pending request.
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio488263.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No explanation needed, request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, type);
			}
		} else { // permission is granted
			// Maps the menu type to the RingtoneManager type; any other value does nothing.
			switch (type) {
			case RINGTONE_TYPE:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_TYPE:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_TYPE:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Finishes a storage permission request using the row remembered in permissionItemIndex; a
	 * denial or an empty result does nothing. The pending values are cleared afterwards whatever
	 * the code was.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_TYPE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;
		
		case NOTIFICATION_SOUND_TYPE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;
		
		case ALARM_SOUND_TYPE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	final private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.example.sth.Audio488263.PlaylistManager.action.LOAD",
				null, this, Audio488263_PlaylistManager.class);
		intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME",
				"Audio488263_playlist.json");
		intent.putExtra("com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the save request is
	 * sent, and the manager saves under the same file name that loadPlaylist reads.
	 */
	final private void savePlaylist() {
		Intent intent = new Intent(
				"com.example.sth.Audio488263.PlaylistManager.action.SAVE",
				null, this, Audio488263_PlaylistManager.class);
		intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME",
				"Audio488263_playlist.json");
		Audio488263_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and to save it
	 * afterwards. An empty playlist carrying the id, load mode, current modes and this class name
	 * is published first; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which
	 * both stop the refresh animation started here.
	 */
	final private void expandPlaylist() {
		Intent intent = new Intent(
				"com.example.sth.Audio488263.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio488263_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio488263/playlist_2";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = getCurrentRepeatMode();
		expander.className = this.getClass().getName();
		Audio488263_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.sth.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio488263_track_files);
		intent.putExtra("com.example.sth.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio488263_track_titles);
		intent.putExtra("com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio488263_track_descriptions);
		intent.putExtra("com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio488263_track_types);
		intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME",
				"Audio488263_playlist.json");
		intent.putExtra("com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then returns to
	 * the saved scroll position. A pending auto-play starts only when the service is stopped, or
	 * paused on another playlist, so it never interrupts something playing; e.g. with another list
	 * playing the request is dropped and autoPlayTrack reset to -1.
	 */
	final private void refreshPlaylistView() {
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio488263));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}
		restoreListPosition();
		if (playlist == null || audioService == null) { return; }
		if (autoPlayTrack >= 0) {
			boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * One preference file holds both saved modes, under the PLAYLIST_MODE and REPEAT_MODE keys.
	 */
	final private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.example.sth.AudioActivity", Context.MODE_PRIVATE);
	}
	
	final private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// The default is a real enum name, so the result is null only when no preferences
			// object is returned; valueOf throws if a stored name is not a ShuffleMode.
			String valueName = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			value = Playlist.ShuffleMode.valueOf(valueName);
		}
		return value;
	}
	
	/**
	 * The saved mode wins; only without preferences does it fall back to the playlist, then the
	 * service, then SEQUENTIAL.
	 */
	final private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode value = getSavedShuffleMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	final private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode value = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String valueName = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			value = Playlist.RepeatMode.valueOf(valueName);
		}
		return value;
	}
	
	/**
	 * Same order as the shuffle mode: saved value, then playlist, then service, then OFF.
	 */
	final private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode value = getSavedRepeatMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	/**
	 * Sets the mode on the local list and on the service's list, and shuffles each when the mode
	 * is SHUFFLE. The service list is not shuffled again when it is the same object as the local
	 * one, so one list is never shuffled twice. The mode is then saved and shown.
	 */
	final private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean hasOtherTracks = (playlist != null ?
						!servicePlaylist.isSameObject(playlist) : true);
				if (hasOtherTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getCurrentShuffleMode call right after already
				// sees the new mode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The service is told through setRepeatMode while the local list only gets its field set; the
	 * mode is then saved so it wins on the next read.
	 */
	final private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True only when the service exists and holds a playlist that isSamePlaylist accepts as this
	 * activity's.
	 */
	final private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when the user returns from the write settings screen
		if (requestCode == ACTIVITY_SET_FILE) {
			// Returning from the write-settings screen with the permission granted continues to
			// the storage permission step for the remembered row; without it the pending request
			// is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					setSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Handles the player buttons and the two mode indicators by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service each time and plays the playlist's
				// current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist  != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.example.sth.extra.TRACK_INDEX",
						currentIndex);
				intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist it moves tracks itself; otherwise only the
			// local current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with any other value treated as
			// SHUFFLE and turned off.
			switch (getCurrentShuffleMode()) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			case SHUFFLE:
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
			// own toast.
			switch (getCurrentRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) { return; }
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		// Positions outside the playlist get no menu at all; a null item still gets the sound and
		// share entries under a generic title.
		if (playlist == null || !playlist.isValidIndex(position)) { return; }
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is only offered on devices with phone service, as setSound requires.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(RINGTONE_TYPE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_SOUND_TYPE, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ALARM_SOUND_TYPE, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(SHARE_TYPE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context menu choice on its group id, with the item id as the row position.
	 * Items with id -1 and unknown groups go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		final AudioItem audioItem;
		PendingIntent pending;
		Intent intent;
		switch (item.getGroupId()) {
		case CONTEXT_TRACK_INFO: {
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_TITLE_METADATA);
				}
			}
		} break;
		case RINGTONE_TYPE: {
			if (ringtoneMenuEnabled) {
				// Setting a sound is a two-step check: the write-settings permission is obtained
				// first through requestWriteSettings, then the storage permission in
				// setSoundWithPermission.
				if (canWriteSettings()) {
					setSoundWithPermission(RINGTONE_TYPE, id);
				} else {
					requestWriteSettings(RINGTONE_TYPE, id);
				}
			}
		} break;
		case NOTIFICATION_SOUND_TYPE: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(NOTIFICATION_SOUND_TYPE, id);
				} else {
					requestWriteSettings(NOTIFICATION_SOUND_TYPE, id);
				}
			}
		} break;
		case ALARM_SOUND_TYPE: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(ALARM_SOUND_TYPE, id);
				} else {
					requestWriteSettings(ALARM_SOUND_TYPE, id);
				}
			}
		} break;
		case SHARE_TYPE: {
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String msg = describeItem(audioItem);
						// When the item yields no text, the share message names the app instead.
						if (msg.length() == 0) {
							String appName = AppUtils.getAppName(this, appNameResId);
							msg = getString(R.string.listening_to, appName);
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
		} break;
		case DOWNLOAD_TYPE: {
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						// Add the item to the download queue
						if (!audioItem.type.isLiveStream()) {
							// A bound cache service is called directly; otherwise the same
							// download is sent as an intent to the cache service with autoplay
							// off.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								intent = new Intent(
										"com.fenbelia.sth.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.fenbelia.sth.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
		} break;
		case DOWNLOAD_AND_PLAY_TYPE: {
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							// Download the item and play it when it is done
							int reqCode = NotificationIds.nextId();
							Playlist listToOpen = playlist;
							String title = audioItem.title;
							intent = new Intent("com.example.sth.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.example.sth.extra.TRACK_INDEX",
									id);
							intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
							if (listToOpen != null) {
								intent.putExtra("com.example.sth.extra.PLAYLIST_ID",
										listToOpen.id);
							}
							intent.putExtra("com.example.sth.extra.PLAYLIST_MANAGER_PREFIX",
								Audio488263_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.example.sth.extra.TITLE", title);
							}
							Intent loadIntent = Audio488263_PlaylistManager.createLoadIntent(this,
								"Audio488263_playlist.json");
							intent.putExtra("com.example.sth.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(),
										loadIntent, 0));
							// Without a pending intent nothing is downloaded and the user is told
							// the audio service could not be started.
							pending = PendingIntent.getService(this, reqCode, intent, 0);
							if (pending != null) {
								if (cacheService != null) {
									cacheService.downloadWithOptions(
										audioItem.uri, false, true, pending);
								} else {
									intent = new Intent(
											"com.fenbelia.sth.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.fenbelia.sth.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", true);
									intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT",
										pending);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		} break;
		case CANCEL_DOWNLOAD_TYPE: {
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Remove the item from the download queue
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		} break;
		case DELETE_DOWNLOAD_TYPE: {
			if (playlist != null) {
				audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Delete the downloaded item
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					} else {
						intent = new Intent(
								"com.fenbelia.sth.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.fenbelia.sth.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
		} break;
		case PLAY_TYPE:
		case PLAY_ALT_TYPE: {
			playTrackAt(id);
			getEventName();
			getActivityTitleForAnalytics();
		} break;
		case PAUSE_TYPE: {
			if ( playlist != null) {
				// Pause and stop only act when the row is the current track of the playlist the
				// service holds; other rows are ignored.
				if (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(id)) {
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		} break;
		case STOP_TYPE: {
			if ( playlist != null) {
				if (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(id)) {
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		} break;
		case RESET_TYPE:
			if (playlist != null && audioService != null) {
				// For the current track the service seeks to the start and the cached progress is
				// zeroed; for any other row only the cached progress is zeroed, and only when the
				// cache is bound.
				boolean playThisPlaylist =
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(id));
				boolean redraw = false;
				if (playThisPlaylist) {
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					audioService.seekTo(0);
					// Set its progress to zero
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
					}
					redraw = true;
				} else if (cacheService != null) {
					String uri = playlist.getItemUri(id);
					cacheService.setItemProgress(uri, 0);
					redraw = true;
				}
				if (redraw) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and the list, restores saved state, then gets the playlist: through the
	 * manager when it must be expanded, or built straight from resources. The ViewStub is inflated
	 * before any button is looked up, since the buttons live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isTrackInfoPending = false;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio488263_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place, so onToolbarSwatchReady can still
			// find the controls by id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previous = (ImageButton)findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
			
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// This enhances performance when the data for the recycler
		// view does not change the size of the layout
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the app name has not been looked up yet.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Restore saved instance state

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running when the activity was destroyed.
			if (trackInfoItem != null) { isTrackInfoPending = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressOnReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no auto-play row.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested through loadPlaylist and
		// arrives later as a broadcast, while a plain one is built at once from the resource
		// arrays and shown.
		if (!Audio488263_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio488263_track_types,
					R.array.Audio488263_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				// Unless track info is being restored, a saved playlist
				// younger than a day is used
				if (!showingTrackInfo && !isTrackInfoPending) {
					// maxAge 0 is passed while track info is being restored, and one day
					// otherwise.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio488263/playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio488263_track_files,
						R.array.Audio488263_track_titles, R.array.Audio488263_track_descriptions,
						R.array.Audio488263_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getCurrentShuffleMode();
				resourceExpander.repeatMode = getCurrentRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else { // The playlist manager is loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio488263_track_types,
						R.array.Audio488263_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio488263_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		WindowManager wManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The framework creates each dialog once and reuses it until removeDialog, so the track info
	 * view is kept in trackInfoView for onPrepareDialog to fill. The progress dialog is removed
	 * after every lookup and rebuilt for the next one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		} break;
		case DIALOG_TITLE_METADATA: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup and forgets the
					// pending item, so nothing is saved for it; once showTrackInfo or
					// clearTrackInfo has cleared the task there is nothing to cancel.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TITLE_METADATA);	
					}
				}
			});
		} break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the track info dialog it fills the views from the saved
	 * fields. For the progress dialog it starts the lookup that fits the item, so the lookup
	 * begins whenever that dialog is shown, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View descriptionLine;
		View descriptionHeading;
		View shoutcastLine;
		View albumLine;
		View artistLine;
		View yearLine;
		super.onPrepareDialog(id, dialog);
		// The track info views are filled only while showingTrackInfo is set and the dialog's view
		// exists.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;
						// A missing or empty title shows the track_has_no_title text rather than a
						// blank heading.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							title = getString(R.string.track_has_no_title);
						} else {
							title = trackInfoTitle;
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					} else {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					} else {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					} else {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					} else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					} else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the scroll position once the dialog is laid out
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has been laid
								// out; scrolling earlier would be clamped to an unmeasured view.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == DIALOG_TITLE_METADATA) {
			final AudioItem item = trackInfoItem;
			// With no pending item, for instance after the lookup was already cleared, a
			// NoTrackInfoRunnable is posted in place of a lookup.
			if (item == null) {
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
				return;
			}
			if (item.type.isLiveStream()) {
				// Look up the stream metadata unless the last lookup
				// for this URL returned bad HTML
				if (isNewBadHtml(item.uri)) {
					MetadataListener metadataSearchListener = new
							MetadataListener(this, item);
					MetadataTask metadataTask = new
							MetadataTask(metadataSearchListener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, PlaylistInfo.empty());
				}
			} else {
				TrackInfoListener trackInfoSearchListener = new
						TrackInfoSearchListener(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask assetTrackInfoTask = new
							AssetTrackInfoTask(trackInfoSearchListener);
					trackInfoTask = assetTrackInfoTask;
					try {
						// Asset paths are relative to the playlist folder when it has one; for
						// example folder "music" and URI "a.mp3" open "music/a.mp3".
						String assetsPath = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetsPath = folder + "/" + assetsPath;
						}
						AssetFileDescriptor assetFd = getAssets().openFd(assetsPath);
						assetTrackInfoTask.execute(new AssetFileDescriptor[] { assetFd });
					} catch (IOException ioe) {
						ioe.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this, item));
						}
					}
				} else {
					// Any other item is looked up from its URI through StreamInfoTask.
					StreamInfoTask streamInfoTask = new
							StreamInfoTask(trackInfoSearchListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * True when the URI differs from the last bad-HTML URI or none is recorded; a null URI gives
	 * false. For example, with lastBadHtml "x", the URI "y" gives true and "x" gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNew = false;
		if (uri != null) {
			isNew = (lastBadHtml == null ||
					!lastBadHtml.equals(uri));
		}
		return isNew;
	}

	/**
	 * Ends the lookup, as showTrackInfo does: cancelling the progress dialog then finds nothing to
	 * cancel and onSaveInstanceState stores no pending item.
	 */
	final void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Nothing to do before showDialog: onPrepareDialog fills the views of the dialog it shows. */
	final void updateTrackInfoViews() {
	}

	/** A newly shown track info starts at the top, as in showTrackInfo. */
	final void resetTrackInfoFields() {
		// A newly shown track info starts at the top, as in showTrackInfo.
		trackInfoScrollY = 0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu, this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible; an animation requested before
		// the menu existed is started now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * Any running lookup is cancelled and the pending item and service reference dropped, so
	 * nothing refers back to the finished activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String nowPlayingText;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so restoreListPosition can return to it
			// when the refreshed playlist is shown.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String messageText = "";
			// With a track in the service, the share text is its now-playing text plus its URI
			// when remote; otherwise it describes this playlist's current item. An empty result
			// falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					messageText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem serviceItem = audioService.getCurrentItem();
				if (serviceItem != null && serviceItem.isRemote()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += serviceItem.uri;
				}
			} else { // Not playing or hasTrack() returns false
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = describeItem(playlist.getCurrentItem());
				}
			}
			String shareMessage = messageText;
			if (shareMessage.length() == 0) {
				String appName = AppUtils.getAppName(this, appNameResId);
				shareMessage = getString(R.string.listening_to, appName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(sendIntent);
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) { return super.onOptionsItemSelected(item); }
		return true;
	}

	@Override
	public void onPause() {
		// The list position is saved whenever the activity leaves the foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode(); 
				MenuItem modeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);	
				if (modeItem != null) { modeItem.setChecked(true); }
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode(); 
				int modeId;
				switch (repeatMode) {
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					modeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = submenu.findItem(modeId);	
				if (modeItem != null) { modeItem.setChecked(true); }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Get the parent class names
		Resources resources = getResources();
		String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: a manager status of EXPANDED
		// re-expands, while SAVED reloads a saved file up to one day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio488263_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the previously stored value is not written.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service without starting it, and starts then binds the cache service so that
	 * it keeps running after the activity unbinds. Each receiver is registered only if it is not
	 * already, and the controls are refreshed at the end.
	 */
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter stateFilter;
		IntentFilter ringtoneFilter;
		IntentFilter playlistFilter;
		Intent intent;
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.example.sth.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			intent = new Intent("com.fenbelia.sth.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register the receiver
			stateFilter = new IntentFilter(
					"com.example.sth.broadcast.STATE_CHANGED");
			stateFilter.addAction(
					"com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction(
					"com.example.sth.broadcast.POSITION_CHANGED");
			stateFilter.addAction(
					"com.example.sth.broadcast.TRACK_CHANGED");
			stateFilter.addAction(
					"com.example.sth.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			ringtoneFilter = new IntentFilter(
					"com.example.sth.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.example.sth.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			playlistFilter = new IntentFilter(
					"com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.example.sth.Audio488263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.example.sth.Audio488263.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Reverses onStart: an expandable playlist is saved unless the manager is already saving or
	 * expanding, the sync is cancelled, both services are unbound and all receivers removed. The
	 * cached title and seek bar views are cleared so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio488263_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		broadcastManager.unregisterReceiver(cacheReceiver);

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A dark swatch colour of -1 leaves the controls background as it was; the primary colour is
	 * always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user seek; progress set by code returns here at once.
			if (!fromUser) { return; }
			// Seeking reaches the service only when it plays this playlist, but the time text
			// follows the drag either way.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				String timeText = TimeFormatter.format(progress);
				setCurrentTimeText(timeText);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Reads the first visible row from the activity's own preferences, with 0 when nothing has
	 * been saved.
	 */
	final private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	final private void saveListPosition() {
		if (layoutManager == null) { return; }
		// NO_POSITION, when no row is fully visible, is stored as 0; the player state and current
		// track index are saved with it when there is a playlist.
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == RecyclerView.NO_POSITION) {
			firstPosition = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488263_activity_title);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}
	
	/**
	 * First step of setting a sound: asks the user to grant write-settings. OK opens the system
	 * screen for this package and onActivityResult picks up the answer; Cancel or dismissing drops
	 * the pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		permissionRequestCode = type;
		permissionItemIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					Uri uri;
					uri = Uri.parse("package:" + getPackageName());
					intent.setData(uri);
					startActivityForResult(intent, ACTIVITY_SET_FILE);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button value passed to
	 * onClick.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the row
	 * holds an item, that the item is not a live stream, and that a ringtone is only set on a
	 * phone; the first failing check shows its own toast. Otherwise SetRingtoneService is started
	 * with the item, the playlist folder and the sound type.
	 */
	private void setSound(int index, int type) {
		Intent intent;
		// The ringtone file is written to external storage
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (type != RingtoneManager.TYPE_RINGTONE || hasPhoneService()) {
							// Start the SetRingtoneService
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private final boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M the write-settings permission is granted at install, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	private final boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device whose telephony service cannot be obtained is treated as having phone service.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private final static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private final void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null) { return; }
		int color;
		// SHUFFLE keeps whatever drawable is already set and only tints it with the primary
		// colour; SEQUENTIAL resets the drawable and uses the secondary colour.
		switch (mode) {
		case SEQUENTIAL:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	private final void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) { return; }
		int color;
		// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
		// drawable, with OFF in the secondary colour and the others in the primary colour.
		switch (mode) {
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets primaryColor from the given colour, or from the toolbar theme when -1 is passed; if
	 * that theme does not resolve, the earlier primaryColor stays. secondaryColor starts equal to
	 * primary and is then derived from the theme. The controls are tinted: the indicators with the
	 * secondary colour, all else with the primary.
	 */
	private final void applyThemeColors(int color) {
		int attr;
		if (color == -1) {
			attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeContext(this, attr));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemeContext(this, attr), this.primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * Redraws the controls from the service. When the service is missing or on another playlist
	 * everything is reset to "0:00" and no_track. Otherwise the seek bar range is the track
	 * duration, the title is refilled only when unset or no_track, a position or duration of -1 is
	 * shown as "0:00", and the progress updater is scheduled while playing.
	 */
	private final void updatePlaybackUi() {
		String trackTitle;
		int duration;
		int time;
		String timeText;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
				return;
			}
			// Audio service exists and it's playing this playlist
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					// Set the track title if it has not been set,
					// or if the currently set value is "No current track"
					trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				time = audioService.getPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					timeText = TimeFormatter.format(time);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which keeps rescheduling itself while the
					// service is playing.
					seekBar.postDelayed(progressUpdater, 1000);	// 1 second delay (1000 milliseconds)
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(onSeekBar);
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while playing this playlist and the play button shows in every
	 * other case, so when both views exist exactly one of them is visible.
	 */
	private final void updatePlayPauseButtons(boolean playing) {
		int visibility;
		if (playing && isPlayingThisPlaylist()) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(visibility == View.GONE ?
					View.VISIBLE : View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visibility);
		}
	}

	// Seek bar progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			String timeText;
			if (audioService == null) { return; }
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Empty or null messages are ignored.
	 */
	private final void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
