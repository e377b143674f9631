/*
 * Shows one audio playlist in a RecyclerView under a control bar and drives playback by sending
 * intents to a bound AudioService, redrawing the bar and rows from the service's state broadcasts.
 * onStart binds the audio and cache services and registers local broadcast receivers; onStop
 * undoes all of that and, for an expandable playlist, asks the playlist manager service to save
 * it. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio488521_PlaylistManager, whose broadcasts hand the result over through a static getter.
 * Shuffle and repeat modes are kept in shared preferences and written both to the shown playlist
 * and to the service's. Row context menus set sounds after permission checks, share a track, fetch
 * track details into dialogs and manage downloads through AudioCacheService, while CacheSyncTask
 * keeps the rows' cache records in line with the files on disk and the player.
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
 * Acts as the click listener for the control bar buttons and as the row click and row context-menu
 * listener that AudioListAdapter calls back. The service connections, the local broadcast
 * receivers and the lifecycle callbacks all run on the main thread and share the fields below;
 * only CacheSyncTask.doInBackground reads them from a worker thread.
 */
public class Audio488521 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; the scroll
	 * position, track and state keys below go instead to the activity's own file from
	 * getPreferences.
	 */
	private static final String PREFS_NAME = "com.fenbelia.sth.AudioActivity";
	/**
	 * Index of the first fully visible row, written by saveListPosition and read by
	 * restoreListScroll to put the list back where the user left it.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Written by saveListPosition together with STATE_KEY, from the playlist's current index and
	 * the name of its player state.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * The shuffle mode is stored under this key as its enum name; a missing entry reads back as
	 * SEQUENTIAL.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * The repeat mode is stored under this key as its enum name; a missing entry reads back as
	 * OFF.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String STATE_KEY = "playerState";
	private static boolean firstRun = true;
	/**
	 * One checker is shared by every instance of this class and is asked by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color of the control bar, taken from the toolbar palette swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved in onSaveInstanceState and compared against the no_track placeholder by
	 * refreshPlayerUi and the state receiver.
	 */
	private String statusText;
	/**
	 * Set from the binder's service reference on connection; that reference can yield null, so
	 * every use checks for null. onServiceDisconnected clears only the bound flag, and onDestroy
	 * sets this back to null.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when the field is null, and onStop unregisters it and sets the field back
	 * to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest cache reconciliation pass, started when the cache service connects and again on the
	 * cache's loaded broadcast; onStop cancels it.
	 */
	private Audio488521.CacheSyncTask cacheSyncTask;
	/**
	 * Registered for the cache's loaded broadcast when the cache service connects, and
	 * unregistered in onStop.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	/**
	 * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved across recreation and reapplied after
	 * layout in onPrepareDialog; it is 0 for each newly shown info.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are filled by setStreamTrackInfo or restored from saved state; each
	 * one left null or empty hides its whole section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched behind the progress dialog. It survives recreation as a
	 * parcelable and is cleared once the lookup delivers, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Holds the URI of the last live stream whose metadata page could not be read; isDifferentFromLastBad
	 * is false for it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist has to be expanded through the playlist
	 * manager service; it then drives loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the audio service are
	 * present; onServiceConnected and refreshList clear it after acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null while no options menu exists or when refreshNeeded is false and
	 * the item was removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be on screen; its OK button and its cancel
	 * clear it, and onCreate restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. isSamePlaylist against the service's playlist decides whether
	 * the controls act on the service, and after onServiceConnected it may be the very object the
	 * service holds.
	 */
	private Playlist currentPlaylist;
	private CacheEventListener cacheEventListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, resolved in onCreate while still -1 and used as the last
	 * fallback for share text.
	 */
	int appNameResId = -1;
	// Pending permission request
	private int pendingPermissionType = -1;
	/**
	 * Row waiting on a permission, paired with pendingPermissionType (1 ringtone, 2 notification,
	 * 3 alarm); both go back to -1 once the request is answered, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is reused, so quick mode toggles replace its text instead of queueing one
	 * toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, prev and next controls and the time and title labels; this initial
	 * value holds until applyThemeColors resolves one.
	 */
	private int normalColor = -536870913;
	/**
	 * Tint for the inactive shuffle and repeat indicators, derived from normalColor in
	 * applyThemeColors.
	 */
	private int accentColor = -536870913;
	/**
	 * Bound turns true on connection, while binding marks a bindService call in flight. onStart
	 * binds only when both are false, and onStop unbinds when either is true, so a request still
	 * in flight is released too.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Visibility applied by the next blink tick; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Handler tied to the thread that creates the activity; lookup callbacks post their dialog
	 * work onto it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
	 * or refreshList uses it once and resets it.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs on each connection: it takes the service, refreshes the controls, resumes the blink
		// when our list is paused there, then reconciles the two playlists and any pending
		// autoplay. The mode indicators are updated last, after the playlists are settled.
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentList() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();
			// Playlists are reconciled only when this activity already has one of its own.
			if (currentPlaylist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it unless it is the same playlist as
				// ours; then ours is replaced by the service's object, so list highlighting and
				// playback share one current index. An empty or missing service playlist is
				// replaced by ours instead.
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(newPlaylist))
					{
						currentPlaylist = newPlaylist;
						// On handover the retry count is reset and continued playback is switched
						// off.
						audioService.retryCount = 0;
						audioService.setContinuePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
				}
				// An explicit track from the launching intent wins over the generic first-track
				// request; for example AutoPlayTrack 3 plays row 3 and clears both requests.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Takes the cache service, listens for its loaded broadcast, hands it the record file
		// names, then starts a reconciliation pass right away; a second pass follows when the
		// loaded broadcast arrives.
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The saved records load after this; once they have, the receiver syncs the rows again.
			IntentFilter loadedFilter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.LOADED");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(cacheReceiver, loadedFilter);
			cacheService.selectKey("audio_cache.dat");
			cacheService.mergeAndDelete("Audio488521_cache.dat");
			// The rows' cache records are brought in line with the cached files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio488521.this;
			cacheSyncTask.execute();
		}
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag and the listener are cleared here; cacheService keeps its last value.
			cacheServiceBound = false;
			cacheEventListener = null;
		}
	};
	// Blinks the "current time" while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the time label and flips the flag, so the label alternates;
		// while no label view is known nothing changes and the flag stays as it is.
		@Override public final void run()
		{
			if (timeCurrentView != null)
			{
				if (timeBlinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = ! timeBlinkVisible;
			}
		}
	});
	// Timer callback to update position of SeekBar progress
	private Runnable progressUpdater = new Runnable()
	{
		// Runs once a second while playing: it copies the service position into the bar and the
		// label and reschedules itself only if the service still plays, so a pause ends the loop
		// and refreshPlayerUi starts it again.
		@Override public final void run()
		{
			if (audioService == null || seekBar == null)
				return;
			int position = audioService.getPosition();
			// A position of -1 means unknown; the bar is given -1, which SeekBar clamps to its
			// minimum, and the label shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};
	private boolean isDifferentFromLastBad(String uriString)
	{
		// A null URI counts as not different, so a live stream without a URI is shown with empty
		// info instead of being queried.
		return uriString != null && ! uriString.equals(lastBadHtml);
	}
	@Override public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry's group encodes the action and its item id the row, and onContextItemSelected
	 * decodes both. With Menu.FIRST being 1 the groups are 1 ringtone, 2 notification, 3 alarm, 4
	 * share and 6 track info; for example long-pressing row 4 and picking the alarm entry gives
	 * group 3 and id 4.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(pos))
		{
			AudioItem item = currentPlaylist.getItem(pos);
			if (item != null)
			{
				// Track info is offered only for a row that has an item; the sound and share
				// entries depend only on their show flags.
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(Menu.FIRST + 5, pos, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is also hidden on devices that report no phone radio.
			if (showRingtoneOption && hasTelephony())
				contextMenu.add(Menu.FIRST + 0, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				contextMenu.add(Menu.FIRST + 1, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				contextMenu.add(Menu.FIRST + 2, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				contextMenu.add(Menu.FIRST + 3, pos, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	/**
	 * A textColor of -1 means no palette color. normalColor then comes from the toolbar theme's
	 * text color when that attribute resolves, and otherwise keeps its previous value. The accent
	 * is derived from normalColor and falls back to it. The shuffle and repeat indicators are
	 * recolored again per mode by their update methods.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				normalColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.createThemeContext(this, toolbarTheme));
		}
		else
		{
			normalColor = textColor;
		}
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemeContext(this, toolbarTheme),
				normalColor);
		// Each control is tinted only if it exists, since the controls stub may not have inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(normalColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(normalColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(normalColor);
	}
	private boolean canWriteSettings()
	{
		// Below API 23 WRITE_SETTINGS is granted at install time, so this is true; from 23 on the
		// user grants it on a system screen.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
		// false, which hides and blocks ringtone setting.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted()
	{
		// Setting a sound needs mounted external storage, and setAsSound checks this before
		// anything else.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * If the menu item does not exist yet, startProgressWhenReady remembers the request, and
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item shows its action view in place of the icon.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// The pending flag is cleared as well, so a menu created later does not start spinning.
		startProgressWhenReady = false;
	}
	/**
	 * Redraws the controls from the service. seekBar is looked up anew on each call because onStop
	 * clears it. When the service plays our list the bar is enabled, sized, positioned and wired
	 * for user seeks; otherwise every control resets to 0:00 and the no_track title, the blink
	 * stops and the rows are redrawn.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentList())
		{
			seekBar.setEnabled(true);
			// Update the SeekBar
			if (audioService.hasTrack())
			{
				// Max and progress use the service's duration and position units, which
				// TimeFormatter also turns into the two labels.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, nothing was shown yet,
				// or the placeholder is shown; playTrackAt clears trackTitleView so a new track's
				// text gets through.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentSeekPosition = audioService.getPosition();
				String timeInitialDisplay;
				if (currentSeekPosition != -1)
				{
					seekBar.setProgress(currentSeekPosition);
					timeInitialDisplay = TimeFormatter.format(currentSeekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					timeInitialDisplay = "0:00";
				}
				setCurrentTime(timeInitialDisplay);
				int currentSongDuration = audioService.getDuration();
				setTotalTime(currentSongDuration != -1 ? TimeFormatter.format(currentSongDuration) : "0:00");
				// Restarts the once-a-second updater, which stops itself when playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is replaced on each refresh. Only user drags seek, and only while the
			// service plays our list; the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentList())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override public final void onStartTrackingTouch(SeekBar bar) { }
				@Override public final void onStopTrackingTouch(SeekBar bar) { }
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else  // Player is not playing this list
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service is playing our list, and play shows otherwise; each
		// button is looked up once and cached.
		final boolean displayPause = isPlaying && isPlayingCurrentList();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (displayPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (displayPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Checks storage, playlist, row, live stream and telephony in that order, each failure showing
	 * a toast and returning. type must be one of the three RingtoneManager types, since
	 * getSoundTypeName throws for any other. The work runs in SetRingtoneService, which gets the
	 * item, the playlist folder and the type and reports back by broadcast.
	 */
	private void setAsSound(int index, int type)
	{
		if (! isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (currentPlaylist.isValidIndex(index))
			selectedItem = currentPlaylist.getItem(index);
		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// A live stream has no file to copy, so it cannot become a sound.
		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent startSetRingtoneService = new Intent(this, SetRingtoneService.class);
		startSetRingtoneService.putExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM", selectedItem);
		startSetRingtoneService.putExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		startSetRingtoneService.putExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE", type);
		startService(startSetRingtoneService);
	}
	// type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setSoundWithPermission(int type, int index)
	{
		// Stored before any branch, so the rationale dialog and onRequestPermissionsResult can
		// find the row. The type doubles as the permission request code, and
		// onRequestPermissionsResult maps codes 1 to 3 back to sound types.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the user confirms first: OK requests the
			// permission with the stored type, while Cancel and dismissal clear the stored
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio488521.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					// Clear the cached permission request info on cancellation
					new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// Permission already held: the group number is mapped to its RingtoneManager type, for
		// example 2 to TYPE_NOTIFICATION.
		switch (type)
		{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared once the sound request has been handed on.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Sends the user to the system screen for modifying settings for this package, with request
	 * code 50. The stored type and row stay set while the user is away, so onActivityResult can
	 * resume setSoundWithPermission if the permission was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String terse = "package:com.fenbelia.sth";
						Uri uri = Uri.parse(terse);
						settingsIntent.setData(uri);
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			// Clear the cached permission request info on cancellation
			new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	private void setTrackTitle(String trackTitle)
	{
		// statusText is set first, so the text is kept even when there is no view yet.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	private void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}
	private void stopTimeBlink()
	{
		// Stops only when the label is known, then forces it visible so a stop does not leave it
		// hidden.
		if (timeBlinker != null && timeCurrentView != null)
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	/**
	 * Creates the adapter on first use and otherwise swaps in currentPlaylist, then restores the
	 * scroll position. Once both the playlist and the service exist, a pending autoplay starts
	 * only when the service is stopped, or paused on a different playlist, so active playback is
	 * not interrupted, and the request is dropped either way; for example AutoPlayTrack 2 with the
	 * service paused on this same list plays nothing and resets autoPlayTrack to -1.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio488521));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		restoreListScroll();
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (! autoPlayPending)
					return;
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * The saved preference comes first, and its getString default makes it win whenever
	 * preferences exist; the playlist, service and OFF fallbacks apply only when none are
	 * returned. A stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// Same order as getEffectiveRepeatMode, ending at SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			String modeString = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			String modeString = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return playlistMode;
	}
	private void restoreListScroll()
	{
		// Reads the activity-private preferences, not PREFS_NAME; with nothing saved the list
		// scrolls to row 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int firstVisibleItem = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
		}
	}
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// First fully visible row; when none is fully visible, NO_POSITION is saved as row 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			firstVisibleItem = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
		if (currentPlaylist != null)
		{
			editor.putString(STATE_KEY, currentPlaylist.playerState.name());
			editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
		}
		// commit writes synchronously before returning.
		editor.commit();
	}
	private boolean isPlayingCurrentList()
	{
		// Shared check for whether the controls act on the service: a service exists, we have a
		// playlist, and the service's playlist is the same playlist.
		return audioService != null &&
			currentPlaylist != null &&
			currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Our playlist is reshuffled when shuffle is turned on, and the service's playlist too unless
	 * it is the very same object, so within one call no object is shuffled twice. The mode is
	 * saved and a toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMessage)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(currentPlaylist == null || ! servicePlaylist.isSameObject(currentPlaylist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// Save the new Shuffle mode for the next time this activity is opened
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (alertMessage != null && alertMessage.length() > 0)
			showToast(alertMessage);
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage)
	{
		// The service gets the mode through its setter and our playlist through its field, then
		// the indicator and the saved preference follow.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		// Save the new Repeat mode for the next time this activity is opened
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (alertMessage != null && alertMessage.length() > 0)
			showToast(alertMessage);
	}
	/**
	 * Sets the current index, looks the item up through the adapter and, when both the item and
	 * the service exist, hands our playlist to the service and starts the index by intent.
	 * trackTitleView is cleared so refreshPlayerUi shows the new text. If the service reference
	 * outlived an unbind, it binds again with the same intent and leaves the UI refresh to
	 * onServiceConnected.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// With no adapter or no item at the index nothing is played, though the current index has
		// already moved.
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setContinuePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.sth.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (! audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null)
			return;
		int color;
		// OFF gets the accent tint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat
		// icon, both in the normal tint.
		switch (repeatMode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null)
			return;
		int color;
		// SHUFFLE keeps whatever icon is shown and only changes its tint to normal; SEQUENTIAL
		// resets the icon with the accent tint.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}
	/**
	 * Play hands our playlist and its current index (0 without a playlist) to the service; pause
	 * and stop go straight to the service. Prev and next move the service when it plays our list,
	 * and otherwise only move our list's current index and redraw the rows without playing.
	 */
	@Override public void onClick(View view)
	{
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play)  // Click the Play button
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				playIntent.putExtra("com.example.sth.extra.TRACK_INDEX", currentTrack);
				// The PLAYER_TYPE extra is 0 in each play request built in this class.
				playIntent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)  // Click the Pause button
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)  // Click the Stop button
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)  // Click the Prev button
		{
			if (isPlayingCurrentList())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)  // Click the Next button
		{
			if (isPlayingCurrentList())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.TrackAdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle)  // Click the Shuffle button
		{
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each change with a toast.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)  // Click the Repeat button
		{
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode)
			{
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
	/**
	 * Asks the playlist manager service to read the saved JSON playlist; maxAgeMillis bounds the
	 * age it accepts, and onCreate passes one day, or 0 while track info is being restored. The
	 * answer comes back as a loaded or not-loaded broadcast, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.example.sth.Audio488521.PlaylistManager.action.LOAD", null, this, Audio488521_PlaylistManager.class);
		loadIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488521_playlist.json");
		loadIntent.putExtra("com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.example.sth.Audio488521.PlaylistManager.action.SAVE", null, this, Audio488521_PlaylistManager.class);
		saveIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488521_playlist.json");
		// The intent carries only the file name, so the playlist object goes to the manager
		// through its static setter before the service starts.
		Audio488521_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}
	// Builds the analytics event name; callers do not use the result
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio488521_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid; setAsSound passes nothing else.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}
	/**
	 * Builds share text: the title with artist, album and year in parentheses, comma separated,
	 * plus the URI for a remote item; with no title, the URI alone. For example title T, artist A
	 * and year Y give T (A, Y). The result is wrapped in the listening_to string, or is empty when
	 * nothing is known.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String audioItemTitle = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String title = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					StringBuilder titleBuilder = new StringBuilder(title + " (");
					if (haveArtist)
					{
						titleBuilder.append(artist);
						if (haveAlbum)
							titleBuilder.append(", " + album);
						if (haveYear)
							titleBuilder.append(", " + year);
					}
					else if (haveAlbum)
					{
						titleBuilder.append(album);
						if (haveYear)
							titleBuilder.append(", " + year);
					}
					else if (haveYear)
						titleBuilder.append(year);
					titleBuilder.append(")");
					title = titleBuilder.toString();
				}
				// Remote items add their URI after a space, so the shared text carries the stream
				// location.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				audioItemTitle = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				audioItemTitle = audioItem.uri;
			}
		}
		return audioItemTitle.length() > 0 ? getString(R.string.listening_to, audioItemTitle) : "";
	}
	private void setStreamTrackInfo(AudioItem item, PlaylistInfo info)
	{
		String shoutcastText;
		// The empty info is detected by reference to PlaylistInfo.empty(). With real info the
		// stream title goes two line breaks below the item title, so item Radio and stream title
		// News give Radio, a blank line, News. The status text lists online state, listeners,
		// peak, maximum and bitrate on separate lines.
		if (info != null && info != PlaylistInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0
				? item.title + separator + separator + info.getStreamTitle()
				: item.title;
			final int onlineStatusResourceId =
				(info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			StringBuilder descriptionBuilder = new StringBuilder();
			descriptionBuilder.append(getString(onlineStatusResourceId));
			descriptionBuilder.append(separator);
			descriptionBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			descriptionBuilder.append(separator);
			descriptionBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			descriptionBuilder.append(separator);
			descriptionBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			descriptionBuilder.append(separator);
			descriptionBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = descriptionBuilder.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so the dialog hides those sections; the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	void showTrackInfo(final AudioItem item, final PlaylistInfo info)
	{
		// Called when a lookup delivers its result; the fields are cleared at once, while the
		// dialog swap waits for the handler's thread.
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					// Dialog 3 is removed rather than dismissed, so its next showing is built
					// fresh; the fields are set before showDialog(2) because onPrepareDialog reads
					// them.
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	/**
	 * Ends the lookup, as showTrackInfo does: cancelling the progress dialog then finds nothing to
	 * cancel and onSaveInstanceState stores no pending item.
	 */
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
	}
	/**
	 * Nothing to do before showDialog: onPrepareDialog fills the dialog's views from the fields.
	 */
	void refreshTrackInfoFields()
	{
	}
	/**
	 * A newly shown track info starts at the top, as in showTrackInfo.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	private boolean isCachedFileAvailable(String fileName)
	{
		// False without a cache service or a file name; otherwise the file at the cache's path for
		// that name must exist.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getItemPath(fileName)).exists();
	}
	/**
	 * Hands newPlaylist to the service while keeping the service on its current track. If the
	 * service's list differs in content from ours and is also a different playlist, nothing
	 * changes. Otherwise the track index comes from the service's list when that list's current
	 * item matches what the service plays, and else from searching newPlaylist for the item, then
	 * for its URI; the player state is copied as well.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist playlistInUse = audioService.getPlaylist();
		if (playlistInUse != null)
		{
			Playlist.verify();
			if (! playlistInUse.sameContent(currentPlaylist))
			{
				if (! playlistInUse.isSamePlaylist(newPlaylist))
					return;
				// For example, index 3 of the service's list holding the playing item sets index 3
				// on the new list; if it does not match and the item sits at row 5 of the new
				// list, row 5 is set. An invalid index leaves the new list's current index alone.
				int indexOfCurrentTrack = playlistInUse.getCurrentIndex();
				if (indexOfCurrentTrack == -1 ||
					! AudioItem.areSame(playlistInUse.getItem(indexOfCurrentTrack), audioService.getCurrentItem()))
				{
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null)
					{
						indexOfCurrentTrack = newPlaylist.indexOf(currentAudioItem);
						if (indexOfCurrentTrack == -1)
							indexOfCurrentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
					}
					else
					{
						indexOfCurrentTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(indexOfCurrentTrack))
					newPlaylist.setCurrentIndex(indexOfCurrentTrack);
			}
			// The new playlist takes over the service's playback state, so rows can show it.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}
	/**
	 * The item id is the row and the group the action; id -1 goes to the base class. Sound actions
	 * first need the settings permission and then the storage permission. Each known group returns
	 * true even when a check inside skipped the action.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int audioIndex = item.getItemId();
		if (audioIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case Menu.FIRST + 0:  // "Set as Ringtone"
				if (showRingtoneOption)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, audioIndex);
					else
						requestWriteSettingsPermission(1, audioIndex);
				}
				break;
			case Menu.FIRST + 1:  // "Set as Notification Sound"
				if (showNotificationOption)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, audioIndex);
					else
						requestWriteSettingsPermission(2, audioIndex);
				}
				break;
			case Menu.FIRST + 2:  // "Set as Alarm Sound"
				if (showAlarmOption)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, audioIndex);
					else
						requestWriteSettingsPermission(3, audioIndex);
				}
				break;
			case Menu.FIRST + 3:  // "Share"
				if (showShareOption)
				{
					Intent shareIntent = null;
					if (currentPlaylist != null)
					{
						AudioItem track = currentPlaylist.getItem(audioIndex);
						if (track != null)
						{
							String description = describeTrack(track);
							// With no describable track the text names the app.
							if (description.length() == 0)
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case Menu.FIRST + 5:  // "Show Track Info"
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(audioIndex);
					if (audioItem != null)
					{
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case AudioListAdapter.MENU_DOWNLOAD_AND_PLAY:
				if (currentPlaylist != null)
				{
					AudioItem cacheItem = currentPlaylist.getItem(audioIndex);
					if (cacheItem != null && cacheItem.isRemote() && ! cacheItem.type.isLiveStream())
					{
						// Remote, non-live items only. The play intent travels inside a
						// PendingIntent that the cache service fires after downloading; fresh
						// request codes keep each PendingIntent distinct, since with flags 0 a
						// matching existing one would come back with its old extras. A second
						// PendingIntent, for loading the saved playlist, rides along as an extra.
						final int requestCode = NotificationIds.nextId();
						final Playlist audioList = currentPlaylist;
						final String title = cacheItem.title;
						final Intent playIntent = new Intent("com.example.sth.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.example.sth.extra.TRACK_INDEX", audioIndex);
						playIntent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
						if (audioList != null)
							playIntent.putExtra("com.example.sth.extra.PLAYLIST_ID", audioList.id);
						playIntent.putExtra("com.example.sth.extra.PLAYLIST_MANAGER_PREFIX", Audio488521_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty())
							playIntent.putExtra("com.example.sth.extra.TITLE", title);
						Intent loadIntent = Audio488521_PlaylistManager.createLoadIntent(this, "Audio488521_playlist.json");
						playIntent.putExtra("com.example.sth.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service takes the request directly; otherwise the
							// cache service is started with the same data by intent.
							if (cacheService != null)
							{
								cacheService.downloadWithOptions(cacheItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenbelia.sth.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case AudioListAdapter.MENU_DOWNLOAD:
				if (currentPlaylist != null)
				{
					AudioItem cacheItem = currentPlaylist.getItem(audioIndex);
					if (cacheItem != null && cacheItem.isRemote() && ! cacheItem.type.isLiveStream())
					{
						// Without a bound cache service the download is requested by intent with
						// autoplay off.
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenbelia.sth.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
							cacheService.download(cacheItem.uri);
					}
				}
				break;
			case AudioListAdapter.MENU_CANCEL_DOWNLOAD:
				if (currentPlaylist != null && cacheService != null)
				{
					AudioItem cacheItem = currentPlaylist.getItem(audioIndex);
					if (cacheItem != null)
						cacheService.cancelDownload(cacheItem.uri);
				}
				break;
			case AudioListAdapter.MENU_PLAY:
			case AudioListAdapter.MENU_PLAY_CACHED:
				playTrackAt(audioIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case AudioListAdapter.MENU_PAUSE:
				// Pause and stop act only on the row the service is currently playing from our
				// list.
				if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(audioIndex))
				{
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case AudioListAdapter.MENU_STOP:
				if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(audioIndex))
				{
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case AudioListAdapter.MENU_CLEAR_PROGRESS:
				if (audioService != null && currentPlaylist != null)
				{
					boolean needsNotify = false;
					// The current row is also rewound in the player; any row's saved progress goes
					// back to 0 when the cache service exists, and the rows are redrawn only if
					// something changed.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(audioIndex))
					{
						audioService.retryCount = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(currentPlaylist.getItemUri(audioIndex), 0);
						needsNotify = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(currentPlaylist.getItemUri(audioIndex), 0);
						needsNotify = true;
					}
					if (needsNotify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case AudioListAdapter.MENU_DELETE:
				if (currentPlaylist != null)
				{
					AudioItem cacheItem = currentPlaylist.getItem(audioIndex);
					if (cacheItem != null)
					{
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenbelia.sth.extra.FROM_URI", cacheItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteItem(cacheItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		// The same listener serves OK and Cancel and tells them apart by which; back presses and
		// outside touches go to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogHandler)
			.setNegativeButton(android.R.string.cancel, dialogHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}
	/**
	 * Inflates the control bar, wires the buttons and the list, restores saved dialog and menu
	 * state, reads the autoplay request and then gets a playlist: built at once from resource
	 * arrays, or, for an expandable playlist, loaded by the manager service, whose broadcast
	 * finishes the job. Colors start from the theme until a toolbar palette arrives.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio488521_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout; if inflation
			// yields nothing, the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		// The layout must contain the list, since several methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);
		// True when the track info dialog was open or its lookup was running at save time; it sets
		// the maximum age passed to loadPlaylist.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress counts as pending even if the dialog was not yet showing.
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so only the flags are restored and the spinner started when expanding.
		if (! Audio488521_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488521_track_types,
				R.array.Audio488521_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Accept a saved playlist up to one day old unless track info is being restored
				loadPlaylist(! showingTrackInfo && ! trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A fixed playlist is built at once from the file, title, description and type
				// arrays with the effective modes, then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio488521/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio488521_track_files,
					R.array.Audio488521_track_titles,
					R.array.Audio488521_track_descriptions,
					R.array.Audio488521_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.className = getClass().getName();
				currentPlaylist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488521_track_types,
					R.array.Audio488521_track_files);
			if (Audio488521_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();
		applyThemeColors(-1);
	}
	/**
	 * Share stays visible as an action with an icon, or is removed. The refresh action is kept
	 * only when refreshNeeded is set, and a spinner requested before the menu existed starts now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Refresh saves the scroll position, then expands again. Share prefers the service's
	 * now-playing text unless it is the placeholder, adding the URI of a remote item; otherwise
	 * our current row is described, and the app name is the last fallback. The shuffle items leave
	 * handled false, so the base class also sees them.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				{
					StringBuilder descriptionBuilder = new StringBuilder();
					if (audioService != null && audioService.hasTrack())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
						{
							descriptionBuilder.append(getString(R.string.listening_to, nowPlaying));
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (descriptionBuilder.length() > 0)
								descriptionBuilder.append(" ");
							descriptionBuilder.append(audioItem.uri);
						}
					}
					else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
					{
						descriptionBuilder.append(describeTrack(currentPlaylist.getCurrentItem()));
					}
					String description = descriptionBuilder.toString();
					if (description.length() == 0)
						description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					startActivity(shareIntent);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Check marks follow the effective modes; any repeat mode other than ONE_TRACK and
				// ALL_TRACKS checks Off.
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getEffectiveRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Dialog 2 is filled from the track info fields; dialog 3 starts the lookup for pendingItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)  // Retrieving track info has completed, and data will be loaded into dialog
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(trackTitle);
				}
				View artistNameHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when its text
				// is non-empty and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistNameHeadingView != null) { artistNameHeadingView.setVisibility(View.VISIBLE); }
					if (artistHeadingLineView != null) { artistHeadingLineView.setVisibility(View.VISIBLE); }
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else  // trackInfoArtist is null or 0-length
				{
					if (artistNameHeadingView != null) { artistNameHeadingView.setVisibility(View.GONE); }
					if (artistHeadingLineView != null) { artistHeadingLineView.setVisibility(View.GONE); }
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumNameHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumNameHeadingView != null) { albumNameHeadingView.setVisibility(View.VISIBLE); }
					if (albumHeadingLineView != null) { albumHeadingLineView.setVisibility(View.VISIBLE); }
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else  // trackInfoAlbum is null or 0-length
				{
					if (albumNameHeadingView != null) { albumNameHeadingView.setVisibility(View.GONE); }
					if (albumHeadingLineView != null) { albumHeadingLineView.setVisibility(View.GONE); }
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
					if (yearHeadingLineView != null) { yearHeadingLineView.setVisibility(View.VISIBLE); }
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else  // trackInfoYear is null or 0-length
				{
					if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
					if (yearHeadingLineView != null) { yearHeadingLineView.setVisibility(View.GONE); }
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
					if (shoutcastHeadingLineView != null) { shoutcastHeadingLineView.setVisibility(View.VISIBLE); }
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else  // trackInfoShoutcast is null or 0-length
				{
					if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
					if (shoutcastHeadingLineView != null) { shoutcastHeadingLineView.setVisibility(View.GONE); }
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
					if (descriptionHeadingLineView != null) { descriptionHeadingLineView.setVisibility(View.VISIBLE); }
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll position can only be restored once the view has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else  // trackInfoDescription is null or 0-length
				{
					if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
					if (descriptionHeadingLineView != null) { descriptionHeadingLineView.setVisibility(View.GONE); }
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)  // Getting track info: dialog remains open until data is retrieved
		{
			// Live streams are queried for metadata unless their URI last failed, in which case
			// empty info shows at once. Asset files are opened relative to the playlist folder, so
			// folder music and file a.mp3 give music/a.mp3; other items are read by
			// StreamInfoTask. With no pending item the failure runnable is posted instead.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						pendingItem = item;
						MetadataTask streamTask = new MetadataTask(new TrackMediaListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, PlaylistInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener trackInfoListener = new TrackInfoReady(this, item);
				if (item.isAsset())  // File inside the APK assets
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
					metadataTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
						String relPath = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(relPath)});
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
				metadataTask = streamInfoTask;
				streamInfoTask.execute(new String[] {item.uri});
				return;
			}
			if (handler != null)
			{
				handler.post(new TrackInfoFailed(this));
			}
		}
	}
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, and OK or cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
	 * removes the dialog.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:  // Show all track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:  // Progress dialog while track info is retrieved
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the settings screen opened by requestWriteSettingsPermission; on return
		// the stored sound request resumes only if the permission is now held and both stored
		// values are set.
		if (requestCode == 50)  // Returned from the "modify system settings" screen
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override public void onDestroy()
	{
		// The running lookup is cancelled and the item and service references are dropped before
		// the base class tears down.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override public void onPause()
	{
		super.onPause();
		// Each pause saves the scroll position and the playlist's current index.
		saveListPosition();
		retainingInstance = false;
	}
	@Override protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist the manager's saved status decides: EXPANDED starts a new
		// expansion, SAVED reloads the saved copy up to one day old, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio488521_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override public void onResume()
	{
		super.onResume();
	}
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a lookup runs, and onCreate then treats track info
		// as pending.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is saved and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service unless bound or binding, starts and binds the cache service so it
	 * keeps running after the unbind, registers each receiver that is not yet registered, then
	 * redraws the controls.
	 */
	@Override public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (! audioServiceBound && ! audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent playIntent = new Intent("com.example.sth.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.sth.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.sth.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.sth.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.sth.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.sth.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.sth.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.sth.Audio488521.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		refreshPlayerUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync pass, unbinds both services, unregisters all four receivers and drops cached views, so
	 * the next onStart looks them up again.
	 */
	@Override public void onStop()
	{
		super.onStop();
		if (playlistExpandable && ! Audio488521_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		broadcastManager.unregisterReceiver(cacheReceiver);
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopTimeBlink();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no palette swatch; the control bar then keeps its background, while the text
		// color is still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override protected void onUserLeaveHint()
	{
	}
	@Override public void onRequestPermissionsResult(
		int requestCode,
		String permissions[], int[] grantResults)
	{
		// An empty result array, as an interrupted request gives, counts as denied. Codes 1 to 3
		// are the sound types set by setSoundWithPermission; other codes go to the base class.
		boolean granted = grantResults.length > 0 &&
			grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode)
		{
			case 1:
				if (granted)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (granted)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (granted)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending request whether it was successful or not
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Builds a playlist from the id, modes and class name and hands it to the manager, whose
	 * intent names the resource arrays to expand and asks for a save afterwards. The spinner runs
	 * until the expanded or error broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.example.sth.Audio488521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488521_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio488521/playlist_4";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.className = getClass().getName();
		Audio488521_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488521_track_files);
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488521_track_titles);
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488521_track_descriptions);
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488521_track_types);
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488521_playlist.json");
		expandIntent.putExtra("com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}
	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! "com.example.sth.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.example.sth.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Load and expand results share one path: isPlaying is computed against the old playlist
		 * before it is replaced, then the manager's playlist is adopted with the effective modes,
		 * synced into the service, shown, and handed back to the service if it was playing ours. A
		 * failed load starts an expansion, and an expansion error stops the spinner.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isPlaying stays true when the service has no playlist at all.
				boolean isPlaying = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
					isPlaying = false;
				Playlist.RepeatMode audioRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode audioShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio488521_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = audioRepeatMode;
					currentPlaylist.shuffleMode = audioShuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// Only the load branch saves here; the expansion asked the manager to save
					// afterwards.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					// The controls are redrawn for the new list, and a paused position resumes
					// blinking.
					if (audioService != null && isPlayingCurrentList() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
				return;
			}
			if ("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
					isPlaying = false;
				Playlist.RepeatMode audioRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode audioShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio488521_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = audioRepeatMode;
					currentPlaylist.shuffleMode = audioShuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					if (isPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (! "com.example.sth.Audio488521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.example.sth.Audio488521.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.example.sth.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					// valueOf throws for a status name it does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each loaded broadcast starts a new pass and the field then refers to it, so onStop
		 * cancels the newest pass.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			// The cache's saved records have loaded: the rows' records are synced as on connecting.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio488521.this;
			cacheSyncTask.execute();
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Events are ignored unless the service plays our list. State changes update title,
		 * buttons, seek bar and blink, then redraw the rows; position changes move the bar; text
		 * changes set the title; an error message replaces the title.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingCurrentList())
				return;  // This event does not affect the UI
			if ("com.example.sth.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.example.sth.extra.STATE");
				intent.getIntExtra("com.example.sth.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// A stop blanks a real title but keeps the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the position label blinks.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.example.sth.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.example.sth.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.sth.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; while stopped, new text is blanked if a real
				// title is already shown.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
				return;
			}
			if (! "com.example.sth.broadcast.TRACK_CHANGED".equals(action)
				&& "com.example.sth.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.sth.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the background pass reads the activity's playlist and services
		 * directly.
		 */
		Audio488521 activity;
		/**
		 * Reconciles each row's cache record. A cached record whose file is gone or whose storage
		 * is unavailable is marked incomplete; a DOWNLOADED record becomes complete if its file
		 * exists, else NONE. With the service bound, QUEUED records restart downloading when
		 * downloads are queued, PLAYING or STREAMING rows other than the service's current track
		 * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Returns whether
		 * any record changed.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean enabledCache = CacheSettings.isStorageAvailable();
				boolean enabledDownload = CacheSettings.downloadQueued();
				if (activity.audioService != null)
				{
					boolean track = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each row is compared against
					// AudioItem.empty() and track is false, so no row gets a playing state.
					AudioItem trackItem = track ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					// The cancel check in each iteration lets onStop end a long pass early.
					for (int i = 0; i < count && ! isCancelled(); ++i)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String itemUriString = item.uri;
						boolean trackMatch = item.isSameTrack(trackItem);
						if (activity.cacheService.hasItem(itemUriString))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUriString);
							if (cacheItem.cached)
							{
								if (! (enabledCache && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setItemComplete(itemUriString, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (enabledCache && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemComplete(itemUriString, true);
								else
									activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (enabledDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && ! item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								&& (! track || ! trackMatch))
							{
								activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (track && trackMatch)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setItemStatus(itemUriString,
									activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run, and rows left untouched continue
					// without counting as a change.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String itemUriString = item.uri;
						if (activity.cacheService.hasItem(itemUriString))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUriString);
							if (cacheItem.cached)
							{
								if (enabledCache && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.cacheService.setItemComplete(itemUriString, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (enabledCache && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setItemComplete(itemUriString, true);
								else
									activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		@Override protected final void onCancelled() { }
		/**
		 * Runs on the main thread; the boolean from doInBackground arrives boxed, and the rows are
		 * redrawn only when the pass changed something and was not cancelled.
		 */
		@Override protected final void onPostExecute(Object booleanObject)
		{
			Boolean changed = (Boolean) booleanObject;
			if (! isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
