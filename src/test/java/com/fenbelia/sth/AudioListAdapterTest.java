/*
 * Builds a RecyclerView over an AudioListAdapter showing three tracks (an asset, a remote file and
 * a live stream), then reads the context menu that a long press on a row builds, as its list of
 * group ids. The screen's callback always adds group 6 first. The groups after it depend on the
 * row's entry in the cache registered under audio_cache.dat and, for the current row, on the
 * playlist's player state. Taps arrive through taps::add. The registered cache is cleared after
 * each test.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track list's rows: taps, and the context-menu entries each row's cache state offers. */
@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

  private static final String FILE = "https://files.example.invalid/a.mp3";
  private static final String STREAM = "https://radio.example.invalid/live";

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Integer> taps = new ArrayList<>();
  /**
   * The fourth array gives each track's type, one per row in the same order as the URIs.
   */
  private final Playlist playlist = new Playlist.PlaylistExpander("test/playlist", "Test")
      .addTracks(new String[] {"audio/a.ogg", FILE, STREAM},
          new String[] {"Asset", "File", "Stream"}, new String[] {"", "", ""},
          new String[] {"asset", "remote", "live_stream"})
      .build();
  private RecyclerView list;

  @After
  public void forgetCache() {
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** A row's long press: the screen's entry (group 6) first, then the cache groups. */
  private int[] groupsOf(int position) {
    // The list is built on the first call only, and the theme is set before any view is created.
    if (list == null) {
      context.setTheme(android.R.style.Theme_Material_Light);
      list = new RecyclerView(context);
      list.setLayoutManager(new LinearLayoutManager(context));
      // The tap callback records the position, and the menu callback adds group 6 with the row as
      // its item id.
      list.setAdapter(new AudioListAdapter(context, taps::add,
          (ContextMenu menu, int row) -> menu.add(6, row, 0, "Info"), playlist,
          R.layout.audio_list_row_audio487984));
    }
    // Rebinds the row, so a cache or player state changed since the last call shows up in this
    // menu.
    list.getAdapter().notifyItemChanged(position);
    ContextMenuBuilder menu = ScreenDriver.menuOf(list, position);
    int[] groups = new int[menu.size()];
    for (int i = 0; i < groups.length; i++) {
      groups[i] = menu.getItem(i).getGroupId();
      // Every entry, the screen's and the adapter's, carries the row's position as its item id.
      assertEquals(position, menu.getItem(i).getItemId());
    }
    return groups;
  }

  @Test
  public void rowsOfferTheCacheEntriesOfTheirState() {
    // Not cached: play; a remote file can also be downloaded (and played), a live stream cannot.
    assertArrayEquals(new int[] {6, 14}, groupsOf(0));
    assertArrayEquals(new int[] {6, 14, 11, 12}, groupsOf(1));
    assertArrayEquals(new int[] {6, 14}, groupsOf(2));

    AudioCacheMap cache = new AudioCacheMap(8, null);
    // From here on the adapter sees this map, so the FILE row's groups follow the states set
    // below.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    cache.setState(FILE, CacheItem.CacheState.QUEUED);
    // QUEUED replaces groups 11 and 12 with 13.
    assertArrayEquals(new int[] {6, 14, 13}, groupsOf(1));
    cache.setState(FILE, CacheItem.CacheState.DOWNLOADED);
    cache.setDownloaded(FILE, true);
    // Once DOWNLOADED, the row offers 15 and 19 in place of 14 and the download groups.
    assertArrayEquals(new int[] {6, 15, 19}, groupsOf(1));

    // A click on row 1 reaches the tap callback with position 1.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    assertEquals(List.of(1), taps);
  }

  @Test
  public void theCurrentRowOffersWhatThePlayerStateAllows() {
    // Row 1 becomes current; with Playing it offers 16, 17 and 18 ahead of its download groups,
    // and its view is activated.
    playlist.setCurrentIndex(1);
    playlist.playerState = AudioService.PlaybackState.Playing;
    assertArrayEquals(new int[] {6, 16, 17, 18, 11, 12}, groupsOf(1));
    assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());

    playlist.playerState = AudioService.PlaybackState.Paused;
    // Paused brings back 14 in place of 16, while 17 and 18 remain.
    assertArrayEquals(new int[] {6, 14, 17, 18, 11, 12}, groupsOf(1));

    // Another row is not current: no pause or stop there.
    assertArrayEquals(new int[] {6, 14}, groupsOf(0));
  }
}
