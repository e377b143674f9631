/*
 * Checks Playlist under Robolectric using small lists that a shared helper builds, with every
 * track typed as an asset. The tests drive next and previous under each repeat mode and walk a
 * shuffled order. They compare lists by id and by content, and save a list to a file and load it
 * back. The last test expands an M3U listing served by a local HTTP server. Each test builds its
 * own lists, so only the saved file, written and read in one test, outlives a single call.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Playlist rests on: track order by repeat and shuffle mode, identity, storage, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Application context that the storage test needs for save and load.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Builds a list whose titles repeat its uris and whose every type is asset, so a test only names
   * the tracks.
   */
  private static Playlist playlist(String id, String... uris) {
    String[] types = new String[uris.length];
    java.util.Arrays.fill(types, "asset");
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
    return expander.addTracks(uris, uris, new String[0], types).build();
  }

  @Test
  public void nextAndPreviousFollowTheRepeatMode() {
    Playlist p = playlist("p", "a", "b", "c");
    // A new list sits before its first track at -1, and the first manual next lands on 0.
    assertEquals(-1, p.getCurrentIndex());
    p.next(Playlist.TrackAdvanceType.MANUAL);
    assertEquals(0, p.getCurrentIndex());

    // OFF: the ends hold for the user; a track ending at the last one ends the list.
    p.previous();
    // With repeat OFF, previous at the first track stays there.
    assertEquals(0, p.getCurrentIndex());
    p.setCurrentIndex(2);
    p.next(Playlist.TrackAdvanceType.MANUAL);
    assertEquals(2, p.getCurrentIndex());
    // An automatic advance past the last track with repeat OFF leaves no current track, which is
    // -1 again.
    p.next(Playlist.TrackAdvanceType.AUTOMATIC);
    assertEquals(-1, p.getCurrentIndex());

    // ONE_TRACK: an ending track plays again; the user still moves on.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.setCurrentIndex(1);
    // ONE_TRACK keeps index 1 when the track ends by itself, but a manual next still moves 1 to 2.
    p.next(Playlist.TrackAdvanceType.AUTOMATIC);
    assertEquals(1, p.getCurrentIndex());
    p.next(Playlist.TrackAdvanceType.MANUAL);
    assertEquals(2, p.getCurrentIndex());

    // ALL_TRACKS: both ends wrap round.
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // From the last track, 2, an automatic next wraps to 0, and previous from 0 wraps back to 2.
    p.next(Playlist.TrackAdvanceType.AUTOMATIC);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
    Playlist p = playlist("p", "a", "b", "c", "d", "e", "f");
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Track 3 is made current before shuffle, so the shuffled order must start with it.
    p.setCurrentIndex(3);
    p.shuffle();
    Set<Integer> seen = new HashSet<>();
    int[] path = new int[6];
    // Records six steps through the six tracks; with ALL_TRACKS the seventh position wraps to the
    // start of the order.
    for (int i = 0; i < 6; i++) {
      path[i] = p.getCurrentIndex();
      seen.add(path[i]);
      p.next(Playlist.TrackAdvanceType.AUTOMATIC);
    }
    // Six distinct indices prove that no track repeated and none was skipped.
    assertEquals(6, seen.size());
    assertEquals(3, p.getCurrentIndex());
    p.previous();
    // Previous from the start of the shuffled order goes to the last track of that order, path[5],
    // not to index 5 or 2.
    assertEquals(path[5], p.getCurrentIndex());
  }

  @Test
  public void samePlaylistIsTheSameIdAndSameContentAlsoTheSameItems() {
    Playlist p = playlist("p", "a", "b");
    // isSamePlaylist looks at the id alone, so "p" with other tracks still matches, while
    // sameContent also needs the same items.
    assertTrue(p.isSamePlaylist(playlist("p", "c")));
    assertFalse(p.isSamePlaylist(playlist("q", "a", "b")));
    assertFalse(p.isSamePlaylist(null));
    assertTrue(p.sameContent(playlist("p", "a", "b")));
    assertFalse(p.sameContent(playlist("p", "a", "c")));
    assertFalse(p.sameContent(playlist("q", "a", "b")));
    // Items from different lists with the same uri count as the same, but two empty items never
    // do.
    assertTrue(AudioItem.areSame(p.getItem(0), playlist("q", "a").getItem(0)));
    assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
  }

  @Test
  public void saveAndLoadKeepItemsModesAndIndex() throws Exception {
    Playlist p = playlist("p", "a", "b", "c");
    // Gives one item an artist the helper never sets, so the saved list differs from a freshly
    // built one.
    p.getItem(1).artist = "Someone";
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.setCurrentIndex(2);
    p.shuffle();
    new Playlist.PlaylistStorage(p).save(app, "Round_playlist.json");

    // A fresh storage object loads the same file name, so nothing passes between the two objects
    // except the file.
    Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
    storage.load(app, "Round_playlist.json");
    // The timestamp is stamped at save time, so it lies within a minute of now.
    assertTrue(Math.abs(System.currentTimeMillis() - storage.timestamp) < 60000);
    Playlist loaded = storage.toPlaylist(app);
    assertTrue(loaded.sameContent(p));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(2, loaded.getCurrentIndex());
    // Both lists advance once under ALL_TRACKS; equal results show that the loaded list kept the
    // saved shuffle order and not only its index.
    loaded.repeatMode = p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    loaded.next(Playlist.TrackAdvanceType.MANUAL);
    p.next(Playlist.TrackAdvanceType.MANUAL);
    assertEquals(p.getCurrentIndex(), loaded.getCurrentIndex());
  }

  @Test
  public void anM3uListingExpandsAndAnUnreadableOneFails() throws Exception {
    // Port 0 lets the system choose a free port, which is read back to build the base url.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/list.m3u", exchange -> {
      // Two entries with relative paths: one with duration -1 and one with duration 300 and title
      // "Talk".
      byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nstream\n#EXTINF:300,Talk\nshows/talk.mp3\n"
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Playlist p = new Playlist.PlaylistExpander("p", "Title").addTracks(
          new String[] {base + "/list.m3u"}, new String[] {"List"}, new String[] {"Shows"},
          new String[] {"PLAYLIST"}).build();
      assertEquals(2, p.size());
      // Relative entries resolve against the listing's directory, so "stream" becomes base +
      // "/stream".
      assertEquals(base + "/stream", p.getItem(0).uri);
      // The entry with duration -1 comes out as a live stream, and the one with duration 300 as a
      // remote file that is not live.
      assertTrue(p.getItem(0).type.isLiveStream());
      assertEquals(base + "/shows/talk.mp3", p.getItem(1).uri);
      assertEquals("Talk", p.getItem(1).title);
      assertTrue(p.getItem(1).isRemote() && !p.getItem(1).type.isLiveStream());

      // No context is registered for gone.m3u, so the server answers 404 and build returns null.
      assertNull(new Playlist.PlaylistExpander("p", "Title").addTracks(
          new String[] {base + "/gone.m3u"}, new String[] {"List"}, new String[] {"Shows"},
          new String[] {"playlist"}).build());
    } finally {
      // Stopping in finally releases the port even when an assertion fails.
      server.stop(0);
    }
  }
}
