/*
 * Tests AudioCacheService against a loopback HttpServer with four paths: a normal audio file whose
 * body is the mutable audio field, a 500 error, an HTML page sent with status 200, and a file that
 * /slow.mp3 holds back until slowRest is counted down. Each test binds the service through bind(),
 * which idles the main looper so the connection fires, and records every bound instance so stop()
 * can call onDestroy on it. Work is started by intents or direct calls, and host.await then polls
 * until an item's state, the file or a broadcast reaches the expected value. The static
 * registration under KEY is reset to null before and after each test, as the restart test also
 * does in its middle.
 */
package com.fenbelia.sth;

import static com.fenbelia.sth.ScreenDriver.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** AudioCacheService through its intents and binder, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * One name for three things: the cache key passed to selectKey, the file the saver writes under
   * getFileStreamPath, and the FILENAME extra that the SAVED broadcast carries.
   */
  private static final String KEY = "audio_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Not final, because the restart test replaces it with a fresh host for the second service.
   */
  private AndroidHost host = new AndroidHost(AudioCacheService.class);
  private HttpServer server;
  /**
   * Volatile because the server's handler threads read it, while
   * overwriteDownloadsACachedFileAgain swaps it from the test thread.
   */
  private volatile byte[] audio = "first recording".getBytes(StandardCharsets.UTF_8);
  /**
   * Handed to the /slow.mp3 handler. The cancel test counts it down only after cancelling, and
   * stop() counts it down too, so a handler left waiting returns before the server stops.
   */
  private final CountDownLatch slowRest = new CountDownLatch(1);
  /**
   * Every service bind() returned. The restart test takes its first service out before destroying
   * it by hand, so onDestroy runs once per instance.
   */
  private final List<AudioCacheService> bound = new ArrayList<>();

  @Before
  public void serve() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Clears any cache a previous test left registered under KEY.
    AudioCacheService.registerCache(KEY, null);
    server = ScreenDriver.serve();
    server.createContext("/a.mp3", exchange -> answer(exchange, 200, "audio/mpeg", audio));
    // A 500 status with a one-byte body; the test below expects it to end in ERROR.
    server.createContext("/error.mp3", exchange -> answer(exchange, 500, "audio/mpeg", new byte[1]));
    // Status 200 but a text/html type, which must also end in ERROR rather than be cached as
    // audio.
    server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8",
        "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8)));
    server.createContext("/slow.mp3", ScreenDriver.slowFile(slowRest));
  }

  @After
  public void stop() {
    // LocalBroadcastManager outlives the test, so the services leave its receivers here
    for (AudioCacheService service : bound) {
      service.onDestroy();
    }
    slowRest.countDown();
    server.stop(0);
    AudioCacheService.registerCache(KEY, null);
  }

  /**
   * An absolute URL on the loopback address and the port the server was given.
   */
  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Binds the cache service as a screen does and returns the service its binder holds. */
  private AudioCacheService bind() {
    // A one-element array, because the anonymous connection cannot assign a captured local
    // variable.
    AudioCacheService[] bound = new AudioCacheService[1];
    app.bindService(new Intent("com.fenbelia.sth.AudioCache.action.START", null, app,
        AudioCacheService.class), new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance itself,
            // so tests call its methods directly.
            bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
          }
        }, Context.BIND_AUTO_CREATE);
    // The connection is only delivered when the main looper runs. Without this idle(), bound[0]
    // would still be null when it is read.
    shadowOf(Looper.getMainLooper()).idle();
    this.bound.add(bound[0]);
    return bound[0];
  }

  /**
   * An explicit intent to AudioCacheService: the action is the common prefix plus the given verb,
   * and the FROM_URI extra carries the URL.
   */
  private Intent cacheIntent(String action, String url) {
    return new Intent("com.fenbelia.sth.AudioCache.action." + action, null, app,
        AudioCacheService.class).putExtra("com.fenbelia.sth.extra.FROM_URI", url);
  }

  /**
   * Requires that the service already has an item for url, since it reads that item's fileName.
   */
  private File cachedFile(AudioCacheService service, String url) {
    return new File(service.getItemPath(service.getItem(url).fileName));
  }

  @Test
  public void downloadIntentSavesTheFileInTheCacheFolder() throws Exception {
    AudioCacheService service = bind();
    String url = url("/a.mp3");
    app.startService(cacheIntent("DOWNLOAD", url));
    // startService returns before the download finishes, so the test polls the item's state.
    host.await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADED);

    assertTrue(service.isItemCached(url));
    File file = cachedFile(service, url);
    // The file sits directly in the cache directory, not in a subfolder.
    assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
    assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadAndPlayFiresItsPendingIntent() throws Exception {
    AudioCacheService service = bind();
    boolean[] played = new boolean[1];
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        played[0] = true;
      }
    }, new IntentFilter("com.fenbelia.sth.test.PLAY"));
    PendingIntent play = PendingIntent.getBroadcast(app, NotificationIds.nextId(),
        new Intent("com.fenbelia.sth.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

    // The call returns true, and the pending intent is expected to be broadcast once the file has
    // been fetched.
    assertTrue(service.downloadWithOptions(url("/a.mp3"), false, true, play));
    host.await(() -> played[0]);
    assertTrue(service.isItemCached(url("/a.mp3")));
  }

  @Test
  public void cancelStopsADownloadMidway() throws Exception {
    AudioCacheService service = bind();
    String url = url("/slow.mp3");
    service.download(url);
    // Waits until the transfer is running, so the cancel hits a download in progress rather than a
    // queued one.
    host.await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

    service.cancelDownload(url);
    // Delivers what the cancel queued while the server still withholds the rest of the body; only
    // then is the body released.
    host.deliver();
    slowRest.countDown();
    host.await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
    assertFalse(service.isItemCached(url));
    assertFalse(cachedFile(service, url).exists());
    // Neither the final file nor a .part file beside it may remain.
    assertFalse(new File(cachedFile(service, url) + ".part").exists());
  }

  @Test
  public void deleteIntentRemovesTheFile() throws Exception {
    AudioCacheService service = bind();
    String url = url("/a.mp3");
    service.download(url);
    host.await(() -> service.isItemCached(url));
    File file = cachedFile(service, url);
    assertTrue(file.exists());

    app.startService(cacheIntent("DELETE", url));
    // DELETE must both remove the file and return the item to READY.
    host.await(() -> !file.exists() && service.getItem(url).state == CacheItem.CacheState.READY);
    assertFalse(service.isItemCached(url));
  }

  @Test
  public void theCacheSurvivesASaveAndALoadOfItsFile() throws Exception {
    AudioCacheService service = bind();
    // Ties the cache to the KEY file, so the download's changes are saved there and SAVED names
    // KEY.
    service.selectKey(KEY);
    String url = url("/a.mp3");
    boolean[] saved = new boolean[1];
    IntentFilter filter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.SAVED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only a broadcast that names KEY counts as the save.
        saved[0] = KEY.equals(intent.getStringExtra("com.fenbelia.sth.extra.FILENAME"));
      }
    }, filter);
    service.download(url);
    host.await(() -> saved[0]);
    String fileName = service.getItem(url).fileName;

    // a restart: the service goes, and with the process the caches it registered
    bound.remove(service);
    service.onDestroy();
    AudioCacheService.registerCache(KEY, null);
    host = new AndroidHost(AudioCacheService.class);
    AudioCacheService restarted = bind();
    restarted.selectKey(KEY);
    // After selectKey the restarted service reads the saved file, so the item comes back
    // DOWNLOADED with the same fileName.
    host.await(() -> restarted.isItemCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
    assertEquals(fileName, restarted.getItem(url).fileName);
  }

  @Test
  public void aServerErrorOrAnHtmlAnswerEndsInError() throws Exception {
    AudioCacheService service = bind();
    // Both failing paths go through one loop, and each must reach ERROR with no file left behind.
    for (String path : new String[] {"/error.mp3", "/page.mp3"}) {
      String url = url(path);
      service.download(url);
      host.await(() -> service.getItem(url).state == CacheItem.CacheState.ERROR);
      assertFalse(path, service.isItemCached(url));
      assertFalse(path, cachedFile(service, url).exists());
    }
  }

  @Test
  public void overwriteDownloadsACachedFileAgain() throws Exception {
    AudioCacheService service = bind();
    String url = url("/a.mp3");
    service.download(url);
    host.await(() -> service.isItemCached(url));
    byte[] newer = "second recording".getBytes(StandardCharsets.UTF_8);
    // Set before the OVERWRITE intent, so the second request is answered with the new bytes.
    audio = newer;

    app.startService(cacheIntent("DOWNLOAD", url)
        .putExtra("com.fenbelia.sth.extra.OVERWRITE", true));
    File file = cachedFile(service, url);
    // The file can be unreadable while it is being replaced, so an IOException counts as not yet
    // done.
    host.await(() -> {
      try {
        return java.util.Arrays.equals(newer, Files.readAllBytes(file.toPath()));
      } catch (IOException e) {
        return false;
      }
    });
  }

  @Test
  public void aFileAlreadyCachedLeavesTheForegroundToTheDownloadsThatRun() throws Exception {
    AudioCacheService service = bind();
    String url = url("/a.mp3");
    service.download(url);
    host.await(() -> service.isItemCached(url));
    assertTrue(service.download(url)); // already cached: nothing downloads

    // The query makes a second cache entry, while the server's /a.mp3 context still answers it,
    // because HttpServer matches on the path alone.
    String other = url("/a.mp3?second");
    service.download(other);
    host.await(() -> service.isItemCached(other));
    // The call on the already-cached URL must not keep the service in the foreground once the real
    // download ends.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aChangeMadeWhileASaveRunsIsSavedAgain() throws Exception {
    AudioCacheService service = bind();
    // Delivers the bind intent first, so that the later getNextStartedService calls return the
    // saver's intents.
    host.deliver();
    String url = url("/a.mp3");
    // Creates a change for the save to write.
    service.setItemStatus(url, CacheItem.CacheState.READY);
    service.onStartCommand(new Intent("com.fenbelia.sth.AudioCache.action.SAVE_CACHE")
        .putExtra("com.fenbelia.sth.extra.FILENAME", KEY), 0, 1);
    Intent save = shadowOf(app).getNextStartedService();
    // Runs the saver by hand with the intent the service started.
    host.service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
    File file = app.getFileStreamPath(KEY);
    // Sleeps in real time so the saver's worker can write, and advances the shadow clock so that
    // waits based on the clock also move on.
    do {
      Thread.sleep(5);
      ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    } while (!file.exists());

    // the saver has written the file; its SAVED waits on the main thread
    service.setItemStatus(url, CacheItem.CacheState.QUEUED);
    // Delivers SAVED, which the service handles after the change above.
    shadowOf(Looper.getMainLooper()).idle();
    // With ONLY_IF_CHANGED, the change made during the save must still start another save.
    service.onStartCommand(new Intent("com.fenbelia.sth.AudioCache.action.SAVE_CACHE")
        .putExtra("com.fenbelia.sth.extra.FILENAME", KEY)
        .putExtra("com.fenbelia.sth.extra.ONLY_IF_CHANGED", true), 0, 2);
    Intent again = shadowOf(app).getNextStartedService();
    // The next started service must be the saver again; a null would show that no second save was
    // started.
    assertEquals(save.getComponent(), again == null ? null : again.getComponent());
  }

  @Test
  public void aDownloadAskedBeforeTheKeyIsSelectedIsKept() throws Exception {
    AudioCacheService service = bind();
    String url = url("/a.mp3");
    app.startService(cacheIntent("DOWNLOAD", url));
    // The DOWNLOAD is handled while no key is selected yet.
    host.deliver();
    service.selectKey(KEY);
    host.await(() -> service.isItemCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
  }

  @Test
  public void aLoadWaitsForTheSaveInFlight() throws Exception {
    AudioCacheService service = bind();
    List<String> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.LOADED");
    filter.addAction("com.fenbelia.sth.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps only the last segment of the action, here LOADED or ERROR.
        results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    service.selectKey(KEY);
    // Selecting KEY before any save leaves no file to load, so the first reply is ERROR.
    host.await(() -> results.contains("ERROR")); // no file yet
    results.clear();

    // SAVE_CACHE and LOAD_CACHE are sent back to back. If the load did not wait for the save, it
    // would find no file and report ERROR instead of only LOADED.
    app.startService(new Intent("com.fenbelia.sth.AudioCache.action.SAVE_CACHE", null, app,
        AudioCacheService.class));
    app.startService(new Intent("com.fenbelia.sth.AudioCache.action.LOAD_CACHE", null, app,
        AudioCacheService.class));
    host.await(() -> !results.isEmpty());
    assertEquals(List.of("LOADED"), results);
  }
}
