/*
 * Runs the same three context-menu tests against each of four screen activities, listed in
 * screens() with a playlist id and the sound entry to pick. Each instance loads its activity class
 * by name and wraps it in a ScreenDriver; every test launches the screen, and the teardown stops
 * it. One test checks the track info of row 1, a file, and row 2, a stream. One sets row 0 as a
 * default sound and reads its media row. The last downloads row 1, plays it from the saved file
 * and deletes it.
 */
package com.fenbelia.sth;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.fenbelia.sth.ScreenDriver.text;
import static com.fenbelia.sth.ScreenDriver.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The four screens' row context menus: track info, the sound settings and the download cache, each
 * from the row's long press to what the entry does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenContextMenuTest {

  /**
   * The label {0} is the activity name, so each run shows which screen failed.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Audio487984", "Audio487984/playlist_0", 1},
        {"Audio488263", "Audio488263/playlist_2", 2},
        {"Audio488266", "Audio488266/playlist_3", 3},
        {"Audio488521", "Audio488521/playlist_4", 1}});
  }

  private final ScreenDriver screen;
  private final int soundGroup;
  private final int soundType;

  /**
   * @param soundGroup the sound entry this screen's test picks: 1 ringtone, 2 notification, 3 alarm
   */
  public ScreenContextMenuTest(String screen, String playlistId, int soundGroup)
      throws Exception {
    // Class.forName needs the class in this package, and asSubclass rejects a class that is not an
    // Activity.
    this.screen = new ScreenDriver(
        Class.forName("com.fenbelia.sth." + screen).asSubclass(Activity.class), playlistId);
    this.soundGroup = soundGroup;
    // Index 0 is padding, so groups 1 to 3 index the table directly; group 2, for example, gives
    // TYPE_NOTIFICATION.
    this.soundType = new int[] {0, RingtoneManager.TYPE_RINGTONE,
        RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}[soundGroup];
  }

  @After
  public void stop() {
    screen.stop();
  }

  @Test
  public void trackInfoShowsTheTagsOfAFileAndTheStatusOfAStream() throws Exception {
    // Tags are registered for the track's url before launch, so the info dialog reads them from
    // the shadow retriever.
    DataSource file = DataSource.toDataSource(screen.url("/track.mp3"));
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");
    screen.launch();

    Dialog info = trackInfo(screen.host, screen.activity(), 1);
    // The tags' title, or (488266, 488521) the item's own.
    assertTrue(Arrays.asList("Song", "Track").contains(text(info, R.id.title_text)));
    assertEquals("Band", text(info, R.id.artist_text));
    assertEquals("Album", text(info, R.id.album_text));
    assertEquals("1999", text(info, R.id.year_text));
    assertEquals("A file.", text(info, R.id.description_text));
    info.dismiss();

    // Row 2 is the stream.
    info = trackInfo(screen.host, screen.activity(), 2);
    String title = text(info, R.id.title_text);
    // The stream title starts with the station name and ends with the now-playing text "Band -
    // Live Song".
    assertTrue(title, title.startsWith("Radio") && title.endsWith("Band - Live Song"));
    assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("96"));
    // A stream shows no artist field.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    assertEquals("A station.", text(info, R.id.description_text));
  }

  @Test
  public void aRowBecomesTheDefaultSoundOfTheChosenType() throws Exception {
    // Both permissions are granted up front, so picking the entry sets the sound with no prompt.
    shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.allowWritingSettings(true);
    screen.launch();
    // Row 0 offers all three sound entries.
    assertTrue(screen.groupsOf(0).containsAll(Arrays.asList(1, 2, 3)));

    screen.pick(0, soundGroup);
    screen.host.await(
        () -> RingtoneManager.getActualDefaultRingtoneUri(screen.app, soundType) != null);
    // The default uri must resolve to a media row named bell.ogg, and the try block closes the
    // cursor.
    try (Cursor row = screen.app.getContentResolver().query(
        RingtoneManager.getActualDefaultRingtoneUri(screen.app, soundType), null, null, null,
        null)) {
      assertTrue(row.moveToFirst());
      assertEquals("bell.ogg",
          row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
    }
  }

  @Test
  public void aRowIsDownloadedPlayedFromItsFileAndDeleted() throws Exception {
    screen.launch();
    String file = screen.url("/track.mp3");
    AudioCacheService cache = screen.host.service(AudioCacheService.class);
    AudioService player = screen.host.service(AudioService.class);
    // Before the download, row 1 offers entries 11 and 12.
    assertTrue(screen.groupsOf(1).containsAll(Arrays.asList(11, 12)));

    screen.pick(1, 12);
    screen.host.await(() -> cache.isItemCached(file));
    File saved = new File(cache.getItemPath(cache.getItem(file).fileName));
    // The saved file holds the served body byte for byte.
    assertEquals("a short recording",
        new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    // Once cached, the row offers entries 15 and 19 instead of 11 and 12.
    assertTrue(screen.groupsOf(1).containsAll(Arrays.asList(15, 19)));

    // Only the saved file can play: the player finds no media at the track's url.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    screen.pick(1, 15);
    screen.host.await(player::isPlaying);
    assertEquals(file, player.getCurrentItem().uri);
    assertFalse(player.isStreaming());

    // Entry 19 deletes the file; the test waits until it is gone and the row offers 11 and 12
    // again.
    screen.pick(1, 19);
    screen.host.await(
        () -> !saved.exists() && screen.groupsOf(1).containsAll(Arrays.asList(11, 12)));
    assertFalse(cache.isItemCached(file));
  }
}
