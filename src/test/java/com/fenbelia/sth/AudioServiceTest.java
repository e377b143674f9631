/*
 * Registers three asset tracks with ShadowMediaPlayer, each lasting LENGTH ms, and builds a
 * playlist over them. It collects the STATE and ERROR_MESSAGE extras of the service's broadcasts
 * in the order they arrive, binds AudioService and hands it that playlist. Actions go through
 * send(), which starts the service and has the host deliver the intent, so assertions can follow
 * at once. Time is moved on by idling the main looper. Shared cache registrations are cleared
 * after each test, because one test registers an AudioCacheMap.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the screens drive it: bound with the START intent, started with the
 * play, pause, stop, previous and next actions, and heard through its local broadcasts. The
 * player is Robolectric's ShadowMediaPlayer; each track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * The prefix for the service's actions, extras and broadcasts; it differs from the Java package.
   */
  private static final String P = "com.example.sth.";
  private static final int LENGTH = 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> states = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private AndroidHost host;
  private AudioService service;
  private Playlist playlist;
  private String[] files;

  @Before
  public void setUp() throws IOException {
    // Three of the app's asset tracks, whatever they are; the service opens them as
    // AssetFileDescriptors, which ShadowMediaPlayer knows by their offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    files = Arrays.copyOf(app.getAssets().list("audio"), 3);
    for (String file : files) {
      try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file)) {
        // Registered under the same data source the service will set, so preparing succeeds and
        // reports LENGTH as the duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
            afd.getStartOffset(), afd.getLength()), new MediaInfo(LENGTH, 0));
      }
    }
    playlist = new Playlist.PlaylistExpander("test/playlist", "Test")
        .addTracks(files, new String[] {"One", "Two", "Three"}, null,
            new String[] {"asset", "asset", "asset"})
        .build();
    // The asset paths are relative to this folder, the one the file names were listed from.
    playlist.folder = "audio";

    IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
    filter.addAction(P + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith("ERROR")) {
          errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
        } else {
          states.add(intent.getStringExtra(P + "extra.STATE"));
        }
      }
    }, filter);

    host = new AndroidHost(AudioService.class);
    // The service field is set only when the main looper runs, and setPlaylist needs it set.
    app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class),
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
    shadowOf(Looper.getMainLooper()).idle();
    service.setPlaylist(playlist);
  }

  @After
  public void tearDown() {
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /**
   * Tests pass -1 when the action takes no track.
   */
  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
    app.startService(intent);
    host.deliver();
  }

  private void play(int trackIndex) {
    send(service.getPlayAction(), trackIndex);
  }

  /** Lets the current track play to its end. */
  private void playToEnd() {
    // Moves the clock by one track length, so the player reaches the track's end and the service
    // reacts to it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
  }

  private String playing() {
    // Null while not playing, so a stopped or paused player fails equality checks on the URI.
    return service.isPlaying() ? service.getCurrentItem().uri : null;
  }

  @Test
  public void playOfAnAssetTrackPreparesThenPlaysIt() {
    play(1);

    assertEquals(Arrays.asList("Preparing", "Playing"), states);
    assertEquals("Two", service.getNowPlayingText());
    assertEquals(files[1], playing());
    assertEquals(LENGTH, service.getDuration());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
  }

  @Test
  public void pauseKeepsThePositionAndPlayResumesFromIt() {
    play(0);
    // Plays 300 ms, then pauses and seeks to 600 while paused. Resuming reports only Playing, with
    // no new Preparing, and starts from 600.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    send(service.getPauseAction(), -1);
    service.seekTo(600);

    assertTrue(service.isPaused());
    states.clear();
    play(playlist.getCurrentIndex());

    assertEquals(Arrays.asList("Playing"), states);
    assertEquals(600, service.getPosition());
  }

  @Test
  public void nextAndPreviousPlayTheNeighbouringTracks() {
    play(0);
    send(service.getNextAction(), -1);
    assertEquals(files[1], playing());

    send(service.getPrevAction(), -1);
    assertEquals(files[0], playing());
  }

  @Test
  public void aTrackEndFollowsTheRepeatMode() {
    play(2);
    playToEnd();
    // With the default repeat mode, the end of index 2, the last track, stops playback.
    assertTrue("OFF stops after the last track", service.isStopped());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // ONE_TRACK replays index 2; ALL_TRACKS then wraps from it to index 0.
    play(2);
    playToEnd();
    assertEquals(files[2], playing());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    playToEnd();
    assertEquals(files[0], playing());
  }

  @Test
  public void aTrackEndFollowsTheShuffledOrder() {
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // The current index is set before shuffling, so the shuffled order starts from index 2.
    playlist.setCurrentIndex(2);
    playlist.shuffle();
    play(2);

    // The shuffled order starts at the last track and still plays the two others after it.
    HashSet<String> played = new HashSet<>();
    // At most four track ends, stopping early once playback stops. The set must hold all three
    // files whether or not a fourth end repeats one of them.
    for (int i = 0; i < 4 && service.isPlaying(); i++) {
      played.add(playing());
      playToEnd();
    }
    assertEquals(new HashSet<>(Arrays.asList(files)), played);
  }

  @Test
  public void stopEndsPlaybackAndForgetsTheTrack() {
    play(0);
    send(service.getStopAction(), -1);

    assertTrue(service.isStopped());
    // Stop clears the text and the current item, and the position reads -1.
    assertEquals("", service.getNowPlayingText());
    assertNull(service.getCurrentItem());
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void aRemoteTrackPlaysFromTheSharedCacheWhenItHasTheFileAndStreamsOtherwise()
      throws IOException {
    String cachedUri = "http://localhost/cached.mp3";
    String otherUri = "http://localhost/other.mp3";
    // A cache whose entry for cachedUri is downloaded and has an empty file at its path.
    // Registered as the shared cache, it lets the service play that URI from disk.
    AudioCacheMap cache = new AudioCacheMap(10, null);
    cache.setState(cachedUri, CacheItem.CacheState.DOWNLOADED);
    cache.setFileName(cachedUri, cache.createFileName(cachedUri));
    cache.setDownloaded(cachedUri, true);
    File file = new File(cache.getPath(cachedUri));
    file.getParentFile().mkdirs();
    file.createNewFile();
    AudioCacheService.registerCache("audio_cache.dat", cache);
    // Both the file path and the streamed URI get media info, so either data source can prepare.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(LENGTH, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(otherUri), new MediaInfo(LENGTH, 0));
    service.setPlaylist(new Playlist.PlaylistExpander("test/remote", "Remote")
        .addTracks(new String[] {cachedUri, otherUri}, null, null,
            new String[] {"remote", "remote"})
        .build());

    play(0);
    assertEquals(cachedUri, playing());
    // Index 0 plays from the cache file rather than the network; index 1 has no cache entry and
    // streams.
    assertFalse(service.isStreaming());

    play(1);
    assertEquals(otherUri, playing());
    assertTrue(service.isStreaming());
  }

  @Test
  public void aDownloadThenPlayLoadsItsPlaylistAndPlaysTheTrackWhenItArrives() throws Exception {
    Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
    intent.putExtra(P + "extra.TRACK_INDEX", 1);
    intent.putExtra(P + "extra.PLAYLIST_ID", "test/saved");
    // The service fires this pending intent because it does not yet have the requested playlist;
    // it is checked as the next started service.
    Intent load = Audio487984_PlaylistManager.createLoadIntent(app, "saved.json");
    intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
    host.deliver(); // the bind intent, which Robolectric lists as started
    service.onStartCommand(intent, 0, 1);
    assertTrue(load.filterEquals(shadowOf(app).getNextStartedService()));

    // As a PlaylistManager does it, from its worker thread.
    Playlist saved = new Playlist.PlaylistExpander("test/saved", "Saved")
        .addTracks(files, null, null, new String[] {"asset", "asset", "asset"})
        .build();
    saved.folder = "audio";
    // onPlaylistLoaded is called off the main thread, as a manager would call it. The idle()
    // afterwards runs what it posts to the main looper, where the service adopts the list and
    // plays index 1.
    Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(saved));
    manager.start();
    manager.join();
    shadowOf(Looper.getMainLooper()).idle();

    assertSame(saved, service.getPlaylist());
    assertEquals(files[1], playing());
  }

  @Test
  public void aDownloadThenPlayWhosePlaylistCannotBeLoadedEndsInError() throws Exception {
    Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
    intent.putExtra(P + "extra.PLAYLIST_ID", "test/gone");
    intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
        Audio487984_PlaylistManager.getActionPrefix());
    intent.putExtra(P + "extra.TITLE", "Gone");
    intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
        Audio487984_PlaylistManager.createLoadIntent(app, "gone.json"),
        PendingIntent.FLAG_IMMUTABLE));
    host.deliver();
    service.onStartCommand(intent, 0, 1);
    // While it waits for the list, the service already shows the TITLE extra.
    assertEquals("Gone", service.getNowPlayingText());

    // The manager finds no file and says so; the service stops waiting.
    host.deliver();
    // Waits up to 50 rounds of 100 ms, because the manager reports the missing file from another
    // thread.
    for (int i = 0; i < 50 && errors.isEmpty(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList(app.getString(R.string.error_playlist_not_loaded)), errors);
    assertEquals("", service.getNowPlayingText());
  }

  @Test
  public void anUnplayableTrackEndsInError() {
    Playlist broken = new Playlist.PlaylistExpander("test/broken", "Broken")
        .addTracks(new String[] {"missing.ogg", "http://localhost/gone.mp3"},
            new String[] {"Missing", "Gone"}, null, new String[] {"asset", "remote"})
        .build();
    // The remote URI's data source throws, whereas missing.ogg has no media info at all.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.mp3"),
        new IOException("gone"));
    service.setPlaylist(broken);

    play(0);
    // The missing asset fails after one Preparing, with the track's title in the message.
    assertEquals(Arrays.asList("Preparing", "Stopped"), states);
    assertEquals(Arrays.asList("Unable to play Missing"), errors);

    // A remote track is tried again twice before the service gives up.
    states.clear();
    play(1);
    // The remote track is prepared three times, a first try and two retries, before Stopped, and
    // retryCount reads 2.
    assertEquals(Arrays.asList("Preparing", "Preparing", "Preparing", "Stopped"), states);
    assertEquals(2, service.retryCount);
    assertEquals("Unable to play Gone", errors.get(1));
  }
}
