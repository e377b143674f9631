/*
 * Runs context-menu cases that need only one screen each, through ScreenDriver, whose launch,
 * pick, recreate and finish drive the activity and whose url and status fields set what the track
 * and status requests return. The cases are a stream status page that fails and is not fetched
 * again after the screen is recreated, and the write-settings and storage prompts, granted and
 * refused, before a sound is set. The rest are download and play, cancelling a download, and a
 * queued download that a simulated restart finishes. Each test builds the screen field itself, and
 * the teardown stops it.
 */
package com.fenbelia.sth;

import static com.fenbelia.sth.ScreenDriver.text;
import static com.fenbelia.sth.ScreenDriver.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The context-menu cases that one screen shows for all: a status page remembered as bad, the
 * permission prompts and their refusal, download and play, cancel, and the cache after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenContextMenuOnceTest {

  /**
   * Null until a test creates it; stop checks for null, so a test that fails before creating it
   * still tears down.
   */
  private ScreenDriver screen;

  @After
  public void stop() {
    if (screen != null) {
      screen.stop();
    }
  }

  @Test
  public void aStreamWhoseStatusPageIsNoPageIsNotAskedAgainEvenByTheRecreatedScreen() throws Exception {
    screen = new ScreenDriver(Audio488263.class, "Audio488263/playlist_2");
    // A 404 with body "not found" makes row 2's status page a failed one.
    screen.statusCode = 404;
    screen.statusPage = "not found";
    screen.launch();

    // The fallback: the item's own text.
    Dialog info = trackInfo(screen.host, screen.activity(), 2);
    assertEquals("Radio", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals("A station.", text(info, R.id.description_text));
    info.dismiss();
    // The first info dialog made exactly one status request.
    assertEquals(1, screen.statusRequests.get());

    // Opening the info again, both before and after the screen is recreated, leaves the count at
    // 1, so the failure is remembered beyond one activity instance.
    trackInfo(screen.host, screen.activity(), 2).dismiss();
    screen.recreate();
    trackInfo(screen.host, screen.activity(), 2);
    assertEquals(1, screen.statusRequests.get());
  }

  /** Answers the latest confirm dialog's prompt with its positive button. */
  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    // Runs the work the click posted on the main looper before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theSoundIsSetOnceTheUserAllowsWritingSettingsAndStorage() throws Exception {
    screen = new ScreenDriver(Audio488521.class, "Audio488521/playlist_4");
    // Writing settings starts disallowed, so picking the entry leads to the system settings screen
    // first.
    screen.allowWritingSettings(false);
    Activity activity = screen.launch();
    ShadowActivity shadow = shadowOf(activity);

    // Row 0, entry 3, which is the alarm sound, matching the alarm type awaited at the end.
    screen.pick(0, 3);
    confirm();
    Intent settings = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Writing is allowed before the result arrives, so the flow goes on even though the result
    // code is CANCELED.
    screen.allowWritingSettings(true);
    shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);

    // The next step asks for external storage writing, and for nothing else.
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        Arrays.asList(asked.requestedPermissions));
    shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Setting the sound finishes off the main thread, so the test polls until an alarm uri
    // appears.
    screen.host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(
        screen.app, RingtoneManager.TYPE_ALARM) != null);
  }

  @Test
  public void noSoundIsSetWhenTheUserDoesNotAllowWritingSettings() throws Exception {
    screen = new ScreenDriver(Audio487984.class, "Audio487984/playlist_0");
    screen.allowWritingSettings(false);
    Activity activity = screen.launch();
    ShadowActivity shadow = shadowOf(activity);

    // Row 0, entry 2, the notification sound, with writing settings still disallowed.
    screen.pick(0, 2);
    confirm();
    Intent settings = shadow.getNextStartedActivityForResult().intent;
    shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
    // A refused settings screen ends the flow: no storage prompt follows.
    assertNull(shadow.getLastRequestedPermission());
    // Drains every started service and checks that none is SetRingtoneService.
    for (Intent started; (started = shadowOf(screen.app).getNextStartedService()) != null; ) {
      assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
    }
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(
        screen.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void downloadAndPlayPlaysTheFileOnceItArrives() throws Exception {
    screen = new ScreenDriver(Audio488266.class, "Audio488266/playlist_3");
    screen.launch();
    AudioCacheService cache = screen.host.service(AudioCacheService.class);
    AudioService player = screen.host.service(AudioService.class);
    String file = screen.url("/track.mp3");
    // Computes where the cache will save the track, using the file name that AudioCacheMap derives
    // from the url.
    File saved = new File(cache.getCacheDirectory(),
        new AudioCacheMap(1, null).createFileName(file));
    // Media is registered only at the saved path, so the player can start only from the downloaded
    // file.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));

    // Row 1, entry 11: download, then play once the file arrives.
    screen.pick(1, 11);
    screen.host.await(player::isPlaying);
    assertEquals(file, player.getCurrentItem().uri);
    assertFalse(player.isStreaming());
    assertTrue(cache.isItemCached(file));
  }

  @Test
  public void cancelStopsADownloadAndTheRowOffersItAgain() throws Exception {
    screen = new ScreenDriver(Audio488521.class, "Audio488521/playlist_4");
    screen.launch();
    AudioCacheService cache = screen.host.service(AudioCacheService.class);
    String file = screen.url("/slow.mp3");

    // Row 3, entry 12 starts downloading slow.mp3, which waits on slowFileMayEnd.
    screen.pick(3, 12);
    screen.host.await(() -> cache.getItem(file).state == CacheItem.CacheState.DOWNLOADING);
    // Entry 13 cancels while the download is still held back, and the latch is released only after
    // that.
    screen.pick(3, 13);
    screen.host.deliver();
    screen.slowFileMayEnd.countDown();
    screen.host.await(() -> cache.getItem(file).state == CacheItem.CacheState.CANCELLED);
    assertFalse(cache.isItemCached(file));
    // After cancelling, row 3 offers the download entries 11 and 12 again.
    assertTrue(screen.groupsOf(3).containsAll(Arrays.asList(11, 12)));
  }

  @Test
  public void aDownloadLeftQueuedByARestartIsDoneAndPlaysFromItsFile() throws Exception {
    screen = new ScreenDriver(Audio487984.class, "Audio487984/playlist_0");
    screen.launch();
    AudioCacheService cache = screen.host.service(AudioCacheService.class);
    String file = screen.url("/track.mp3");
    String slow = screen.url("/slow.mp3");
    // One download at a time: the file waits behind the slow one.
    screen.pick(3, 12);
    screen.host.await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
    screen.pick(1, 12);
    // While the slow download holds the single slot, the second download stays QUEUED.
    assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(file).state);
    // A one-element array, so the anonymous receiver can set the flag.
    boolean[] saved = new boolean[1];
    IntentFilter filter = new IntentFilter("com.fenbelia.sth.AudioCache.broadcast.SAVED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver onSaved = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        saved[0] = true;
      }
    };
    // Waits for the SAVED broadcast after SAVE_CACHE, so the queued item is on disk before the
    // restart.
    LocalBroadcastManager.getInstance(screen.app).registerReceiver(onSaved, filter);
    screen.app.startService(new Intent("com.fenbelia.sth.AudioCache.action.SAVE_CACHE", null,
        screen.app, AudioCacheService.class));
    screen.host.await(() -> saved[0]);
    LocalBroadcastManager.getInstance(screen.app).unregisterReceiver(onSaved);

    // A restart: the screen and the services go, and with the process the caches they held. (The
    // slow download's thread outlives them here: it is let end before the restart.)
    File slowFile = new File(cache.getItemPath(cache.getItem(slow).fileName));
    // Once the screen is gone, the held download may end, and the test waits for its file so no
    // thread still writes while the screen relaunches.
    screen.finish();
    screen.slowFileMayEnd.countDown();
    screen.host.await(slowFile::exists);
    AudioCacheService.registerCache("audio_cache.dat", null);
    screen.launch();
    AudioCacheService restarted = screen.host.service(AudioCacheService.class);
    // The relaunched service finds the queued item and downloads it without another pick.
    screen.host.await(() -> restarted.isItemCached(file));
    // A cached row offers entries 15 and 19 instead of 11 and 12.
    assertTrue(screen.groupsOf(1).containsAll(Arrays.asList(15, 19)));

    File download = new File(restarted.getItemPath(restarted.getItem(file).fileName));
    // Registers media at the downloaded file, so entry 15 can play only from it and not from the
    // stream.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getPath()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    screen.pick(1, 15);
    AudioService player = screen.host.service(AudioService.class);
    screen.host.await(player::isPlaying);
    assertFalse(player.isStreaming());
  }
}
