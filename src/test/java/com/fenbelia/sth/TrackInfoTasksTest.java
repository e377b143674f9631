/*
 * Runs each lookup task against inputs prepared by the test and checks what its listener receives.
 * A local HttpServer records every request path and answers with whatever status and page the test
 * last set. The media tags come from Robolectric's shadow retriever, which is primed per data
 * source with tags or an exception. Each task goes through run, and listener calls are appended to
 * calls or tags so their order can be asserted.
 */
package com.fenbelia.sth;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups, each on its own input: a status page, an asset, a URL or a file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  /**
   * A fresh server is made before each test and stopped after it, so no state carries over between
   * tests.
   */
  private HttpServer server;
  /** What the server answers at /7.html: status code and body. */
  private volatile int status = 200;
  /**
   * This is read on the server's handler thread, hence volatile; each test sets it before a task
   * reaches the server.
   */
  private volatile String page;
  /**
   * The handler thread appends while the test thread reads, so the list is synchronized.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  /** The calls a MetadataTask makes on its listener, in order. */
  private final List<Object> calls = new ArrayList<>();
  /**
   * Errors are recorded as "url code" strings beside the info objects, so one list shows the order
   * of both kinds of call.
   */
  private final MetadataTask.MediaListener mediaListener = new MetadataTask.MediaListener() {
    @Override public void onMediaInfo(PlaylistInfo info) { calls.add(info); }
    @Override public void onError(String url, int code) { calls.add(url + " " + code); }
  };

  private final List<TrackInfo> tags = new ArrayList<>();
  private final TrackInfoListener tagListener = new TrackInfoListener() {
    @Override public void onTrackInfo(TrackInfo trackInfo) { tags.add(trackInfo); }
  };

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; streamUrl reads it back from the bound address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath());
      // The content length is taken from the encoded bytes, so it always matches what is written.
      byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String streamUrl() {
    // The task does not fetch this path; the first test shows that it asks the same host and port
    // for /7.html.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
  }

  /** Runs the task's background part, then delivers its result on the main looper. */
  private static void run(AsyncTask<Object, Void, Object> task, Object param) throws Exception {
    task.execute(param);
    // This blocks until the background part ends, or throws TimeoutException after 5 seconds.
    task.get(5, TimeUnit.SECONDS);
    // The result is posted to the paused main looper, so idling it is what makes the listener
    // calls happen before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void metadataTask_readsTheStatusPageOnTheStreamsHostAndPort() throws Exception {
    // Fields in order: 12 current, 1 online, 40 peak, 100 max, 9 unique listeners, 128 bitrate;
    // the title keeps its own commas, and &amp; becomes &.
    page = "<html><head></head><body>12,1,40,100,9,128,Band - Song, Part 1 &amp; 2</body></html>";
    run(new MetadataTask(mediaListener), streamUrl());

    assertEquals(Collections.singletonList("/7.html"), requests);
    assertEquals(1, calls.size());
    PlaylistInfo info = (PlaylistInfo) calls.get(0);
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.online);
    assertEquals(40, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(9, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Band - Song, Part 1 & 2", info.getStreamTitle());
  }

  @Test
  public void metadataTask_reportsWhyThereIsNoStatusThenTheEmptyInfo() throws Exception {
    String url = streamUrl();
    // No page at all (-1), a page whose body is no status list (-3): asking again is no use.
    status = 404;
    page = "not found";
    run(new MetadataTask(mediaListener), url);
    status = 200;
    page = "<html><body>Welcome to the stream, listeners</body></html>";
    run(new MetadataTask(mediaListener), url);
    // Seven fields that are not numbers also count as no status list.
    page = "<html><body>a,b,c,d,e,f,g</body></html>";
    run(new MetadataTask(mediaListener), url);
    // A server that does not answer may later (-2).
    server.stop(0);
    // With the server stopped, the connection fails, which gives -2 rather than -1.
    run(new MetadataTask(mediaListener), url);

    // After each error the same shared empty instance follows, which is why assertSame is used.
    PlaylistInfo empty = PlaylistInfo.empty();
    assertEquals(8, calls.size());
    assertEquals(url + " -1", calls.get(0));
    assertSame(empty, calls.get(1));
    assertEquals(url + " -3", calls.get(2));
    assertSame(empty, calls.get(3));
    assertEquals(url + " -3", calls.get(4));
    assertSame(empty, calls.get(5));
    assertEquals(url + " -2", calls.get(6));
    assertSame(empty, calls.get(7));
  }

  @Test
  public void assetTrackInfoTask_readsTheAssetsTagsAndClosesIt() throws Exception {
    File file = File.createTempFile("track", ".mp3");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[64]);
    }
    AssetFileDescriptor asset = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

    run(new AssetTrackInfoTask(tagListener), asset);

    TrackInfo info = tags.get(0);
    assertEquals("Song", info.title);
    assertEquals("Band", info.artist);
    assertEquals("Album", info.album);
    assertEquals("1999", info.year);
    // An invalid descriptor after the run shows that the task closed the asset.
    assertFalse(asset.getParcelFileDescriptor().getFileDescriptor().valid());
  }

  @Test
  public void streamInfoTask_readsAUrlOrAFileAndGivesNullForAnUnreadableOne() throws Exception {
    String url = streamUrl() + ".mp3";
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Band");
    String path = "/sdcard/track.mp3";
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_ALBUM, "Album");
    String broken = "/sdcard/broken.mp3";
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource(broken), new IllegalArgumentException("not media"));

    run(new StreamInfoTask(tagListener), url);
    run(new StreamInfoTask(tagListener), path);
    run(new StreamInfoTask(tagListener), broken);

    assertEquals("Band", tags.get(0).artist);
    // Only the artist was registered for the URL, so the other tags stay null.
    assertNull(tags.get(0).title);
    assertEquals("Album", tags.get(1).album);
    // The failing source yields a null delivered to the listener, not a thrown exception.
    assertNull(tags.get(2));
  }
}
