/*
 * Shows a list of audio tracks with a player control bar, and drives playback and caching through
 * two bound services. AudioService plays tracks, AudioCacheService keeps downloaded copies, and
 * Audio487984_PlaylistManager loads, expands and saves the playlist, with results coming back as
 * local broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load it, and the PlaylistManagerReceiver then installs that playlist, hands it to the
 * player and refreshes the RecyclerView adapter. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every binding and
 * receiver lives only between those two calls. The playlist field is shared by the adapter, the
 * player service and the cache sync task, while shuffle and repeat modes persist in shared
 * preferences.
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

import com.fenbelia.sth.Playlist.RepeatMode;
import com.fenbelia.sth.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio487984 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * File name under which the playlist manager loads, expands and saves this activity's playlist.
   * It is also given to createLoadIntent so the player service can reload the list later.
   */
  static final String PLAYLIST_FILENAME = "Audio487984_playlist.json";

  /**
   * Preferences file for the shuffle and repeat modes. The list position uses getPreferences
   * instead, which is a separate file private to this activity.
   */
  private static final String PREFERENCES_NAME = "com.example.sth.AudioActivity";
  private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
  /**
   * Written together by saveListPosition into the activity's own preferences. Only the list
   * position is read back, by restoreListPosition.
   */
  private static final String LIST_POSITION_KEY = "listIndex";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  /**
   * Bundle keys for the track info dialogs and the fetch in progress, saved in onSaveInstanceState
   * and read in onCreate.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  /**
   * Both hold an enum constant's name(). PLAYLIST_MODE_KEY stores the ShuffleMode, not a playlist.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  /**
   * Launch intent extra giving a track index to start playing once the playlist and player service
   * are ready. It is read as -1 when absent.
   */
  private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
  /**
   * Bundle keys for the refresh spinner state, whether refresh is offered, and whether the
   * playlist is expandable.
   */
  private static final String REFRESH_ACTIVE_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_AVAILABLE_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_OPTIONS_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Used both as permission request codes and as values of pendingRequestCode.
   * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager
   * ringtone, notification and alarm types.
   */
  private static final int RC_REQUEST_RINGTONE_PERMISSION = 1;
  private static final int RC_REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int RC_REQUEST_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen, handled in onActivityResult.
   */
  private static final int RC_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Managed dialog ids. onCreateDialog builds each dialog and onPrepareDialog fills it or starts
   * its fetch each time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. The group id carries the action and the item id carries the track
   * index, which onContextItemSelected reads back as offset. onCreateItemContextMenu adds only the
   * track info, ringtone, notification, alarm and share entries.
   */
  private static final int MENU_ITEM_RINGTONE = 1;
  private static final int MENU_ITEM_NOTIFICATION = 2;
  private static final int MENU_ITEM_ALARM = 3;
  private static final int MENU_ITEM_SHARE = 4;
  private static final int MENU_ITEM_TRACK_INFO = 6;
  private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ITEM_DOWNLOAD = 12;
  private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_PLAY = 14;
  private static final int MENU_ITEM_PLAY_CACHED = 15;
  private static final int MENU_ITEM_PAUSE = 16;
  private static final int MENU_ITEM_STOP = 17;
  private static final int MENU_ITEM_CLEAR_PROGRESS = 18;
  private static final int MENU_ITEM_DELETE = 19;

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the largest age of a saved playlist copy that the
   * manager is asked to accept on a normal load.
   */
  private static final long PLAYLIST_EXPIRATION_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance of this activity in isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;
  private String statusText;
  private Playlist playlist;
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * Registered only for the cache's LOADED broadcast when the cache service connects, and
   * unregistered in onStop.
   */
  private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton, pauseButton;
  private SeekBar progressSeekBar;
  private TextView currentTimeView, totalTimeView, titleView;
  /**
   * Remembers the ringtone, notification or alarm request across the permission prompt, the
   * rationale dialog and the write-settings screen. A value of -1 in both fields means nothing is
   * pending, and every cancel or finish path resets both.
   */
  private int pendingRequestCode = -1, pendingTrackId = -1;
  private Toast toast = null;
  // These are set in onToolbarSwatchReady():
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBound becomes true only once playerConnection connects. serviceBindRequested becomes
   * true as soon as bindService is called, so onStart never binds twice and onStop still unbinds a
   * connection that has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * When true, track 0 is played as soon as both the playlist and the player service exist.
   * onCreate clears it, and onServiceConnected or refreshList clears it again once it has been
   * used.
   */
  private boolean restoreTrackPending;
  /**
   * All default to true. They gate the matching context menu entries, the handling of those
   * entries, and whether the toolbar share item is kept.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareMenuItem = true;
  private boolean isRetainingInstance;
  /**
   * refreshActive means the refresh spinner was requested before the menu item existed.
   * onCreateOptionsMenu shows it once the menu is built. refreshAvailable decides whether the
   * refresh item stays in the menu at all.
   */
  private boolean refreshActive;
  private boolean refreshAvailable;
  /**
   * True when the playlist is loaded, expanded and saved through the playlist manager service
   * instead of being built directly from resources in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Toggled on each blink tick so the current time view alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the main thread. Task callbacks use it
   * to touch dialogs and fields safely.
   */
  private final Handler handler = new Handler();
  /**
   * Consumed by onServiceConnected or refreshList, whichever finds both a playlist and a player
   * service first, and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  private MenuItem refreshMenuItem;
  private int displayRotation = -1;
  private View trackInfoView;
  private AudioCacheApi pendingPlaylistTask;
  // Values for the track info dialog, saved in case the activity is restarted:
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
  /**
   * A non-null value means a track info fetch is in progress for this item. It is saved as a
   * Parcelable so the fetch state survives recreation.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and nulled when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live stream's URI by isDifferentFromLastHtml. When they match, no metadata
   * fetch is made and empty info is shown. It is volatile because a background task's callback may
   * be involved in reading or writing it.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is on screen. The OK button, a cancel, or nothing else set it
   * back to false, and a restart restores it from the Bundle.
   */
  boolean showingTrackInfo;
  /**
   * -1 until onCreate looks up the app name, after which it is kept.
   */
  int appNameResId = -1;

  /**
   * Connection to the player service. On connect, the activity and the service settle which
   * Playlist object they share, and any pending auto-play is started.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is always this app's ServiceBinder. Its reference can yield null, which is why
      // every use below checks audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // A paused service that is playing this playlist makes the current time blink, the same as a
      // Paused broadcast would.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        // If the service already holds a non-empty playlist that matches this one, the activity
        // adopts the service's object so both share one current index and state, and the adapter
        // is repointed at it. A non-empty but different service playlist is left alone, and the
        // activity keeps its own.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setContinuePlayback(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service holds no tracks, so it takes the activity's playlist, with retries reset
          // and continue-playback off.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setContinuePlayback(false);
        }
        // An explicit auto-play index wins over restoring track 0. restoreTrackPending is cleared
        // as well so track 0 is not played after it.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          restoreTrackPending = false;
        } else if (restoreTrackPending) {
          playTrackAt(0);
          restoreTrackPending = false;
        }
      }
      // The mode icons can only be drawn correctly once the service is known, because
      // getShuffleMode and getRepeatMode may fall back to its values.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. It loads the cache records and starts the first
   * reconciliation of the rows with the cached files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The saved records load after this; once they have, the receiver syncs the rows again.
      IntentFilter loadedFilter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.LOADED");
      loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      localBroadcastManager.registerReceiver(cacheReceiver, loadedFilter);
      audioCacheService.selectKey("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio487984_cache.dat");
      // The rows' cache records are brought in line with the cached files and the player.
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's playlist and services through this field, so it must be set
      // before execute.
      cacheSyncTask.activity = Audio487984.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The service is gone, so no cache request can stay pending.
      pendingPlaylistTask = null;
    }
  };
  /**
   * Each tick flips the current time view between visible and invisible. startBlinking runs it
   * while playback is paused, and stopBlinking ends it and leaves the view visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and the current time once a second while playing. A position of -1
   * shows "0:00". The runnable reposts itself only while the service reports playing, and it
   * returns without reposting once onStop has cleared progressSeekBar, which ends the loop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      int position;
      String positionText;
      if (audioService != null) {
        if (progressSeekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            progressSeekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            progressSeekBar.setProgress(position);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
        } else {
          return;
        }
        if (audioService.isPlaying()) {
          progressSeekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  private static String getAnalyticsEventName() {
    // "Audio".toLowerCase() + "_event" gives "audio_event".
    return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
  }

  /**
   * Builds the share text from title and credits. For example, title "Song", artist "A" and
   * year "1999" give "Song (A, 1999)". A shareable item then gets its URI after a space. Without a
   * title, only a non-empty URI is used, and otherwise the result is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    String title, artist, album, year, text, separator = ", ";
    boolean hasArtist, hasAlbum, hasYear;
    if (item != null
        && (title = item.title) != null
        && title.length() > 0) {
      artist = item.artist;
      album = item.album;
      year = item.year;
      hasArtist = (artist != null && artist.length() > 0);
      hasAlbum = (album != null && album.length() > 0);
      hasYear = (year != null && year.length() > 0);
      // Parentheses are added only when at least one credit is present. Title "Song" with only
      // year "1999" gives "Song (1999)".
      if (hasArtist || hasAlbum || hasYear) {
        text = title + " (";
        if (hasArtist) {
          text += artist;
          if (hasAlbum) {
            text += separator + album;
          }
          if (hasYear) {
            text += separator + year;
          }
        } else if (hasAlbum) {
          text += album;
          if (hasYear) {
            text += separator + year;
          }
        } else if (hasYear) {
          text += year;
        }
        text += ")";
        title = text;
      }
      // Here the title is known to be non-empty, so the URI is always preceded by a space.
      if (item.isRemote()) {
        if (title.length() > 0) {
          title += " ";
        }
        title += item.uri;
      }
      nowPlaying = title;
    } else {
      if (item != null) {
        text = item.uri;
        if (text != null && text.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // The listening_to format wraps any non-empty text. An empty result tells callers to fall back
    // to the app name.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }

  /**
   * Stores the request, then checks the external storage write permission. If it is missing,
   * either a rationale dialog or the system prompt is shown and the method returns, and
   * onRequestPermissionsResult finishes the job using pendingTrackId. If it is granted, the sound
   * is set at once and the pending pair is cleared.
   */
  private void setSoundWithPermission(int requestCode, final int trackId) {
    String[] permissions;

    pendingRequestCode = requestCode;
    pendingTrackId = trackId;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The dialog's positive button asks for the permission with the stored request code. The
        // negative button, any other button, or a cancel all drop the pending request.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio487984.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  // User cancelled.
                  pendingRequestCode = -1;
                  pendingTrackId = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // User cancelled.
                pendingRequestCode = -1;
                pendingTrackId = -1;
              }
            });
      } else {
        // No explanation needed; request the permission
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
      return;
    }

    // Permission is granted.
    switch (requestCode) {
    case RC_REQUEST_RINGTONE_PERMISSION:
      setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
      break;
    case RC_REQUEST_NOTIFICATION_PERMISSION:
      setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case RC_REQUEST_ALARM_PERMISSION:
      setAsSound(trackId, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackId = -1;
  }

  /**
   * Used when Settings.System.canWrite is false. After confirmation it opens the system screen for
   * managing this package's write-settings access, and the outcome arrives in onActivityResult
   * under code 50. A cancel drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackId) {
    pendingRequestCode = requestCode;
    pendingTrackId = trackId;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
              Intent settingsIntent =
                  new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              settingsIntent.setData(Uri.parse("package:" + getPackageName()));
              startActivityForResult(settingsIntent, RC_REQUEST_WRITE_SETTINGS_PERMISSION);
              break;
            case Dialog.BUTTON_NEGATIVE:
            default:
              // User cancelled.
              pendingRequestCode = -1;
              pendingTrackId = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // User cancelled.
            pendingRequestCode = -1;
            pendingTrackId = -1;
          }
        });
  }

  /**
   * Start the playlist manager service to load the saved playlist.
   *
   * @param maxAge Maximum age in milliseconds of a saved copy of the playlist that may be used.
   */
  private void startPlaylistLoad(long maxAge) {
    // Explicit intent to the playlist manager carrying the file name and the largest accepted age.
    // The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to the
    // PlaylistManagerReceiver.
    Intent playlistIntent = new Intent(
        "com.example.sth.Audio487984.PlaylistManager.action.LOAD",
        null, Audio487984.this, Audio487984_PlaylistManager.class);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index, such as a row that no longer has a position, plays nothing.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    Audio487984.getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int id) {
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(id)) {
      item = playlist.getItem(id);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_ITEM_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.showRingtoneOption && hasCellularRadio()) {
        menu.add(MENU_ITEM_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationOption) {
        menu.add(MENU_ITEM_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmOption) {
        menu.add(MENU_ITEM_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareOption) {
        menu.add(MENU_ITEM_SHARE, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio487984_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The check result is cached in the static parentChecker.
    return parentChecker.isReachable(Audio487984.this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackId != -1) {
          setSoundWithPermission(pendingRequestCode, pendingTrackId);
        }
      } else {
        // User cancelled or an error occurred.
        pendingRequestCode = -1;
        pendingTrackId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
    case R.id.play:
      // Play hands the activity's playlist to the service and sends the play action for the
      // current index, or 0 without a playlist, as a start command. Nothing happens before the
      // service connects.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            Audio487984.this, audioService.getClass());
        intent.putExtra("com.example.sth.extra.TRACK_INDEX",
            (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
        startService(intent);
        Audio487984.getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.prev:
      // When the service plays this playlist, it moves the track. Otherwise only the local cursor
      // moves and the rows are redrawn so the new current row shows, without any playback.
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case R.id.next:
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.TrackAdvanceType.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case R.id.indicator_shuffle:
      // Toggles between sequential and shuffle, with a toast announcing the new mode.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat:
      RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each step.
      switch (repeatMode) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int groupId = item.getGroupId(), offset = item.getItemId();
    boolean shouldUpdate;
    Intent intent = null;
    AudioItem audioItem;
    String message, title;

    if (offset == -1) {
      return super.onContextItemSelected(item);
    }
    switch (groupId) {
    case MENU_ITEM_RINGTONE:
      // If write-settings access is already allowed, the flow goes straight to the storage
      // permission step. Otherwise that access is asked for first. Notification and alarm follow
      // the same two steps.
      if (showRingtoneOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(RC_REQUEST_RINGTONE_PERMISSION, offset);
        } else {
          requestWriteSettingsPermission(RC_REQUEST_RINGTONE_PERMISSION, offset);
        }
      }
      break;
    case MENU_ITEM_NOTIFICATION:
      if (showNotificationOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(RC_REQUEST_NOTIFICATION_PERMISSION, offset);
        } else {
          requestWriteSettingsPermission(RC_REQUEST_NOTIFICATION_PERMISSION, offset);
        }
      }
      break;
    case MENU_ITEM_ALARM:
      if (showAlarmOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(RC_REQUEST_ALARM_PERMISSION, offset);
        } else {
          requestWriteSettingsPermission(RC_REQUEST_ALARM_PERMISSION, offset);
        }
      }
      break;
    case MENU_ITEM_SHARE:
      if (showShareOption) {
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(offset);
          if (audioItem != null) {
            message = buildNowPlayingText(audioItem);
            // A share text that comes out empty falls back to "listening to" the app name.
            if (message.length() == 0) {
              message = getString(R.string.listening_to,
                  AppUtils.getAppName(this, appNameResId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
          } else {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case MENU_ITEM_PLAY:
    case MENU_ITEM_PLAY_CACHED:
      playTrackAt(offset);
      Audio487984.getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case MENU_ITEM_DOWNLOAD:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(offset);
        // Only remote, non-live items can be downloaded. A connected cache service is called
        // directly, and otherwise the service is started with a DOWNLOAD intent that has auto-play
        // off.
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri);
          } else {
            intent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenbelia.sth.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    case MENU_ITEM_CANCEL_DOWNLOAD:
      // Cancelling needs a connected cache service. Without one, the request is dropped.
      if (this.playlist != null && audioCacheService != null) {
        audioItem = this.playlist.getItem(offset);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case MENU_ITEM_DOWNLOAD_AND_PLAY:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(offset);
        // Builds a PendingIntent that starts AudioService playing this row, with the playlist id
        // and manager prefix attached, plus a nested PendingIntent that reloads the playlist file.
        // It is handed to the cache service with the download, to be used once the file is ready.
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          // Each PendingIntent gets a fresh request code from NotificationIds.nextId. Extras do
          // not count when PendingIntents are matched, so reusing a code would return an earlier
          // intent with the old track index.
          int autoPlayRequestCode = NotificationIds.nextId();
          PendingIntent autoPlayIntent = null;
          Playlist playlistSnapshot = this.playlist;
          title = audioItem.title;
          intent = new Intent("com.example.sth.audio.action.PLAY", null,
              Audio487984.this, AudioService.class);
          intent.putExtra("com.example.sth.extra.TRACK_INDEX", offset);
          intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
          if (playlistSnapshot != null) {
            intent.putExtra("com.example.sth.extra.PLAYLIST_ID", playlistSnapshot.id);
          }
          intent.putExtra("com.example.sth.extra.PLAYLIST_MANAGER_PREFIX",
              Audio487984_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            intent.putExtra("com.example.sth.extra.TITLE", title);
          }
          Intent loaderIntent =
              Audio487984_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          intent.putExtra("com.example.sth.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, NotificationIds.nextId(), loaderIntent, 0));
          autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
          if (autoPlayIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.downloadWithOptions(
                  audioItem.uri, false, true, autoPlayIntent);
            } else {
              intent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenbelia.sth.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", true);
              intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            Audio487984.getAnalyticsEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case MENU_ITEM_DELETE:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(offset);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteItem(audioItem.uri);
          } else {
            intent = new Intent("com.fenbelia.sth.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenbelia.sth.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
      break;
    case MENU_ITEM_PAUSE:
      // Pause and stop act only when the service is playing this playlist and the chosen row is
      // its current track. Retries and continue-playback are reset first.
      if (audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(audioService.getPlaylist())
          && this.playlist.isCurrent(offset)) {
        audioService.retryCount = 0;
        audioService.setContinuePlayback(false);
        intent = new Intent(audioService.getPauseAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      }
      break;
    case MENU_ITEM_STOP:
      if (audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(audioService.getPlaylist())
          && this.playlist.isCurrent(offset)) {
        audioService.retryCount = 0;
        audioService.setContinuePlayback(false);
        intent = new Intent(audioService.getStopAction(), null, Audio487984.this,
            audioService.getClass());
        startService(intent);
      }
      break;
    case MENU_ITEM_CLEAR_PROGRESS:
      // For the current track, the player seeks to 0 and the cached progress is zeroed. For any
      // other track, only the cached progress is zeroed, which needs the cache service. The rows
      // are redrawn only if something changed.
      if (audioService != null && this.playlist != null) {
        shouldUpdate = false;
        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
            && this.playlist.isCurrent(offset)) {
          audioService.retryCount = 0;
          audioService.setContinuePlayback(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(this.playlist.getItemUri(offset), 0);
          }
          shouldUpdate = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemProgress(this.playlist.getItemUri(offset), 0);
          shouldUpdate = true;
        }
        if (shouldUpdate) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case MENU_ITEM_TRACK_INFO:
      // Stores the item and shows the progress dialog. onPrepareDialog then starts the fetch that
      // suits the item's type.
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(offset);
        if (audioItem != null) {
          gettingTrackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ViewStub musicControlsStub;
    Intent intent;
    Playlist.PlaylistExpander builder;
    boolean trackInfoPending;

    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio487984_activity_title);

    // Build the player controls bar:
    musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id set in its own layout.
      musicControlsStub.setInflatedId(View.NO_ID);
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up once and cached, and updatePlayPauseVisibility reuses the same
    // fields.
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
    ImageButton prevButton = (ImageButton)(findViewById(R.id.prev));
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)(findViewById(R.id.next));
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)(findViewById(R.id.indicator_shuffle));
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)(findViewById(R.id.indicator_repeat));
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app name resource id is looked up only once and then kept for share text fallbacks.
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }
    if (savedInstanceState != null) {
      // A restored progress-dialog item means a fetch was interrupted, so it counts as pending
      // track info along with a showing info dialog.
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Puts back the title line that was on screen before recreation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshActive = savedInstanceState.getBoolean(REFRESH_ACTIVE_KEY);
      refreshAvailable = savedInstanceState.getBoolean(REFRESH_AVAILABLE_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_OPTIONS_KEY);
    } else {
      trackInfoPending = false;
    }

    // Was an intent extra passed in to automatically start playing a particular track?
    intent = getIntent();
    if (intent != null) {
      // An auto-play index comes from the launch intent, with -1 when the extra is absent.
      autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    restoreTrackPending = false;

    // If the manager is not already loading, an expandable playlist starts a load, and a fixed one
    // is built here from four resource arrays and shown at once. If a load is already running, for
    // example after recreation, no second load is started and its broadcast delivers the result.
    if (!Audio487984_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio487984_track_types, R.array.Audio487984_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;
        startPlaylistLoad(
            (showingTrackInfo || trackInfoPending) ? 0 : PLAYLIST_EXPIRATION_MILLISECS);
      } else {
        builder = new Playlist.PlaylistExpander(this);
        // Uses the same id that expandPlaylist gives its builder.
        builder.id = "Audio487984/playlist_0";
        builder = builder.fromResources(this,
            R.array.Audio487984_track_files,
            R.array.Audio487984_track_titles,
            R.array.Audio487984_track_descriptions,
            R.array.Audio487984_track_types);
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Only on a fresh start. After a restart, the Bundle has already restored both flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio487984_track_types,
            R.array.Audio487984_track_files);
        refreshAvailable = playlistExpandable;
      }
      // An expansion still running shows the refresh spinner again.
      if (Audio487984_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadAd();

    Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the toolbar theme's primary text color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog progressDialog;

    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
            }
          })
          .create();
    case DIALOG_GETTING_TRACK_INFO:
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the running task and removes the dialog, so the next
      // showDialog builds a fresh one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dlg) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    boolean createdMenu;

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenuItem) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshAvailable) {
      // Captured so that showRefreshAction and hideRefreshAction can expand and collapse it later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshActive) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    createdMenu = super.onCreateOptionsMenu(inflater, menu, false);

    return createdMenu;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadAd();
  }

  @Override
  public void onDestroy() {
    // Stops any info fetch and drops the service reference. Unbinding has already happened in
    // onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handledItemClick = false;
    Intent intent;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      // There is no jump-to-track action here, so the toast is all that happens.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handledItemClick = true;
      break;
    case R.id.refresh:
      // The list position is saved first so it can be restored after the expanded list replaces
      // the adapter's contents.
      saveListPosition();
      expandPlaylist();
      Audio487984.getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handledItemClick = true;
      break;
    case R.id.share:
      String shareText = "";
      // With a track loaded in the service, its now-playing text is used unless it is the no_track
      // placeholder, and a remote current item adds its URI. Without one, the text is built from
      // the playlist's current item. An empty result falls back to the app name.
      if (audioService != null && audioService.hasTrack()) {
        String trackName = audioService.getNowPlayingText();
        if (trackName != null && trackName.length() > 0 && !trackName.equals(
            getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, trackName);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += currentItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
      }
      intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handledItemClick = true;
      break;
    case R.id.shuffle_mode_off:
    case R.id.shuffle_mode_on:
      if (item.getItemId() == R.id.shuffle_mode_off) {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      } else {
        shuffleMode = ShuffleMode.SHUFFLE;
      }
      // handledItemClick stays false here, so the superclass also receives the shuffle items.
      setShuffleMode(shuffleMode, null);
      break;
    case R.id.repeat_mode_off:
    case R.id.repeat_mode_single:
    case R.id.repeat_mode_all:
      // Without a playlist, the repeat items are not handled here and go to the superclass.
      if (playlist != null) {
        if (item.getItemId() == R.id.repeat_mode_off) {
          repeatMode = RepeatMode.OFF;
        } else if (item.getItemId() == R.id.repeat_mode_single) {
          repeatMode = RepeatMode.ONE_TRACK;
        } else {
          repeatMode = RepeatMode.ALL_TRACKS;
        }
        setRepeatMode(repeatMode, null);
        handledItemClick = true;
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(stopIntent);
      }
      handledItemClick = true;
      break;
    default:
      break;
    }
    return handledItemClick || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Runs on every pause, so the scroll position survives leaving the screen.
    saveListPosition();
    isRetainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An untitled track shows the track_has_no_title string instead of an empty title.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
            (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because scrolling before the view has been laid out has no
              // content height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
    case DIALOG_GETTING_TRACK_INFO:
      final AudioItem audioItem = gettingTrackInfoItem;
      if (audioItem != null) {
        // A live stream gets a MetadataTask, unless its URI equals lastBadHtml, in which case
        // empty info is shown at once. An asset gets an AssetTrackInfoTask, and any other item a
        // StreamInfoTask. Each result ends by posting to handler to swap the dialogs.
        if (audioItem.type.isLiveStream()) {
          if (isDifferentFromLastHtml(audioItem.uri)) {
            gettingTrackInfoItem = audioItem;
            MetadataTask metadataTask = new MetadataTask(new MetadataTask.MediaListener() {
              @Override
              public void onMediaInfo(PlaylistInfo info) {
                showTrackInfo(audioItem, info);
              }
            });
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, PlaylistInfo.empty());
          }
        } else {
          gettingTrackInfoItem = audioItem;
          TrackInfoListener resultListener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              // An unreadable track (a null trackInfo) has no tags: the item's title shows.
              final String title = trackInfo != null ? trackInfo.title : null;
              final String artist = trackInfo != null ? trackInfo.artist : null;
              final String album = trackInfo != null ? trackInfo.album : null;
              final String year = trackInfo != null ? trackInfo.year : null;
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                // Dialog work is posted to handler so it runs on the main thread whatever thread
                // delivers the result.
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle =
                        (title != null && title.length() > 0 ? title : audioItem.title);
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // Tagged tracks have no stream statistics, so the shoutcast section is hidden
                    // by giving it empty text.
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultListener);
            trackInfoTask = assetTask;
            try {
              String fileName = audioItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Folder "music" and file "a.mp3" give "music/a.mp3". A null or empty folder gives
              // "a.mp3".
              String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName
                  : fileName);
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio487984.this,
                        getString(R.string.metadata_exception_message, audioItem.title),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            StreamInfoTask streamTask = new StreamInfoTask(resultListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // With no item to fetch, for example after an incomplete restore, the progress dialog is
        // removed and an error toast is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Audio487984.this, R.string.metadata_exception_message,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    SubMenu shuffleSubMenu;
    MenuItem shuffleModeMenuItem;
    MenuItem repeatModeItem;
    SubMenu repeatSubMenu;
    RepeatMode repeatMode;
    int which;

    if (shuffleModeItem != null) {
      shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        // Initialize radio buttons for shuffle and repeat modes:
        shuffleModeMenuItem = shuffleSubMenu.findItem(
            (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (shuffleModeMenuItem != null) {
          shuffleModeMenuItem.setChecked(true);
        }
      }
    }
    repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        repeatMode = getRepeatMode();
        // Defaults to the off item. The switch changes it only for ALL_TRACKS or ONE_TRACK.
        which = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ALL_TRACKS:
          which = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          which = R.id.repeat_mode_single;
          break;
        case OFF:
        default:
          break;
        }
        MenuItem repeatModeMenuItem = repeatSubMenu.findItem(which);
        if (repeatModeMenuItem != null) {
          repeatModeMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case RC_REQUEST_RINGTONE_PERMISSION:
      // If request is canceled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case RC_REQUEST_NOTIFICATION_PERMISSION:
      // If request is canceled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case RC_REQUEST_ALARM_PERMISSION:
      // If request is canceled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus loadStatus = Audio487984_PlaylistManager.readStatus(this);
      if (loadStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(PLAYLIST_EXPIRATION_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while the activity is being recreated for a configuration change. onPause clears it.
    isRetainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(REFRESH_ACTIVE_KEY, refreshActive);
    outState.putBoolean(REFRESH_AVAILABLE_KEY, refreshAvailable);
    outState.putBoolean(PLAYLIST_OPTIONS_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      // Establish a connection with the service.
      Intent intent;
      intent = new Intent("com.example.sth.audio.action.START", null,
          Audio487984.this, AudioService.class);
      intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.START", null,
          Audio487984.this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter stateIntentFilter =
          new IntentFilter("com.example.sth.broadcast.STATE_CHANGED");
      stateIntentFilter.addAction("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateIntentFilter.addAction("com.example.sth.broadcast.POSITION_CHANGED");
      stateIntentFilter.addAction("com.example.sth.broadcast.TRACK_CHANGED");
      stateIntentFilter.addAction("com.example.sth.broadcast.ERROR");
      stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, stateIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.example.sth.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.example.sth.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.example.sth.Audio487984.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio487984_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even when only a bind was requested, since bindService was still called and must be
    // matched.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    // The cache receiver is always unregistered, whether or not the cache connection ever
    // registered it.
    localBroadcastManager.unregisterReceiver(cacheReceiver);

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    stopBlinking();
    // Clearing these makes progressRunnable stop reposting and forces fresh view lookups after the
    // next start.
    titleView = null;
    progressSeekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    LinearLayout controls;

    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(themeColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  private boolean canWriteSettings() {
    // Before Android M, write access to system settings needs no runtime grant, so this is true.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
  }

  /**
   * Picks the active color from iconColor, or from the toolbar theme's primary text color when
   * iconColor is -1. The inactive color comes from the theme's secondary text color and otherwise
   * equals the active one. The active color tints the transport buttons and time texts, and the
   * shuffle and repeat indicators start with the inactive color.
   */
  private void applyThemeColors(int iconColor) {
    int baseStyleResId;

    if (iconColor != -1) {
      activeColor = iconColor;
    } else {
      baseStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (baseStyleResId != 0) {
        activeColor =
            ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeContext(this, baseStyleResId));
      }
    }
    inactiveColor = activeColor;

    baseStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (baseStyleResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.createThemeContext(this, baseStyleResId), activeColor);
    }
    ImageView iconView;
    TextView textView;
    iconView = (ImageView)findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    iconView = (ImageView)findViewById(R.id.prev);
    if (iconView != null) {
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.next);
    if (iconView != null) {
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
   * for ringtones a phone radio. Each failure ends with a toast. Success starts SetRingtoneService
   * with the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackId, int soundType) {
    AudioItem item = null;
    Intent soundIntent;

    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG)
          .show();
      return;
    }

    if (this.playlist != null) {
      if (this.playlist.isValidIndex(trackId)) {
        item = this.playlist.getItem(trackId);
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG)
            .show();
      } else {
        if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        soundIntent = new Intent(this, SetRingtoneService.class);
        soundIntent.putExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM", item);
        soundIntent.putExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER",
            this.playlist.folder);
        soundIntent.putExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(soundIntent);
      }
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist's current index even when the service is absent, so the selection is kept.
   * With an item and a service, the playlist is handed over and the play action is sent. titleView
   * is nulled so updatePlayerUi takes the title from the service. When the service is not bound,
   * the same intent is used to bind.
   */
  private void playTrackAt(int offset) {
    if (playlist != null) {
      playlist.setCurrentIndex(offset);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? adapter.getItem(offset) : null);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setContinuePlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          Audio487984.this, audioService.getClass());
      intent.putExtra("com.example.sth.extra.TRACK_INDEX", offset);
      startService(intent);

      this.titleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, and callers here pass only those three constants.
   */
  private String getSoundTypeName(int soundType) {
    int name = 0;
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      name = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      name = R.string.alarm_sound;
      break;
    default:
      throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }
    return getString(name);
  }

  private void setTrackTitle(String title) {
    // Stored so onSaveInstanceState can save it and onCreate can show it again.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private boolean isDifferentFromLastHtml(String html) {
    // A null value counts as no different.
    return (html != null && !html.equals(lastBadHtml));
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener listener) {
    // One click listener serves both buttons, and it tells them apart by the which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(listener)
        .create()
        .show();
  }

  /**
   * Reuses a single Toast, so rapid messages replace each other instead of queueing. Null or empty
   * messages show nothing.
   */
  private void showToast(String message) {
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

  /**
   * Clears the fetch state at once, then on the main thread replaces the progress dialog with
   * stream info. The empty info, matched by identity, shows only the item title. Otherwise the
   * title gets the stream title after two line separators, and the status, listener counts and
   * bitrate fill the shoutcast section.
   */
  private void showTrackInfo(final AudioItem item, final PlaylistInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          String extraInfo = "";
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (info != null && info != PlaylistInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                ? item.title + nl + nl + info.getStreamTitle() : item.title;
            // An online value of 0 shows the offline status, and any other value shows online.
            extraInfo += getString(info.online == 0 ?
                R.string.metadata_status_offline : R.string.metadata_status_online);
            extraInfo += nl;
            extraInfo += getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            extraInfo += nl;
            extraInfo +=
                getString(R.string.metadata_peak_listeners, info.peakListeners);
            extraInfo += nl;
            extraInfo +=
                getString(R.string.metadata_max_listeners, info.maxListeners);
            extraInfo += nl;
            extraInfo +=
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = extraInfo;
          // Streams have no tags, so the artist, album and year sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
   * the mode is SHUFFLE. A service playlist that is the same object is not shuffled a second time.
   * The mode name is then saved to preferences and an optional toast is shown.
   */
  private void setShuffleMode(ShuffleMode mode, String toastMessage) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Playlist activePlaylist = null;

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    activePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        if (playlist == null || !activePlaylist.isSameObject(playlist)) {
          activePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    preferences = getAppPreferences();
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sequential resets the drawable and applies the inactive tint. Shuffle keeps the drawable and
   * applies the active tint.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton iconView;
    int color;

    iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF gives the repeat drawable in the inactive color, ALL_TRACKS the repeat drawable in the
   * active color, and ONE_TRACK the repeat-one drawable in the active color.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    int color = 0, resid = 0;
    boolean usePrimary = false;
    ImageView iconView;

    iconView = (ImageView)findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      switch (mode) {
      case OFF:
        resid = R.drawable.ic_repeat_black_24dp;
        color = inactiveColor;
        break;
      case ALL_TRACKS:
        resid = R.drawable.ic_repeat_black_24dp;
        usePrimary = true;
        color = activeColor;
        break;
      case ONE_TRACK:
        resid = R.drawable.ic_repeat_one_black_24dp;
        color = activeColor;
        break;
      default:
        resid = R.drawable.ic_repeat_black_24dp;
        color = inactiveColor;
        break;
      }
      iconView.setImageDrawable(getResources().getDrawable(resid));
      if (usePrimary) {
        iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      }
      iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the playlist, redraws the icon, saves the name to
   * preferences and shows an optional toast.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    SharedPreferences preferences;

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Creates the adapter on first use with this activity as its click and context menu listener,
   * and later only swaps in the playlist. It then restores the scroll position. Auto-play or
   * track-0 restore starts only when the service is stopped, or paused on a different playlist, so
   * current playback is not interrupted. The pending auto-play index is consumed either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      // During onCreate, before setContentView has run, the list does not exist yet.
      return; // UI not ready this early yet.
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio487984));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (restoreTrackPending) {
        boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      restoreTrackPending = false;
    }
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  private RepeatMode getRepeatMode() {
    // loadSavedRepeatMode defaults to OFF when nothing is saved, so the playlist and service
    // fallbacks apply only if getAppPreferences returns null.
    RepeatMode mode = loadSavedRepeatMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  private ShuffleMode getShuffleMode() {
    // As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only without
    // a preferences object.
    ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private RepeatMode loadSavedRepeatMode() {
    SharedPreferences preferences;
    RepeatMode mode = null;

    preferences = getAppPreferences();
    if (preferences != null) {
      // Reads back the name() that setRepeatMode writes.
      mode = RepeatMode
          .valueOf(preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
    }
    return mode;
  }

  private ShuffleMode loadSavedShuffleMode() {
    SharedPreferences preferences;
    ShuffleMode mode = null;

    preferences = getAppPreferences();
    if (preferences != null) {
      mode = ShuffleMode
          .valueOf(preferences.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  private void restoreListPosition() {
    SharedPreferences preferences;

    // Uses the activity-private preferences that saveListPosition writes, not the app preferences
    // file.
    preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int offset = preferences.getInt(LIST_POSITION_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(offset);
      }
    }
  }

  private void saveListPosition() {
    int offset;

    if (layoutManager != null) {
      // The first fully visible row is saved. NO_POSITION, as in an empty list, is stored as 0.
      offset = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (offset == RecyclerView.NO_POSITION) {
        offset = 0;
      }
      SharedPreferences preferences;
      SharedPreferences.Editor editor;

      preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        editor = preferences.edit();
        if (editor != null) {
          editor.putInt(LIST_POSITION_KEY, offset);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the position is on disk before the pause completes.
          editor.commit();
        }
      }
    }
  }

  private void resetProgress() {
    if (progressSeekBar == null) {
      progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (progressSeekBar != null) {
      progressSeekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True when the service holds a playlist that isSamePlaylist matches with this one. It does not
   * look at the playback state.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean hasCellularRadio() {
    TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A device whose TelephonyManager is missing is treated as having a radio. Only
    // PHONE_TYPE_NONE counts as none.
    return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean cachedFileExists(String fileName) {
    // False without the cache service or a file name. Otherwise it checks the path the cache
    // service gives for that file.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Hands the given playlist to the audio service, keeping the track that is currently playing
   * selected in it.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        // If the service's contents differ from the activity's playlist and the service holds
        // another playlist, nothing is handed over. If it is the same playlist, the service's
        // index is kept when it points at the item actually playing, and otherwise the playing
        // item is looked up in the new list, first as an item and then by URI.
        if (!servicePlaylist.sameContent(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state so the rows draw the right
        // status.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void showRefreshAction() {
    // If the menu item exists, its action view is expanded to show progress. If not, refreshActive
    // records the request so onCreateOptionsMenu shows it later. refreshActive is therefore true
    // only in that deferred case.
    boolean startProgress = false;

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      // Need to refresh the menu first.
      startProgress = true;
    }
    refreshActive = startProgress;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshActive = false;
  }

  /**
   * The intent carries only the file name. The playlist itself goes to the manager through the
   * static setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent(
        "com.example.sth.Audio487984.PlaylistManager.action.SAVE", null,
        Audio487984.this, Audio487984_PlaylistManager.class);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio487984_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Puts a fresh builder's playlist, with this activity's id and modes, into the manager, then
   * sends the four resource array ids with SAVE_AFTER_EXPANDING set. The refresh spinner stays
   * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Playlist.PlaylistExpander builder;

    Intent playlistIntent = new Intent(
        "com.example.sth.Audio487984.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio487984_PlaylistManager.class);
    builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio487984/playlist_0";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio487984_PlaylistManager.setCurrentPlaylist(builder.build());

    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio487984_track_files);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio487984_track_titles);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio487984_track_descriptions);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio487984_track_types);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    showRefreshAction();
  }

  private void updatePlayPauseVisibility(boolean playing) {
    // Pause shows only while playing and the service plays this playlist. Exactly one of the two
    // buttons is visible afterwards.
    boolean showPause = (playing && isCurrentPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Redraws the control bar from the service. When the service plays this playlist, it enables
   * seeking, sets the duration, title, position and total, starts the once-a-second update if
   * playing, and attaches the seek listener. Otherwise it resets everything to the no-track state
   * and redraws the rows.
   */
  private void updatePlayerUi() {
    String timeText;
    int position, total;

    progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
    if (progressSeekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        progressSeekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          progressSeekBar.setMax(audioService.getDuration());
          // The title is replaced only when none is known yet or it shows the no_track
          // placeholder, so a title from a broadcast is not overwritten.
          if (this.titleView == null ||
              this.statusText == null ||
              this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          position = audioService.getPosition();
          if (position != -1) {
            progressSeekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            progressSeekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          total = audioService.getDuration();
          // A total of -1 shows "0:00".
          timeText = (total != -1 ? TimeFormatter.format(total) : "0:00");
          setTotalTimeText(timeText);
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          progressSeekBar.setProgress(0);
        }
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser keeps programmatic setProgress calls from seeking. A drag seeks only while
            // this playlist is still the service's, but the time text follows the drag either way.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              String timeText = TimeFormatter.format(progress);
              setCurrentTimeText(timeText);
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseVisibility(audioService.isPlaying());
      } else {
        progressSeekBar.setEnabled(false);
        progressSeekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startBlinking() {
    if (this.blinkHelper != null) {
      this.blinkHelper.start();
    }
  }

  private void stopBlinking() {
    // Stopping leaves the time visible even if the last tick had hidden it. Without a looked-up
    // time view, the timer is left running.
    if (this.blinkHelper != null &&
        this.currentTimeView != null) {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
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
   * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes, sync it with
   * the service, and refresh the rows and icons. NOT_LOADED falls back to expanding from
   * resources. EXPANDED and an ERROR_EXPANDING status hide the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      PlaylistStatus playlistStatus;
      boolean initPlayback = true;
      Playlist currentPlaylist;
      RepeatMode repeatMode;
      ShuffleMode shuffleMode;

      if ("com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Example: no service makes initPlayback false, and a service holding a null playlist
        // leaves it true. A true value therefore always means audioService is non-null at the
        // setPlaylist call below.
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          initPlayback = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio487984_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (initPlayback) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          // A paused service on this playlist makes the time blink once the new list is in place.
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          initPlayback = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio487984_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();
          if (initPlayback) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.example.sth.Audio487984.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.example.sth.Audio487984.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.example.sth.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING changes
          // anything here.
          playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. Each state change updates the
   * buttons, blinking and title, and redraws the rows so each row's status follows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String stateName;
      AudioService.PlaybackState state;
      String subTitle, nowPlayingText;
      int position;
      String errorMessage;

      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.example.sth.broadcast.STATE_CHANGED".equals(action)) {
        stateName = intent.getStringExtra("com.example.sth.extra.STATE");
        intent.getIntExtra("com.example.sth.extra.PLAYER_TYPE", 0);
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // Preparing already shows pause and a zero position while the new track loads.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseVisibility(true);
          stopBlinking();
          if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseVisibility(false);
          stopBlinking();

          subTitle = "";
          // On stop, the title is blanked unless it already shows the no_track placeholder, which
          // is kept.
          if (statusText != null && !statusText.equals(
              getString(R.string.no_track))) {
            setTrackTitle(subTitle);
          }
          break;
        case Playing:
          updatePlayerUi();
          updatePlayPauseVisibility(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseVisibility(false);
          startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Audio487984.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.sth.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressSeekBar != null) {
          position = intent.getIntExtra("com.example.sth.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(position);
          String seekPosition = TimeFormatter.format(position);
          setCurrentTimeText(seekPosition);
        }
      } else if ("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        nowPlayingText = intent.getStringExtra("com.example.sth.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. New text that arrives while the service is
        // stopped and a real title is shown blanks the title instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.example.sth.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.example.sth.broadcast.ERROR".equals(action)) {
        errorMessage = intent.getStringExtra("com.example.sth.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in cacheConnection only for the cache's LOADED broadcast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The cache's saved records have loaded: the rows' records are synced as on connecting.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio487984.this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Reconciles each row's cache record with the files on disk and with the player, off the main
   * thread. doInBackground returns whether any record changed, and onPostExecute redraws the rows
   * unless the task was cancelled. It is started on cache connect and on LOADED, and cancelled in
   * onStop.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio487984 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      int playlistItemCount, index;
      AudioItem audioItem, currentPlayingItem;
      CacheItem cacheItem;
      CacheItem.CacheState cacheState;
      String fromUri;
      boolean storageAvailable, downloadQueued, samePlaylist, isCurrentItem;

      // Without a playlist or the cache service nothing is checked, and false is returned.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        storageAvailable = CacheSettings.isStorageAvailable();
        downloadQueued = CacheSettings.downloadQueued();
        if (activity.audioService != null) {
          samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, samePlaylist is false, so every PLAYING or
          // STREAMING record below is set to STOPPED.
          currentPlayingItem = (
              samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          playlistItemCount = activity.playlist.size();
          // isCancelled is checked on every row so a cancel from onStop ends the loop early.
          for (index = 0; index < playlistItemCount && !isCancelled(); index++) {
            audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              fromUri = audioItem.uri;
              isCurrentItem = audioItem.isSameTrack(currentPlayingItem);
              if (activity.audioCacheService.hasItem(fromUri)) {
                cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  // A record marked as having its file is downgraded unless storageAvailable
                  // holds and the file is really on disk. A DOWNLOADED record without the flag
                  // gets the flag back if the file exists, otherwise it falls back to NONE. Either
                  // way the row display changes, so changed is set.
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemComplete(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemComplete(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                cacheState = cacheItem.state;
                // When downloads are allowed to resume, QUEUED remote non-live items are requested
                // again. Records showing playback that does not belong to the current track become
                // STOPPED.
                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    (!samePlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isCurrentItem) {
                // Mirror the player state of the current item in the cache.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player, only the file checks run. continue skips rows whose record already
          // matches the disk, so changed is set only for rows that were modified.
          playlistItemCount = activity.playlist.size();
          for (index = 0; index < playlistItemCount && !isCancelled(); index++) {
            audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              fromUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(fromUri)) {
                cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemComplete(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemComplete(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean produced by doInBackground. A true value redraws the rows only if the
      // activity's list still exists.
      Boolean changed = (Boolean)result;

      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
