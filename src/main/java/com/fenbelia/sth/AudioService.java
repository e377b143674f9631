package com.fenbelia.sth;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service: plays the tracks of the playlist a screen hands it through MediaPlayer (an
 * asset track from the playlist's folder, a remote file from the cache where it has one, or else a
 * remote file or live stream by its URL) and moves on at a track's end by the playlist's repeat
 * and shuffle modes. The screens bind it with the audio.action.START intent and start it with the
 * play, pause, stop, previous and next actions; it reports every change by local broadcast.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.example.sth.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.sth.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.sth.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.sth.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.sth.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.example.sth.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.sth.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sth.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.example.sth.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.example.sth.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.sth.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.sth.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.example.sth.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.sth.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.sth.extra.ERROR_MESSAGE";

    private static final String STATE_CHANGED = "com.example.sth.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "com.example.sth.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.example.sth.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = "com.example.sth.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.example.sth.broadcast.ERROR";

    /** How often a remote track is prepared again after the player fails on it. */
    private static final int MAX_RETRIES = 2;

    /** The running service, for the PlaylistManagers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /**
     * Automatic retries of the current remote track after a player error. The service counts
     * them up to MAX_RETRIES; the screens reset the count when they hand over a playlist or the
     * user acts.
     */
    public int retryCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;

    // Volatile: the screens' cache tasks read the getters from a worker thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    /**
     * Set while a download-then-play waits for its playlist to be loaded (pendingPlaylistId); the
     * track then plays when the playlist arrives. The screens clear it when the user acts.
     */
    private volatile boolean continuePlayback;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        endWaiting();
        releasePlayer();
        super.onDestroy();
    }

    /** The same binder for every bind, whatever the intent's action. */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stopPlayback();
            stopSelf(); // a bound screen keeps the service until it unbinds
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.previous();
                playItem(playlist.getCurrentItem());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                playlist.next(Playlist.TrackAdvanceType.MANUAL);
                playItem(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    // ------------------------------------------------------------------------------------------
    // Called by the PlaylistManagers on their worker threads

    /** A PlaylistManager loaded this playlist from its file; a download-then-play may wait for it. */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = instance;
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /** A PlaylistManager expanded a playlist into this one; a download-then-play may wait for it. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    // ------------------------------------------------------------------------------------------
    // What the screens call on the bound service

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Keeps this very instance (or none); what plays goes on playing. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** The track that plays or is paused or prepared; null when stopped. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network, not from the assets or a cached file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track's title, or the awaited one's during a download-then-play; else empty. */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is prepared or it has no length (a live stream). */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Moves a prepared track to that position (milliseconds) and reports it. */
    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            Intent intent = broadcastIntent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The playlist's mode (OFF with no playlist). */
    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist p = playlist;
        return (p != null) ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    /** The playlist's mode (SEQUENTIAL with no playlist). */
    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist p = playlist;
        return (p != null) ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False cancels a download-then-play that waits for its playlist. */
    public void setContinuePlayback(boolean continuePlayback)
    {
        this.continuePlayback = continuePlayback;
        if (!continuePlayback)
            endWaiting();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    // ------------------------------------------------------------------------------------------
    // Playback

    /**
     * PLAY: TRACK_INDEX of the service's playlist (-1 from the play button: the current or first
     * track). The paused track resumes and a track that plays already goes on. A PLAYLIST_ID of a
     * playlist the service does not hold is a download-then-play: the playlist is loaded first.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;

        if (playlistId != null && (p == null || !playlistId.equals(p.id)))
        {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (p == null)
            return;
        if (p.isValidIndex(index))
            p.setCurrentIndex(index);
        else if (!p.isValidIndex(p.getCurrentIndex()))
            p.next(Playlist.TrackAdvanceType.MANUAL);

        AudioItem item = p.getCurrentItem();
        if (item != null && item.isSameTrack(currentItem) && !isStopped())
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    /** Prepares the item in a new player (Preparing); onPrepared starts it (Playing). */
    private void playItem(AudioItem item)
    {
        releasePlayer();
        if (item == null)
        {
            stopPlayback();
            return;
        }
        currentItem = item;
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : String.valueOf(item.uri));
        broadcastManager.sendBroadcast(broadcastIntent(TRACK_CHANGED));
        setState(PlaybackState.Preparing);

        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer prepared)
            {
                if (prepared == player)
                {
                    prepared.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer completed)
            {
                if (completed == player)
                    trackEnded();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra)
            {
                if (failed == player)
                    playerFailed();
                return true;
            }
        });
        try
        {
            streaming = setSource(mp, item);
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            playerFailed();
        }
    }

    /**
     * Points the player at an asset track (the playlist's folder + uri), at the cached file of a
     * remote track or at the item's URL. Returns true when the track comes from the network.
     */
    private boolean setSource(MediaPlayer mp, AudioItem item) throws IOException
    {
        if (item.isAsset())
        {
            Playlist p = playlist;
            String folder = (p != null) ? p.folder : null;
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try
            {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                afd.close();
            }
            return false;
        }
        String cachedPath = cachedPath(item.uri);
        if (cachedPath != null)
        {
            mp.setDataSource(cachedPath);
            return false;
        }
        mp.setDataSource(item.uri);
        return true;
    }

    /** The saved file of this url in the cache that every screen selects, or null for none. */
    private static String cachedPath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCache(CacheSettings.SHARED_CACHE_KEY);
        if (cache != null && cache.isCached(uri))
        {
            File file = new File(cache.getPath(uri));
            if (file.exists())
                return file.getPath();
        }
        return null;
    }

    /** At a track's end the playlist picks the next one by its repeat and shuffle modes. */
    private void trackEnded()
    {
        Playlist p = playlist;
        if (p != null)
        {
            p.next(Playlist.TrackAdvanceType.AUTOMATIC);
            playItem(p.getCurrentItem());
        }
        else
        {
            stopPlayback();
        }
    }

    /** A remote track is tried again up to MAX_RETRIES times; otherwise playback stops with ERROR. */
    private void playerFailed()
    {
        AudioItem item = currentItem;
        if (item != null && !item.isAsset() && retryCount < MAX_RETRIES)
        {
            retryCount++;
            playItem(item);
            return;
        }
        String title = (item != null) ? nowPlayingText : "";
        stopPlayback();
        // Sent after Stopped, whose receivers clear the title, so the message stays shown.
        Intent intent = broadcastIntent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stopPlayback()
    {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Download-then-play

    /**
     * Sends the PLAYLIST_LOAD_INTENT and keeps the request until onPlaylistLoaded brings the
     * playlist, the manager reports it could not load it, or the user acts.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null)
            return;
        endWaiting();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = loadIntent;
        continuePlayback = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        if (prefix != null)
        {
            managerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent broadcast)
                {
                    endWaiting();
                    // The awaited track's title goes; a track still playing keeps its own.
                    if (currentItem == null)
                        setNowPlayingText("");
                    Intent error = broadcastIntent(ERROR);
                    error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playlist_not_loaded));
                    broadcastManager.sendBroadcast(error);
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        sendLoadIntent();
    }

    private boolean isWaitingFor(Playlist loaded)
    {
        return continuePlayback && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void sendLoadIntent()
    {
        try
        {
            pendingLoadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            endWaiting();
        }
    }

    private void playlistLoaded(Playlist loaded)
    {
        if (isWaitingFor(loaded))
        {
            int index = pendingTrackIndex;
            endWaiting();
            playlist = loaded;
            loaded.setCurrentIndex(index);
            playItem(loaded.getCurrentItem());
        }
    }

    private void endWaiting()
    {
        continuePlayback = false;
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        if (managerReceiver != null)
        {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Broadcasts

    private Intent broadcastIntent(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Every change of state reaches the shared playlist (its rows show it) and the screens. */
    private void setState(PlaybackState newState)
    {
        state = newState;
        Playlist p = playlist;
        if (p != null)
            p.playerState = newState;
        Intent intent = broadcastIntent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        if (!text.equals(nowPlayingText))
        {
            nowPlayingText = text;
            Intent intent = broadcastIntent(NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
