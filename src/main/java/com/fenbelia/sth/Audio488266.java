/*
 * Shows one audio playlist in a RecyclerView with a control bar for play, pause, previous, next,
 * shuffle, repeat and a seek bar, driven by a bound AudioService, while a bound AudioCacheService
 * tracks per-row download and playback state. onStart binds both services and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so service and
 * receiver fields are only live between those calls. The playlist is either built straight from
 * resource arrays or, when expandable, loaded or expanded by the playlist manager service, whose
 * broadcasts replace the playlist field and pass it on to the audio service. Shuffle and repeat
 * modes are kept in shared preferences and applied to both the activity's playlist and the
 * service's. Row context menu actions go through write-settings and storage permission steps,
 * cache service calls, or background metadata tasks that end in the track info dialog.
 */
package com.fenbelia.sth;

import android.app.Activity;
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

import com.fenbelia.sth.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio488266 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized;
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Runs once per process, so every instance shares the same ParentChecker, which
     * isParentReachable queries.
     */
    static
    {
        initialized = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; most actions check
     * it for null first, and isPlayingPlaylist compares its playlist with the activity's own to
     * decide whether controls act on the service or only on the local list.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt reads
     * it to choose between refreshing the UI and binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt don't issue a second bind while one is pending; onStop unbinds when either flag
     * is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * The three receivers are non-null only between their registration in onStart and their
     * removal in onStop; the null checks in onStart keep each registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    /**
     * Last text passed to setTitleText, saved across rotation; comparisons with the no_track
     * string decide whether later updates may replace or blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of progressBlinker, so the elapsed-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Replaced each time the cache service connects or reports LOADED; onStop cancels the current
     * one so its loop stops and its result is ignored.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered for the cache LOADED broadcast in cacheServiceConnection, not in onStart, and
     * unregistered in onStop.
     */
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Background color of the control bar, set from onToolbarSwatchReady when the swatch supplies
     * one other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means no accent yet; onCreate replaces it with the default accent, and share falls back
     * to its color name when no track text is available.
     */
    int accentColor = -1;
    /**
     * iconColor tints the main controls and texts, accentIconColor tints the shuffle and repeat
     * indicators while they are off; applyThemeColors recomputes both.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;

    /**
     * Codes 1 to 3 are both permission request codes and the selector that setAsSound dispatch
     * uses to pick the ringtone, notification or alarm type.
     */
    private final static int PERMISSION_READ_RINGTONE_REQUEST = 1;
    private final static int PERMISSION_READ_NOTIFICATION_SOUND_REQUEST = 2;
    private final static int PERMISSION_READ_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound action.
     */
    private final static int PERMISSION_WRITE_SETTINGS_REQUEST = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver    {
        @Override
        public void onReceive(Context context, Intent intent)        {
            String action = intent.getAction();
            if ("com.example.sth.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.sth.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver    {
        @Override
        public void onReceive(Context context, Intent intent)        {
            // The cache's saved records have loaded: the rows' records are synced as on connecting.
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute, since doInBackground and onPostExecute reach the
            // playlist, both services and the RecyclerView only through it.
            cacheSyncTask.host = Audio488266.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Adopts the manager's current playlist on LOADED and EXPANDED, falls back to expanding on
     * NOT_LOADED, and stops the refresh spinner once expansion ends or reports ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver    {
        @Override
        public void onReceive(Context context, Intent intent)        {
            String action = intent.getAction();
            if ("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or holds the same playlist as the old one, which later decides
                // whether the service is switched to the new object.
                boolean playingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before replacement so the loaded playlist takes the user's
                // current shuffle and repeat settings rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488266_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This may already hand the new list to the service; it returns without doing
                    // so when the service holds a different playlist whose content also differs.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here, writing the list back with the current
                    // modes; expanded lists are saved by the manager because expandPlaylist asks
                    // for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi does not blink, so blinking is restarted when the service is
                    // paused on this playlist, matching what onServiceConnected does.
                    if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager's expand action, which also starts the spinner.
                expandPlaylist();
            }
            else if ("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488266_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped even when the manager has no playlist, since expandPlaylist started the
                // spinner and nothing else would stop it.
                stopRefreshSpinner();
            }
            else if ("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))  {
            }
            else if ("com.example.sth.Audio488266.PlaylistManager.broadcast.ERROR".equals(action))  {
                String statusString = intent.getStringExtra("com.example.sth.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds an enum constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verify();
                // Here playlist is already the new list, so this compares the service's list with
                // it; only when contents differ must the current track be found again, and
                // identical content leaves the new list's own index alone.
                if (!currentPlaylist.sameContent(playlist)) {
                    // A different playlist owned by the service is left playing untouched: the
                    // method returns before setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is searched in the new list by item,
                    // then by uri. Example: the service plays X but its index 2 now holds Y, and X
                    // sits at 5 in the new list, so 5 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the new list
                    // keeps the index it was built with.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied even when contents match, so
                // saveListPosition later stores the real state with the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that hands a playlist to the service also resets retryCount to 0. The
            // other setPlaylist calls in this class follow the same rule.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * With -1 the icon color comes from the toolbar theme's primary text color and stays unchanged
     * if no toolbar theme resolves; any other value is used as is. accentIconColor starts equal to
     * iconColor and becomes the theme's secondary text color when a theme exists. The play, pause,
     * previous and next buttons and the three texts take iconColor, and the shuffle and repeat
     * indicators take accentIconColor.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)  {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeContext(this, toolbarTheme));
            }
        }  else  {
            iconColor = accentColor;
        }
        accentIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemeContext(this, toolbarTheme), iconColor);
        }

        // Each view is checked for null because the controls come from the ViewStub inflated in
        // onCreate, which can leave them absent.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)  {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)  {
            textView.setTextColor(iconColor);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics()    {
        return getString(R.string.Audio488266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()    {
        return "Audio";
    }

    /**
     * Example: "Audio" lowercased and suffixed gives "audio_event".
     */
    private static String getEventName()    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()    {
        return false;
    }


    @Override
    protected boolean isParentReachable()    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)    {
        // The result code is not used; the write-settings grant is checked again directly. When it
        // was granted, the stored menu action continues with the storage permission step;
        // otherwise the pending action is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set; the cancel paths of the permission dialogs reset
                // them to -1.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))  {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }  else  {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first gives the service this activity's playlist, then sends the service's own
            // play action with the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.example.sth.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }  else if (id == R.id.pause)  {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }  else  if (id == R.id.stop)  {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }  else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are commands to the
                // service; otherwise only the local playlist's current index moves and the list
                // redraws, and nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }  else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }  else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }  else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }  else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on and switches back to SEQUENTIAL;
                // each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else  {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }  else if (id == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)   {
        boolean handled = false;
        int groupId = menuItem.getGroupId();
        int menuItemId = menuItem.getItemId();

        // Group ids pick the action and item ids carry the track position, as set in
        // onCreateItemContextMenu. An item id of -1 goes straight to super.
        if (menuItemId != -1)    {
            // Cases with literal numbers match the groups added in onCreateItemContextMenu, and
            // the named constants come from AudioListAdapter's own row menu. Every matched case
            // reports handled even when its feature flag is off or the item is missing, so super
            // sees only unknown groups.
            switch (groupId)      {
                case 1: // set as ringtone
                    // On API 23 and later, setting a system sound also needs the write-settings
                    // grant; without it the settings screen is requested first and
                    // onActivityResult resumes with checkStoragePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The second argument is the track position from the menu item id. It
                            // is stored in pendingTrackIndex and later reaches setAsSound as the
                            // index.
                            checkStoragePermission(PERMISSION_READ_RINGTONE_REQUEST, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_READ_RINGTONE_REQUEST, menuItemId);
                        }
                    }
                    handled = true;
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled)  {
                        if (canWriteSettings())  {
                            checkStoragePermission(PERMISSION_READ_NOTIFICATION_SOUND_REQUEST, menuItemId);
                        } else  {
                            requestWriteSettingsPermission(PERMISSION_READ_NOTIFICATION_SOUND_REQUEST, menuItemId);
                        }
                    }
                    handled = true;
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_READ_ALARM_SOUND_REQUEST, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_READ_ALARM_SOUND_REQUEST, menuItemId);
                        }
                    }
                    handled = true;
                    break;

                case 4: // share
                    if (shareMenuEnabled)  {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItemId);
                            if (item != null) {
                                // describeItem returns an empty string when the item has neither
                                // title nor uri; the share text then falls back to the
                                // listening_to string with the accent color's name.
                                String shareText = describeItem(item);
                                if (shareText.length() == 0)  {
                                    shareText = getString(R.string.listening_to, AppUtils.getColorName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)  {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)  {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null)  {
                            // Only remote items that are not live streams can be downloaded; for
                            // others nothing happens, yet the item still counts as handled.
                            if (item.isRemote() && (!item.type.isLiveStream())) {
                                // Each PendingIntent gets a fresh request code, so one made for
                                // another track is not matched and reused with its old extras.
                                int requestCode = NotificationIds.nextId();

                                Playlist insertPlaylist = playlist;
                                String title = item.title;
                                // This play command is wrapped in a PendingIntent and handed to
                                // the cache service with the download as its autoplay intent,
                                // carrying the row index, playlist id, manager prefix and, when
                                // present, the title.
                                Intent playIntent = new Intent("com.example.sth.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.example.sth.extra.TRACK_INDEX", menuItemId);
                                playIntent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
                                if (insertPlaylist != null) {
                                    playIntent.putExtra("com.example.sth.extra.PLAYLIST_ID", insertPlaylist.id);
                                }
                                playIntent.putExtra("com.example.sth.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio488266_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.example.sth.extra.TITLE", title);
                                }

                                // A second PendingIntent, with its own fresh request code, carries
                                // the manager's load command for the saved playlist file alongside
                                // the play command.
                                Intent loadIntent = Audio488266_PlaylistManager.createLoadIntent(this, "Audio488266_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.example.sth.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (pendingIntent != null) {
                                    // When bound, the cache service is called directly; otherwise
                                    // the same uri, autoplay flag and autoplay intent go as a
                                    // DOWNLOAD command through startService.
                                    if (cacheService != null) {
                                        cacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenbelia.sth.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenbelia.sth.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null)  {
                            if (item.isRemote() && (!item.type.isLiveStream())) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.fenbelia.sth.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenbelia.sth.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenbelia.sth.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no startService fallback.
                    if (playlist != null && cacheService != null)  {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null)  {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.fenbelia.sth.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenbelia.sth.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 6: // track info
                    if (playlist != null)  {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null)  {
                            // The stored item is what onPrepareDialog uses to start the lookup
                            // when the progress dialog shows; onSaveInstanceState also saves it,
                            // so a rotation during a lookup starts it again.
                            pendingTrackItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // Both play entries go through playTrackAt with the row position, as a plain row
                // click does.
                case AudioListAdapter.MENU_PLAY:
                    playTrackAt(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case AudioListAdapter.MENU_PLAY_CACHED:
                    playTrackAt(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case AudioListAdapter.MENU_PAUSE:
                    if (audioService != null)  {
                        // Pause and stop apply only when this playlist is the service's and the
                        // position is the service's current track.
                        boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(menuItemId);
                        if (isSame) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_STOP:
                    if (audioService != null) {
                        boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(menuItemId);
                        if (isSame) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case AudioListAdapter.MENU_CLEAR_PROGRESS:
                    // For the service's current track the playback seeks to 0 and the cached
                    // progress is reset; for any other row only the cache record is reset, which
                    // needs the bound cache service. The list redraws only when one of these
                    // happened.
                    if (audioService != null && playlist != null)  {
                        boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(menuItemId);
                        boolean doUpdate = false;
                        if (isSame) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                            }
                            doUpdate = true;
                        }
                        else if (cacheService != null)  {
                            cacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488266_activity_title);

        // The control bar is inflated from a ViewStub; with NO_ID the inflated view keeps the id
        // of its layout root rather than taking a new one.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)       {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this activity as their click listener.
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so saveListPosition and restoreListPosition can
        // read and set the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultAccentColor(this);
        }

        // Restore the track info dialog state saved before rotation.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a lookup was running before the rotation; it is treated as
            // showing so the playlist below loads with a maximum age of 0.
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both the service and the playlist are ready, -1 for
            // none; onServiceConnected or refreshAdapter consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while a fixed one is built in memory from the resource arrays and
        // shown at once. When the manager is already busy, only the refresh flags are set and the
        // spinner restarted, and the receiver delivers the result.
        if (!Audio488266_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488266_track_types,
                R.array.Audio488266_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // The same id and settings as expandPlaylist uses, so both paths produce a
                // playlist with this activity's identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio488266/playlist_3";
                expander = expander.fromResources(this, R.array.Audio488266_track_files,
                    R.array.Audio488266_track_titles, R.array.Audio488266_track_descriptions,
                    R.array.Audio488266_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else  {
            // After a rotation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488266_track_types,
                        R.array.Audio488266_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio488266_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start desired ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are first derived from the toolbar theme; onToolbarSwatchReady applies them again
        // once a swatch accent is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch(id) {
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets its item;
                // removeDialog makes the next showDialog build a fresh dialog.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)   {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later rotation does not bring
                // the dialog back.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)    {
                        showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
            }
            break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is always an action button when enabled and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)      {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)      {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu existed starts now that its item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else  {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()    {
        super.onDelayedAdLoad();
        // Start desired ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    public void onDestroy()    {
        // The lookup is cancelled so its callback cannot post into a destroyed activity; both
        // service connections were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            // The scroll position is saved before expanding, since refreshAdapter restores it when
            // the expanded list arrives.
            case R.id.refresh:
                // Save position in adapter before expanding new playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String shareText = "";
                // The service's now-playing text has priority unless it is the no_track string,
                // and a remote current item adds its uri. Example: "Song" on a remote uri u gives
                // listening_to of "Song", then a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }  else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            // Without a service track, the local playlist's current item is
                            // described instead, and nothing is described when the index is -1.
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getColorName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Unlike the shuffle button, the menu entries change the mode without a toast, since
            // the message is null.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Repeat entries act only with a playlist; the item id picks ONE_TRACK or
                // ALL_TRACKS, and anything else among the three means OFF.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    if (itemId == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else if (itemId == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause()    {
        super.onPause();
        // The list position is stored on every pause, together with the playlist's player state
        // and current index.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info, each optional section shows its
     * heading, divider and text only when its text is non-empty, and the title falls back to
     * track_has_no_title. For progress, it starts the lookup that fits the pending item: a
     * metadata task for live streams, an asset task for bundled files, and a stream task for
     * anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)    {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)  {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                                trackInfoTitle: getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)  {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)  {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else  {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }  else   {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else  {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }  else  {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription!= null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null){
                                // Posted so the scroll runs after the new description text has
                                // been laid out; trackInfoScrollY is 0 for a new lookup and the
                                // saved offset after a rotation.
                                scrollView.post(new Runnable() {
                                    public void run()    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }  else  {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_PROGRESS:
            {
                // A live stream whose uri equals lastBadHtml skips the metadata request and shows
                // its info at once with an empty PlaylistInfo.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            final MetadataTask.MediaListener callback =
                            new AudioItemMediaListener(this, item);
                            trackInfoTask = new MetadataTask(callback);
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, PlaylistInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoListener callback =
                        new AudioItemTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetTrackInfoTask(callback);
                            try     {
                                String name = item.uri;
                                // Asset names are relative to the playlist folder when it has one.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    name = playlist.folder + "/" + name;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(name);
                                trackInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup is dropped and the
                                // item is reported through AudioItemInfoRunnable on the handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemInfoRunnable(this, item));
                                }
                            }
                        }
                        else  {
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                }  else  {
                    // Showing the progress dialog without a pending item posts the failure toast
                    // instead of starting any lookup.
                    if (handler != null) {
                        handler.post(new ToastFailureRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)    {
        // Marks the shuffle and repeat submenu entries that match the current modes; a repeat mode
        // with no case of its own checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
                R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)   {
        // Codes 1 to 3 map to the ringtone, notification and alarm types and use the track index
        // stored by checkStoragePermission; a denial does nothing.
        switch (requestCode) {
            case PERMISSION_READ_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_READ_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_READ_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio488266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is kept across a configuration change; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, and onCreate treats its presence as
        // a track info dialog to restore.
        if (pendingTrackItem != null)  {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the stored
        // field value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect after
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
        // audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.sth.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.sth.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.fenbelia.sth.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All service broadcasts go through the local broadcast manager, so only senders in this
        // process reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sth.broadcast.STATE_CHANGED");
            filter.addAction("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.sth.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.sth.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.sth.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sth.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.sth.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.sth.Audio488266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.sth.Audio488266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this shows the idle no-track state.
        updatePlayerUi();
    }

    @Override
    public void onStop()    {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio488266_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag is enough to unbind, since a bind can be pending before onServiceConnected
        // sets serviceBound.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // The local broadcast manager ignores a receiver that was never registered, which is the
        // case when the cache service never connected.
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

        stopBlink();
        // A null titleView makes the next updatePlayerUi refresh the title, and a null seekBar
        // stops progressUpdater at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids select the action and item ids carry the row position. Track info appears only
        // for an existing item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)   {
            // The binder holds a reference to the service that is dereferenced with get(), so the
            // result is checked for null below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist, and a service on the same playlist has its
                // object adopted, so the activity and the adapter share its index and state; a
                // different non-empty playlist leaves both as they are.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay request runs now that the service is known, and a pending
                // resume plays the first track; both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Icons are refreshed here because the modes can fall back to the service's values
            // when no preference is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)       {
            // The cache binder is dereferenced in the same way as the audio binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The saved records load after this; once they have, the receiver syncs the rows again.
            IntentFilter loadedFilter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.LOADED");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The LOADED receiver is registered only once the service is connected; onStop
            // unregisters it along with the others.
            broadcastManager.registerReceiver(cacheReceiver, loadedFilter);

            cacheService.selectKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio488266_cache.dat");
            // The rows' cache records are brought in line with the cached files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio488266.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)     {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Runs in the background to bring each row's cache record in line with the files on disk and
     * the service's playback, and returns a Boolean that tells onPostExecute whether the list must
     * redraw. Without the audio service, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio488266 host;

        @Override
        protected void onCancelled()        {
        }

        protected Object doInBackground(Object[] params)         {
            boolean doUpdate = false;
            if (host.playlist != null && host.cacheService != null) {
                // When storage is not available, every cached record counts as not downloaded and
                // is reset below.
                boolean keepDownloaded = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.downloadQueued();

                AudioItem listeningTo = null;
                boolean isPlayingPlaylist = false;
                if (host.audioService != null) {
                    isPlayingPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with an empty
                    // item.
                    listeningTo = isPlayingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync cache states with downloads and what is playing.
                    int itemsLength = host.playlist.size();
                    // The loop checks cancellation on every row, so onStop can end it early.
                    for (int i = 0; (i < itemsLength) && !isCancelled(); i++) {
                        AudioItem navItem = host.playlist.getItem(i);
                        if (navItem == null) {
                            continue;
                        }
                        String url = navItem.uri;
                        boolean wasPlaying = navItem.isSameTrack(listeningTo);
                        if (host.cacheService.hasItem(url)) {
                            CacheItem cacheItem = host.cacheService.getItem(url);
                            // Reset items whose downloaded file is gone.
                            if (cacheItem.cached) {
                                // A record flagged cached whose file name is empty or whose file
                                // no longer exists is marked incomplete. Example: a file name
                                // whose path under the cache folder was deleted becomes
                                // incomplete.
                                boolean downloaded = keepDownloaded;
                                if (downloaded) {
                                    downloaded =
                                    (host.cacheService != null) && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(host.cacheService.getItemPath(cacheItem.fileName)).exists());
                                }
                                if (!downloaded) {
                                    host.cacheService.setItemComplete(url, false);
                                    doUpdate = true;
                                }
                            }  else  {
                                // A record in the DOWNLOADED state without the cached flag is
                                // completed when its file exists and reset to NONE otherwise.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean downloaded = keepDownloaded;
                                    if (downloaded) {
                                        downloaded =
                                        (host.cacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (downloaded) {
                                        host.cacheService.setItemComplete(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                            }
                            // Process current status...
                            CacheState currentState = cacheItem.state;

                            // With queued downloads enabled, a queued remote row that is not a
                            // live stream is requested again.
                            if (autoDownload && currentState == CacheState.QUEUED) {
                                // Restart queued downloads
                                if (navItem.isRemote() && (!navItem.type.isLiveStream())) {
                                    host.cacheService.download(navItem.uri);
                                }
                            }
                            else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                                // Items no longer playing are marked stopped
                                if (!isPlayingPlaylist || (!wasPlaying)) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the service on this
                                    // playlist.
                                    host.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }
                        }
                        // Mirror the service's playback state on the current item.
                        if (isPlayingPlaylist && wasPlaying) {
                            // The current row becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other service state its record is left
                            // as is.
                            CacheState newState = CacheState.NONE;
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    newState = CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheState.PLAYING;
                                }
                            }
                            else if (host.audioService.isPaused())  {
                                newState = CacheState.PAUSED;
                            }
                            if (newState != CacheState.NONE) {
                                host.cacheService.setItemStatus(url, newState);
                                doUpdate = true;
                            }
                        }
                    }
                }
                else  {
                    // Same checks without the audio service's current track.
                    int itemsLength = host.playlist.size();
                    // Only the file checks from above run here, since there is no service to
                    // mirror.
                    for (int i = 0; (i < itemsLength) && !isCancelled(); i++) {
                        AudioItem navItem = host.playlist.getItem(i);
                        if (navItem == null) {
                            continue;
                        }
                        String url = navItem.uri;
                        if (host.cacheService.hasItem(url)) {
                            CacheItem cacheItem = host.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean downloaded = keepDownloaded;
                                if (downloaded) {
                                    downloaded =
                                    (host.cacheService != null) && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(host.cacheService.getItemPath(cacheItem.fileName)).exists());
                                }
                                if (!downloaded) {
                                    host.cacheService.setItemComplete(url, false);
                                    doUpdate = true;
                                }
                            }  else  {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean downloaded = keepDownloaded;
                                    if (downloaded) {
                                        downloaded =
                                        (host.cacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(host.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (downloaded) {
                                        host.cacheService.setItemComplete(url, true);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return doUpdate;
        }

        @Override
        protected void onPostExecute(Object result)        {
            // The result is the Boolean that doInBackground returns; a cancelled task does not
            // redraw.
            Boolean doUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (doUpdate) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void checkStoragePermission(int requestCode, int trackIndex)    {
        // The action is stored first, because the rationale dialog and onRequestPermissionsResult
        // read it later instead of these arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without the storage permission, a rationale dialog asks first when Android suggests one
        // and otherwise the permission is requested directly; the answer arrives in
        // onRequestPermissionsResult.
        if (permissionCheck !=  PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)   {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio488266.this,
                                    new String[]
                                    {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, pendingRequestCode);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                    {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once; codes other than 1 to
            // 3 just clear the pending action.
            switch (requestCode) {
                case PERMISSION_READ_RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_READ_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_READ_ALARM_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)        {
        // -1 means the swatch has no toolbar color, and the control bar keeps its background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // An accent of -1 here derives the colors from the toolbar theme again.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView()    {
        setContentView(R.layout.audio_main);
    }

    // Private members

    private void setCurrentTimeText(String value) {
        // The view is looked up once and kept in the field for later updates.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setAsSound(int index, int type)    {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for ringtones only. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                playlist.getItem(index) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only a ringtone needs telephony; notification and alarm sounds can be
                        // set on any device.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService, which reports back through broadcasts that
                            // SetRingtoneReceiver receives.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                            intent.putExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String sourceType = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sourceType), Toast.LENGTH_LONG).show();
                    }
                }
                else  {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else   {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else  {
            String sourceType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sourceType), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist()    {
        // The application context is used, so the manager command is not tied to this activity
        // instance.
        Intent intent = new Intent("com.example.sth.Audio488266.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio488266_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio488266/playlist_3";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist expandingPlaylist  = expander.build();
        // A playlist with this activity's id and current modes is set as the manager's current
        // playlist before the command is sent.
        Audio488266_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.example.sth.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio488266_track_files);
        intent.putExtra("com.example.sth.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio488266_track_titles);
        intent.putExtra("com.example.sth.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio488266_track_descriptions);
        intent.putExtra("com.example.sth.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio488266_track_types);
        intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488266_playlist.json");
        // The manager is asked to save after expanding, so the expanded list ends up in the same
        // file that loadPlaylist reads.
        intent.putExtra("com.example.sth.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge)    {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAge is in
        // milliseconds, one day or 0 as chosen in onCreate.
        Intent intent = new Intent("com.example.sth.Audio488266.PlaylistManager.action.LOAD",
            null, this, Audio488266_PlaylistManager.class);

        intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488266_playlist.json");
        intent.putExtra("com.example.sth.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.sth.Audio488266.PlaylistManager.action.SAVE",
            null, this, Audio488266_PlaylistManager.class);
        intent.putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488266_playlist.json");
        // The manager takes the playlist from its static slot, so it must be set before the SAVE
        // command starts.
        Audio488266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter()    {
        // Nothing is done before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both its item click and context
        // menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio488266));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position last stored by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. The request is cleared in every case.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumePending) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            resumePending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in this named file, separate from the activity's own
        // preferences file that holds the list position.
        return getSharedPreferences("com.example.sth.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in accentIconColor and SHUFFLE in iconColor; any other
        // mode also gets the accent tint.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's, stored in preferences,
     * and announced only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the new mode even when it is a different playlist from the one
        // shown.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same list twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameObject(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        applyShufflePref(shuffleMode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in accentIconColor, ONE_TRACK the repeat-one icon in
        // iconColor, and ALL_TRACKS the repeat icon ending in iconColor.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through its setter, while the activity's playlist gets the field
        // directly; the mode is then stored and announced.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        applyRepeatPref(repeatMode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyShufflePref(Playlist.ShuffleMode shuffleMode)    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the stored mode is current before the next read.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default, so null comes back only when no preferences object
            // exists.
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private void applyRepeatPref(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default, and valueOf throws on a name that matches no RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private void restoreListPosition()    {
        // Index 0, the top of the list, is used when nothing was saved yet.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()    {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()    {
        // The stored preference wins; the playlist's own mode, then the service's, then OFF are
        // used only when no preferences object exists.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else{
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else  {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()     {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void playTrackAt(int index) {
        // The index is set even if no track starts, so previous and next continue from the chosen
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; without an adapter or an item at that index, nothing
        // starts.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.example.sth.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updatePlayerUi take the new track's title.
                titleView = null;
                // When the service is known but not bound, binding again with the play intent
                // reconnects, and onServiceConnected refreshes the UI.
                if (serviceBound) {
                    updatePlayerUi();
                }
                else  {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Also false when the service has no playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerUi()      {
        // Active when the service holds this playlist: the seek bar is enabled, its maximum is the
        // duration, and -1 positions or durations show as "0:00". Otherwise the bar is reset to
        // the idle no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text was set, or
                    // it shows the no_track string, so newer now-playing text from broadcasts is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionString);
                    int duration = audioService.getDuration();
                    positionString = "0:00";
                    if (duration != -1) {
                        positionString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(positionString);
                    // Keep the progress display moving while playing
                    if (audioService.isPlaying()) {
                        // Each call posts one more tick; progressUpdater reposts itself only while
                        // playing, so the loop ends on pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else  {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it still plays this playlist;
                // programmatic setProgress calls do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)    {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)    { }

                    public void onStopTrackingTouch(SeekBar seekBar)    { }
                });
                // Show correct play or pause button
                boolean playing = audioService.isPlaying();
                // Exactly one of play and pause is shown; updatePlayPauseButtons also requires the
                // service to be on this playlist.
                updatePlayPauseButtons(playing);
            }
            else  {
                // The list redraws so no row still looks active after the service left this
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()  {
            // Ticks end when the service is gone, when onStop has cleared seekBar, or when
            // playback stops.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String elapsedString = TimeFormatter.format(position);
                    setCurrentTimeText(elapsedString);
                }
                else {
                    // SeekBar clamps -1 to its minimum, so the bar shows the start.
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
     * Started when the service is paused on this playlist and stopped by stopBlink, which leaves
     * the time visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()   {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlink() {
        // Nothing is stopped until the time view has been found, because the blinker only changes
        // that view.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service is on another playlist still shows play.
        playing = playing && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else  {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so no metadata request is made for it. Example: a
        // uri equal to lastBadHtml returns false and its info shows without a lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    private String getSoundTypeName(int type)    {
        String sourceType = "UNKNOWN";
        switch (type) {
            // Any other value throws, so callers must pass one of these three.
            case RingtoneManager.TYPE_RINGTONE:
                sourceType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sourceType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sourceType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return sourceType;
    }

    private boolean canWriteSettings()  {
        boolean canWrite = true;
        // Before API 23 no runtime grant exists for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony()    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; a phone type of NONE does not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)       {
        // The pending action is stored first, since onActivityResult resumes it after the system
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package, and its
                        // result arrives in onActivityResult with code 50; any other button or
                        // cancel drops the action.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private static boolean isExternalStorageMounted()   {
        // Only a mounted external storage allows setting sounds; a read-only mount does not match.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private MenuItem refreshMenuItem;
    private void startRefreshSpinner() {
        // Without a menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Start it once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // The remembered request is cleared too, so a later menu creation does not start the
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final PlaylistInfo playlistInfo) {
        // The lookup ends here, so cancelling the progress dialog finds no task and the state
        // saves no pending item.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialogs are changed on the handler's thread, the main thread, since lookup
            // callbacks may call this from elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // PlaylistInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as no stream data.
                    if (playlistInfo == null || playlistInfo == PlaylistInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Song" with stream title "Live" gives "Song", two line
                        // separators, then "Live".
                        String br = System.getProperty("line.separator");
                        if (playlistInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + playlistInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(playlistInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, playlistInfo.currentListeners, playlistInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, playlistInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, playlistInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, playlistInfo.bitrate);
                    }
                    // Empty strings hide the artist, album and year sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup, as showTrackInfo does: cancelling the progress dialog then finds nothing to
     * cancel and onSaveInstanceState stores no pending item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Nothing to do before showDialog: onPrepareDialog fills the views of the dialog it shows. */
    void updateTrackInfoViews() {
    }

    /** A newly shown track info starts at the top, as in showTrackInfo. */
    void resetTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    private void setTitleText(String text) {
        // The text is stored even when the view is missing, so saved state and later comparisons
        // reflect it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". A remote item adds a
     * space and its url. Without a title only the url is used, and the result is wrapped in the
     * listening_to string; with neither it is empty.
     */
    private String describeItem(AudioItem item)   {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Commas appear only between the parts present. Example: no album, year "1999" and
                // artist "B" give "Song (1999, B)".
                if (hasAlbum || hasYear || hasArtist) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;
                    }
                    title = title + ")";
                }

                // A remote item's uri is appended after a space, even when the title has no
                // details.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else  {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Filled by showTrackInfo or restored in onCreate, read by onPrepareDialog, and saved in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set each time the track info dialog is created; onPrepareDialog and onSaveInstanceState look
     * up its views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running metadata lookup, null when none; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean startProgressWhenReady;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_PROGRESS = 3;
    final static int DIALOG_TRACK_INFO = 2;

    /**
     * Item whose info is being looked up; non-null only while a lookup is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog should show; it survives rotation through the saved state.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private int autoPlayTrack = -1; // track to start playing once the service is ready
    /**
     * Request to play the first track once the service and playlist are ready; cleared whenever it
     * is checked.
     */
    private boolean resumePending;
    private boolean configChanging;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private AudioCacheApi playlistLoadTask;

    /**
     * Action waiting for a permission answer, -1 when none; both values are set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Feature switches for the context menu; each gates both adding its entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Replaced in onStart with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private void showToast(String message)        {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    public class AudioServiceReceiver extends BroadcastReceiver    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            // Preparing shows pause and resets progress, Stopped resets the bar and blanks the
            // title, Playing refreshes the whole player UI so progress ticks resume, and Paused
            // shows play and blinks the elapsed time.
            if ("com.example.sth.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.sth.extra.STATE");
                intent.getIntExtra("com.example.sth.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A title showing the no_track string is kept, and any other text is
                        // blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                // The list redraws after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.sth.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The time text follows the seek position, and a missing extra counts as
                    // position 0.
                    int seekPosition = intent.getIntExtra("com.example.sth.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.example.sth.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, incoming text blanks the title unless
                // it currently shows no_track. Example: stopped with title "Song" and new text
                // "Next" gives "".
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTitleText(titleText);
            }
            else if ("com.example.sth.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.sth.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.sth.extra.ERROR_MESSAGE");
                // Any error message from the service replaces the title text.
                if (errorMessage != null)       {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Created as the activity is constructed on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

}
