/*
 * Runs the five playlist manager services through the same scenarios, each described by a Manager
 * that holds its class, action and extra prefixes and its static accessors. setUp serves
 * /radio.pls, a two-entry PLS listing, and /slow.pls, which blocks until listingReleased and then
 * answers 404, on a loopback HttpServer. listen gathers each manager's broadcasts into one list,
 * and await idles the main looper until the one named appears, for 5 s at most. expand replaces
 * the service's base context, so its getStringArray returns the test's four arrays by id 1 to 4,
 * and then sends EXPAND.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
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
 * The five PlaylistManagers' job through their intents: EXPAND a screen's four arrays (one entry a
 * PLS listing on a local server) and save the result, then LOAD that file while it is fresh. The
 * error paths, which all five share as one template, are each tested once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * The file EXPAND saves to and LOAD reads from.
   */
  private static final String FILE = "Test_playlist.json";

  /** One manager: its class, name prefixes and static accessors. */
  private static final class Manager {
    final Class<? extends Service> type;
    final String actions;
    final String extras;
    final Consumer<Playlist> setCurrent;
    final Supplier<Playlist> current;
    final Function<ContextWrapper, PlaylistStatus> status;

    Manager(Class<? extends Service> type, String actions, String extras, Consumer<Playlist> setCurrent,
        Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
      this.type = type;
      this.actions = actions;
      this.extras = extras;
      this.setCurrent = setCurrent;
      this.current = current;
      this.status = status;
    }
  }

  /**
   * The extra prefix of four of the five managers; M488008 uses the fenbelia one.
   */
  private static final String EXAMPLE_EXTRAS = "com.example.sth.PlaylistManager.extra.";
  private static final Manager M487984 = new Manager(Audio487984_PlaylistManager.class,
      Audio487984_PlaylistManager.getActionPrefix(), EXAMPLE_EXTRAS,
      Audio487984_PlaylistManager::setCurrentPlaylist, Audio487984_PlaylistManager::getCurrentPlaylist,
      Audio487984_PlaylistManager::readStatus);
  private static final Manager M488008 = new Manager(Audio488008_PlaylistManager.class,
      Audio488008_PlaylistManager.getActionPrefix(), "com.fenbelia.sth.PlaylistManager.extra.",
      Audio488008_PlaylistManager::setCurrentPlaylist, Audio488008_PlaylistManager::getCurrentPlaylist,
      Audio488008_PlaylistManager::getStatus);
  private static final Manager M488263 = new Manager(Audio488263_PlaylistManager.class,
      Audio488263_PlaylistManager.getActionPrefix(), EXAMPLE_EXTRAS,
      Audio488263_PlaylistManager::setCurrentPlaylist, Audio488263_PlaylistManager::getCurrentPlaylist,
      Audio488263_PlaylistManager::getStatus);
  private static final Manager M488266 = new Manager(Audio488266_PlaylistManager.class,
      Audio488266_PlaylistManager.getActionPrefix(), EXAMPLE_EXTRAS,
      Audio488266_PlaylistManager::setCurrentPlaylist, Audio488266_PlaylistManager::getCurrentPlaylist,
      Audio488266_PlaylistManager::readStatus);
  private static final Manager M488521 = new Manager(Audio488521_PlaylistManager.class,
      Audio488521_PlaylistManager.getActionPrefix(), EXAMPLE_EXTRAS,
      Audio488521_PlaylistManager::setCurrentPlaylist, Audio488521_PlaylistManager::getCurrentPlaylist,
      Audio488521_PlaylistManager::readStatus);
  private static final Manager[] ALL = {M487984, M488008, M488263, M488266, M488521};

  private final Context app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
  /**
   * Counted down when /slow.pls is requested, so the cancel test knows the expand is waiting on
   * its listing.
   */
  private final CountDownLatch listingAsked = new CountDownLatch(1);
  /**
   * Holds /slow.pls until released. tearDown releases it, so a waiting handler returns before the
   * server stops.
   */
  private final CountDownLatch listingReleased = new CountDownLatch(1);
  private AndroidHost host;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    host = new AndroidHost();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Built after create and before start, so the /radio.pls handler can put the absolute URL into
    // its body.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/radio.pls", exchange -> {
      // Entry 1 is a relative path, with length -1 and a title. Entry 2 is an absolute URL with a
      // length and no title.
      byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=/live\nTitle1=Live one\nLength1=-1\n"
          + "File2=" + base + "/show.mp3\nLength2=120\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.createContext("/slow.pls", exchange -> {
      listingAsked.countDown();
      try {
        listingReleased.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    listingReleased.countDown();
    server.stop(0);
  }

  @Test
  public void audio487984_expandsSavesAndLoads() throws Exception {
    expandSaveAndLoad(M487984);
  }

  @Test
  public void audio488008_expandsSavesAndLoads() throws Exception {
    expandSaveAndLoad(M488008);
  }

  @Test
  public void audio488263_expandsSavesAndLoads() throws Exception {
    expandSaveAndLoad(M488263);
  }

  @Test
  public void audio488266_expandsSavesAndLoads() throws Exception {
    expandSaveAndLoad(M488266);
  }

  @Test
  public void audio488521_expandsSavesAndLoads() throws Exception {
    expandSaveAndLoad(M488521);
  }

  private void expandSaveAndLoad(Manager m) throws Exception {
    listen(m);
    // EXPAND needs a current playlist to fill; the shell's id is the one the broadcasts report.
    m.setCurrent.accept(shell());
    expand(m, base + "/radio.pls", true);
    Intent saved = await(m, "PLAYLIST_SAVED");
    assertEquals(FILE, saved.getStringExtra(m.extras + "FILENAME"));
    assertEquals("Test/playlist_1", broadcast(m, "PLAYLIST_EXPANDED").getStringExtra(m.extras + "PLAYLIST_ID"));
    Playlist expanded = m.current.get();
    // Three items: the asset, then the listing's two entries. /live is resolved against the
    // server, and its -1 length makes it a live stream. The untitled show takes the title of the
    // listing entry, The station.
    assertEquals(3, expanded.size());
    assertEquals("sounds/one.ogg", expanded.getItem(0).uri);
    assertEquals(base + "/live", expanded.getItem(1).uri);
    assertEquals("Live one", expanded.getItem(1).title);
    assertTrue(expanded.getItem(1).type.isLiveStream());
    assertEquals(AudioItem.Type.REMOTE, expanded.getItem(2).type);
    assertEquals("The station", expanded.getItem(2).title);

    // Clears the current list, so LOAD has to read it back from the file.
    m.setCurrent.accept(null);
    Intent load = new Intent(m.actions + "action.LOAD", null, app, m.type)
        .putExtra(m.extras + "FILENAME", FILE)
        .putExtra(m.extras + "MAX_AGE_MILLISECS", 86400000L);
    start(load);
    Intent loaded = await(m, "PLAYLIST_LOADED");
    assertEquals("Test/playlist_1", loaded.getStringExtra(m.extras + "PLAYLIST_ID"));
    // A file within the maximum age reads FRESH.
    assertEquals(PlaylistStatus.FRESH, m.status.apply((ContextWrapper) app));
    assertTrue(m.current.get().sameContent(expanded));
  }

  @Test
  public void missingFileIsNotFound() throws Exception {
    listen(M487984);
    start(new Intent(M487984.actions + "action.LOAD", null, app, M487984.type)
        .putExtra(EXAMPLE_EXTRAS + "FILENAME", "Missing_playlist.json"));
    Intent notLoaded = await(M487984, "PLAYLIST_NOT_LOADED");
    assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
  }

  @Test
  public void fileOlderThanMaxAgeIsStale() throws Exception {
    try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      // 90,000,000 ms is 25 hours, past the one-day maximum below, so the file is STALE.
      long dayAndHourAgo = System.currentTimeMillis() - 90000000L;
      out.write(("{\"timestamp\":" + dayAndHourAgo + ",\"playlist\":{\"id\":\"Test/playlist_1\","
          + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":[]}}")
          .getBytes(StandardCharsets.UTF_8));
    }
    listen(M488263);
    start(new Intent(M488263.actions + "action.LOAD", null, app, M488263.type)
        .putExtra(EXAMPLE_EXTRAS + "FILENAME", FILE)
        .putExtra(EXAMPLE_EXTRAS + "MAX_AGE_MILLISECS", 86400000L));
    Intent notLoaded = await(M488263, "PLAYLIST_NOT_LOADED");
    assertEquals("STALE", notLoaded.getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
  }

  @Test
  public void emptyFileNameIsAnErrorLoading() throws Exception {
    listen(M488521);
    start(new Intent(M488521.actions + "action.LOAD", null, app, M488521.type)
        .putExtra(EXAMPLE_EXTRAS + "FILENAME", ""));
    Intent error = await(M488521, "ERROR");
    assertEquals("ERROR_LOADING", error.getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
  }

  @Test
  public void cancelStopsAnExpandWaitingOnItsListing() throws Exception {
    Manager m = M488008;
    listen(m);
    m.setCurrent.accept(shell());
    expand(m, base + "/slow.pls", true);
    assertTrue(listingAsked.await(5, TimeUnit.SECONDS));
    // CANCEL arrives while the worker waits on the listing; only then is the 404 released. The
    // expand must end as cancelled, with no EXPANDED broadcast.
    start(new Intent(m.actions + "action.CANCEL", null, app, m.type));
    listingReleased.countDown();
    Intent error = await(m, "ERROR");
    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(m.extras + "STATUS"));
    assertTrue(broadcasts.stream().noneMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));
  }

  @Test
  public void aFileWithoutAPlaylistIsAnErrorLoading() throws Exception {
    try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      // A valid timestamp but no playlist object; each manager must report ERROR_LOADING and keep
      // that status.
      out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
    }
    for (Manager m : ALL) {
      listen(m);
      start(new Intent(m.actions + "action.LOAD", null, app, m.type)
          .putExtra(m.extras + "FILENAME", FILE));
      Intent notLoaded = await(m, "PLAYLIST_NOT_LOADED");
      assertEquals(m.actions, "ERROR_LOADING", notLoaded.getStringExtra(m.extras + "STATUS"));
      assertEquals(m.actions, PlaylistStatus.ERROR_LOADING, m.status.apply((ContextWrapper) app));
    }
  }

  @Test
  public void aCancelBeforeTheExpandStartsIsReportedOnce() throws Exception {
    for (Manager m : ALL) {
      listen(m);
      m.setCurrent.accept(shell());
      // A CANCEL that arrives before any EXPAND is running.
      start(new Intent(m.actions + "action.CANCEL", null, app, m.type));
      expand(m, base + "/radio.pls", true);
      // a LOAD queued behind the EXPAND reports once the EXPAND is done
      start(new Intent(m.actions + "action.LOAD", null, app, m.type)
          .putExtra(m.extras + "FILENAME", FILE));
      List<String> errors = new ArrayList<>();
      long end = System.currentTimeMillis() + 5000;
      // Rebuilds the list of this manager's error statuses on each pass. The two statuses must
      // come exactly once each, in that order, within 5 s.
      while (!errors.contains("CANCELLED_LOADING") && System.currentTimeMillis() < end) {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        errors.clear();
        for (Intent intent : broadcasts) {
          if (intent.getAction().equals(m.actions + "broadcast.ERROR")) {
            errors.add(intent.getStringExtra(m.extras + "STATUS"));
          }
        }
      }
      assertEquals(m.actions, List.of("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }
  }

  /** A download-then-play waiting for the list plays its track from the expanded list. */
  @Test
  public void theExpandedListReachesAPlayerWaitingForIt() throws Exception {
    String show = base + "/show.mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show), new MediaInfo(1000, 0));
    // One player is shared by every manager; its playlist is cleared before each round.
    AudioService player = host.service(AudioService.class);
    for (Manager m : ALL) {
      listen(m);
      player.setPlaylist(null);
      Intent load = new Intent(m.actions + "action.LOAD", null, app, m.type)
          .putExtra(m.extras + "FILENAME", FILE);
      // Asks for track 2 of the shell's id, a list the player does not have, so it waits. EXPAND
      // without saving then hands the player the expanded list, whose third item is the show.
      player.onStartCommand(new Intent(player.getPlayAction())
          .putExtra("com.example.sth.extra.PLAYLIST_ID", "Test/playlist_1")
          .putExtra("com.example.sth.extra.TRACK_INDEX", 2)
          .putExtra("com.example.sth.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
      m.setCurrent.accept(shell());
      expand(m, base + "/radio.pls", false);
      await(m, "PLAYLIST_EXPANDED");
      // Checked right after PLAYLIST_EXPANDED, so the player must have taken the list by then.
      assertEquals(m.actions, show, player.getCurrentItem().uri);
    }
  }

  /** The empty playlist a screen hands its manager before EXPAND. */
  private Playlist shell() {
    // Built from the context, then given the id the assertions expect.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.id = "Test/playlist_1";
    return expander.build();
  }

  /** EXPAND of four arrays (given to the manager as resources 1 to 4), saving the result or not. */
  private void expand(Manager m, String listing, boolean save) throws Exception {
    // The second entry has type playlist, so its file, the listing URL, is fetched and expanded.
    giveArrays(host.service(m.type),
        new String[] {"sounds/one.ogg", listing},
        new String[] {"One", "The station"},
        new String[] {"A sound", "Its shows"},
        new String[] {"asset", "playlist"});
    start(new Intent(m.actions + "action.EXPAND", null, app, m.type)
        .putExtra(m.extras + "FILES_RES_ID", 1)
        .putExtra(m.extras + "TITLES_RES_ID", 2)
        .putExtra(m.extras + "DESCRIPTIONS_RES_ID", 3)
        .putExtra(m.extras + "TRACK_TYPES_RES_ID", 4)
        .putExtra(m.extras + "FILENAME", FILE)
        .putExtra(m.extras + "SAVE_AFTER_EXPANDING", save));
  }

  /** Makes the service's getStringArray(n) answer the n-th array. */
  private static void giveArrays(Service service, String[]... arrays) throws Exception {
    // Must run before the EXPAND is delivered, since it replaces the context the service reads
    // resources through.
    Context context = service.getBaseContext();
    Resources r = context.getResources();
    // Keeps the real assets, metrics and configuration. Only getStringArray changes: id 1 gives
    // the first array, and ids outside 1 to arrays.length throw ArrayIndexOutOfBoundsException.
    Resources withArrays = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        return arrays[id - 1];
      }
    };
    // ContextWrapper delegates getResources to mBase, so replacing that field in the service makes
    // its resource lookups go through withArrays.
    Field baseField = ContextWrapper.class.getDeclaredField("mBase");
    baseField.setAccessible(true);
    baseField.set(service, new ContextWrapper(context) {
      @Override
      public Resources getResources() {
        return withArrays;
      }
    });
  }

  private void start(Intent intent) {
    app.startService(intent);
    host.deliver();
  }

  /**
   * Each call adds another receiver, so the list also holds the broadcasts of managers listened to
   * earlier; lookups filter by action prefix.
   */
  private void listen(Manager m) {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(m.actions + "broadcast." + name);
    }
    // An intent's categories must all appear in the filter, so broadcasts that carry
    // CATEGORY_DEFAULT need it here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /**
   * The first matching broadcast received, or null.
   */
  private Intent broadcast(Manager m, String name) {
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(m.actions + "broadcast." + name)) {
        return intent;
      }
    }
    return null;
  }

  /** Runs the main thread until the manager's worker has sent that broadcast (5 s at most). */
  private Intent await(Manager m, String name) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    Intent intent;
    while ((intent = broadcast(m, name)) == null && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The failure message lists everything received, so a wrong status or action shows up.
    assertNotNull(name + " not sent; got " + broadcasts, intent);
    return intent;
  }
}
