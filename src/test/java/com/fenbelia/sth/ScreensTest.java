/*
 * Runs each of the four screens through one JUnit run apiece, started as the launcher starts them,
 * and checks their rows, controls, modes menu and share entries against the player service. Before
 * each start, every asset under audio gets a one-second media entry so the shadow player can
 * prepare it. A PLS listing is served locally, and Audio488263's manager is pointed at it by
 * swapping its base context. Rows are reached through ScreenDriver's measured layout, and
 * host.deliver() hands queued service work on before results are read. Tear-down destroys the
 * screen first, then the host's services, then the server.
 */
package com.fenbelia.sth;

import static com.fenbelia.sth.ScreenDriver.answer;
import static com.fenbelia.sth.ScreenDriver.entry;
import static com.fenbelia.sth.ScreenDriver.list;
import static com.fenbelia.sth.ScreenDriver.row;
import static com.fenbelia.sth.ScreenDriver.rows;
import static com.fenbelia.sth.ScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The four screens from their launcher start, with the player and cache services running: the
 * rows and controls, a row tap that plays, the modes menu, and sharing what is playing.
 * Audio488263's listing is served by a local server (see {@link #serveListing}).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

  /**
   * The name pattern {0} labels each run with its screen class, so a failure names the screen it
   * came from.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {{Audio487984.class}, {Audio488263.class},
        {Audio488266.class}, {Audio488521.class}});
  }

  private final Class<? extends Activity> type;
  private AndroidHost host;
  private HttpServer server;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  public ScreensTest(Class<? extends Activity> type) {
    this.type = type;
  }

  @Before
  public void setUp() throws Exception {
    // The host must exist before serveListing, which reaches into the manager service that the
    // host runs.
    host = new AndroidHost(AudioService.class, AudioCacheService.class);
    // This must run before the screen starts, so that any asset the player opens already has a
    // duration.
    giveAssetsMediaInfo();
    // The listing is served in every run, whatever the screen, so tear-down can stop a server
    // unconditionally.
    server = serveListing(host, "File1=/one.mp3\nFile2=/two.mp3\n");
    controller = start(type);
    screen = controller.get();
    // Only one row is awaited because the row count differs from screen to screen.
    host.await(() -> rows(screen) >= 1);
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    host.destroy();
    server.stop(0);
  }

  /** Every asset track lasts a second: the service opens them as AssetFileDescriptors. */
  static void giveAssetsMediaInfo() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    // Keys are built from the descriptor's offset alone, so a descriptor the player opens later
    // for the same asset matches the entry added here.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (String file : app.getAssets().list("audio")) {
      try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file)) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
            afd.getStartOffset(), afd.getLength()), new MediaInfo(1000, 0));
      }
    }
  }

  /**
   * Serves a PLS listing (its FileN= lines given) on 127.0.0.1 at /episodes.pls, and has
   * Audio488263's manager read its listing entry there instead of on the unreachable host.
   */
  static HttpServer serveListing(AndroidHost host, String files) throws Exception {
    HttpServer server = ScreenDriver.serve();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/episodes.pls", exchange -> answer(exchange, 200, "audio/x-scpls",
        ("[playlist]\n" + files.replace("=/", "=" + base + "/")).getBytes(StandardCharsets.UTF_8)));
    ContextWrapper manager = host.service(Audio488263_PlaylistManager.class);
    Context context = manager.getBaseContext();
    Resources r = context.getResources();
    // The new Resources shares the original assets, metrics and configuration, so every lookup
    // except the overridden one answers as before.
    Resources local = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        String[] array = r.getStringArray(id);
        if (id == R.array.Audio488263_track_files) {
          // Only the third entry of that one array is redirected; all other entries and arrays
          // pass through unchanged.
          array[2] = base + "/episodes.pls";
        }
        return array;
      }
    };
    // ContextWrapper answers getResources from mBase, so replacing that field makes the running
    // manager see the local Resources.
    Field baseField = ContextWrapper.class.getDeclaredField("mBase");
    baseField.setAccessible(true);
    // The new wrapper delegates everything except getResources to the manager's original context.
    baseField.set(manager, new ContextWrapper(context) {
      @Override
      public Resources getResources() {
        return local;
      }
    });
    return server;
  }

  private String rowTitle(int position) {
    return ((TextView) row(list(screen), position).findViewById(R.id.row_title)).getText()
        .toString();
  }

  private AudioService player() {
    return host.service(AudioService.class);
  }

  private void tapRow(int position) {
    // row() measures and lays out the list first, so the clicked view is attached at that
    // position.
    row(list(screen), position).performClick();
    // The click only queues work for the service; delivering it lets the player reach its new
    // state before the assertions run.
    host.deliver();
  }

  @Test
  public void launchShowsTheRowsAndControlsAndARowTapPlaysItsTrack() {
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(screen.findViewById(R.id.seekbar).isShown());
    String title = rowTitle(1);

    tapRow(1);

    // The title read before the tap must match what the service and the screen report afterwards.
    assertEquals(AudioService.PlaybackState.Playing, player().getState());
    assertEquals(title, player().getNowPlayingText());
    assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    shadowOf(screen).clickMenuItem(R.id.stop);
    host.deliver();
    assertTrue(player().isStopped());
  }

  @Test
  public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
    tapRow(0);
    screen.findViewById(R.id.pause).performClick();
    host.deliver();
    assertTrue(player().isPaused());
    View time = screen.findViewById(R.id.time_current);

    // While the screen is stopped, three 500 ms ticks must leave the paused time visible each
    // time.
    controller.pause().stop();
    for (int tick = 0; tick < 3; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.VISIBLE, time.getVisibility());
    }

    // After the restart, at least one of three ticks must find the time invisible, which shows the
    // blink has resumed.
    controller.restart().resume();
    host.deliver();
    boolean blinked = false;
    for (int tick = 0; tick < 3; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      blinked |= time.getVisibility() == View.INVISIBLE;
    }
    assertTrue(blinked);
  }

  @Test
  public void theModesMenuSetsAModeAndTheScreenKeepsIt() {
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

    // A fresh screen instance must restore both modes from the player, not from its own earlier
    // state.
    controller.pause().stop().destroy();
    controller = start(type);
    screen = controller.get();
    host.deliver();
    Menu menu = shadowOf(screen).getOptionsMenu();
    // Preparing the menu again makes the check marks reflect the state as it is now.
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
  }

  @Test
  public void shareSendsTheNowPlayingTextAndARowsShareItsTrack() {
    tapRow(0);
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(screen.getString(R.string.listening_to, rowTitle(0)),
        sent.getStringExtra(Intent.EXTRA_TEXT));

    // Group 4 is the share entry; for row 1 the text names row 1's track even though row 0 is
    // playing.
    screen.onContextItemSelected(entry(screen, 1, 4));
    sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(screen.getString(R.string.listening_to, rowTitle(1)),
        sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
