/*
 * Starts SetRingtoneService with the same extras the screens use, then checks the outcome
 * broadcast, the toast and the media-store row that became the default sound. A receiver
 * registered before each test records the action of every RINGTONE_SET or ERROR broadcast.
 * setAsSound waits for exactly one such broadcast, and defaultSound follows RingtoneManager's
 * default URI to the row that assertSound then inspects. The tests cover an asset set as each of
 * the three sound types, a missing asset, a remote file downloaded from a local server, and a
 * remote track read from a registered cache file.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService, started the way the screens' setAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The host is created without services; here it only hands queued work on.
   */
  private final AndroidHost host = new AndroidHost();
  /**
   * The receiver fills this list on the main thread, in arrival order.
   */
  private final List<String> outcomes = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter("com.example.sth.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.example.sth.SetRingtoneService.ERROR");
    // An intent matches a filter only if the filter holds every category the intent carries, so
    // adding the default category lets broadcasts that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        outcomes.add(intent.getAction());
      }
    }, filter);
  }

  /** As the screens do: the item, the playlist's folder and the sound type. */
  private String setAsSound(AudioItem item, String folder, int type) throws InterruptedException {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER", folder);
    intent.putExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE", type);
    app.startService(intent);
    // Earlier outcomes are dropped before the start is delivered, so this call counts only its own
    // broadcast.
    outcomes.clear();
    host.deliver();
    // The work runs on the IntentService's own thread; its broadcast arrives on the main thread.
    for (long end = System.currentTimeMillis() + 5000;
        outcomes.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Requiring exactly one catches both a missing broadcast and a second one that arrives in the
    // same idle.
    assertEquals(1, outcomes.size());
    return outcomes.get(0);
  }

  /** The media-store row that became the default sound of that type; null when there is none. */
  private ContentValues defaultSound(int type) {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    // No default of that type yields null, which the error test relies on.
    if (uri == null) {
      return null;
    }
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      ContentValues row = new ContentValues();
      // Every column of the first row is copied, so callers can read any of them by name.
      DatabaseUtils.cursorRowToContentValues(cursor, row);
      return row;
    }
  }

  /** Checks that the row is a finished sound of the one type, in that folder, holding sound. */
  private static void assertSound(ContentValues row, String folder, String name, byte[] sound,
      String flag) throws IOException {
    // The stored relative path ends with a slash, for example Ringtones/ for a ringtone.
    assertEquals(folder + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // IS_PENDING must be 0, meaning the row was finished rather than left mid-write.
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // The file named in DATA must hold exactly the expected bytes.
    assertArrayEquals(sound,
        Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    for (String column : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
      // Exactly the given flag column must be 1 and the other two 0; the column's name is the
      // assertion message.
      assertEquals(column, column.equals(flag) ? 1 : 0, (int) row.getAsInteger(column));
    }
  }

  @Test
  public void assetTrackBecomesEachDefaultSound() throws Exception {
    AudioItem item = new AudioItem("bell.ogg", "Bell", null, AudioItem.Type.ASSET);
    byte[] sound;
    // The expected bytes come from assets/audio, the same folder passed to setAsSound below.
    try (InputStream in = app.getAssets().open("audio/bell.ogg")) {
      sound = in.readAllBytes();
    }
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM};
    String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    String[] toasts = {"Bell is now the ringtone", "Bell is now the notification sound",
        "Bell is now the alarm sound"};
    // The four arrays are parallel by index, and each pass checks the default of its own type
    // only, so earlier passes do not affect later ones.
    for (int i = 0; i < types.length; i++) {
      assertEquals("com.example.sth.SetRingtoneService.RINGTONE_SET",
          setAsSound(item, "audio", types[i]));
      ContentValues row = defaultSound(types[i]);
      assertSound(row, folders[i], "bell.ogg", sound, flags[i]);
      // An asset keeps the item's own title, Bell.
      assertEquals("Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void unreadableTrackSendsError() throws Exception {
    // No asset of this name exists, so reading it fails and the service must broadcast ERROR.
    AudioItem item = new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.ASSET);
    assertEquals("com.example.sth.SetRingtoneService.ERROR",
        setAsSound(item, "audio", RingtoneManager.TYPE_NOTIFICATION));
    // No notification default was set in this test, so finding none shows the failure left nothing
    // behind.
    assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void remoteTrackIsDownloadedIntoTheSoundFolder() throws Exception {
    byte[] sound = {1, 2, 3, 4, 5};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler sends no content type, so the stored name can only come from the URL's last path
    // segment.
    server.createContext("/podcast/episode.mp3", exchange -> {
      exchange.sendResponseHeaders(200, sound.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(sound);
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcast/episode.mp3";
      // With an empty title and an empty folder, both the display name and the toast fall back to
      // episode.mp3.
      AudioItem item = new AudioItem(url, "", null, AudioItem.Type.REMOTE);
      assertEquals("com.example.sth.SetRingtoneService.RINGTONE_SET",
          setAsSound(item, "", RingtoneManager.TYPE_ALARM));
      assertSound(defaultSound(RingtoneManager.TYPE_ALARM), Environment.DIRECTORY_ALARMS,
          "episode.mp3", sound, MediaStore.Audio.AudioColumns.IS_ALARM);
      assertEquals("episode.mp3 is now the alarm sound", ShadowToast.getTextOfLatestToast());
    } finally {
      // The server is stopped even when an assertion fails, so its port is released.
      server.stop(0);
    }
  }

  @Test
  public void cachedTrackIsCopiedFromItsDownloadedFile() throws Exception {
    // The host name cannot resolve: the sound can only come from the cache's file.
    String url = "http://podcast.invalid/feed/episode.mp3";
    byte[] sound = {9, 8, 7};
    AudioCacheMap cache = new AudioCacheMap(16, null);
    // The cache entry gets a file name derived from the URL and is marked downloaded, so the
    // service should look for the file there.
    cache.setFileName(url, cache.createFileName(url));
    cache.setDownloaded(url, true);
    File file = new File(cache.getPath(url));
    // The parent folders are created first because the cache's path may not exist yet.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), sound);
    // The cache is registered under the same name ScreenDriver uses; finally clears it so later
    // tests do not see this entry.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    try {
      AudioItem item = new AudioItem(url, "Episode", null, AudioItem.Type.REMOTE);
      assertEquals("com.example.sth.SetRingtoneService.RINGTONE_SET",
          setAsSound(item, null, RingtoneManager.TYPE_RINGTONE));
      assertSound(defaultSound(RingtoneManager.TYPE_RINGTONE), Environment.DIRECTORY_RINGTONES,
          "episode.mp3", sound, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    } finally {
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
  }
}
