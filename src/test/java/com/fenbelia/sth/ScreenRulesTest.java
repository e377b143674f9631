package com.fenbelia.sth;

import static com.fenbelia.sth.ScreenDriver.list;
import static com.fenbelia.sth.ScreenDriver.rows;
import static com.fenbelia.sth.ScreenDriver.start;
import static com.fenbelia.sth.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules the screens' jobs rest on, each once: an expandable playlist goes through its manager
 * (Audio488263's listing, on a local server), and a rotation keeps the list's position and an open
 * track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

  private final AndroidHost host = new AndroidHost(AudioService.class, AudioCacheService.class);
  private HttpServer server;
  private ActivityController<? extends Activity> controller;

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    host.destroy();
    server.stop(0);
  }

  private static String listing(int entries) {
    StringBuilder files = new StringBuilder();
    for (int i = 1; i <= entries; i++) {
      files.append("File").append(i).append("=/episode").append(i).append(".mp3\n");
    }
    return files.toString();
  }

  @Test
  public void anExpandablePlaylistIsExpandedSavedRefreshedAndLoadedByItsManager() throws Exception {
    server = ScreensTest.serveListing(host, listing(2));
    controller = start(Audio488263.class);
    Activity screen = controller.get();
    // No saved copy: the manager expands the two assets and the listing's two entries, and saves.
    host.await(() -> rows(screen) >= 4);
    assertEquals(4, rows(screen));
    assertTrue(screen.getFileStreamPath("Audio488263_playlist.json").exists());

    server.stop(0);
    server = ScreensTest.serveListing(host, listing(3));
    shadowOf(screen).clickMenuItem(R.id.refresh);
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    assertTrue("the spinner turns while expanding", refresh.isActionViewExpanded());
    host.await(() -> rows(screen) >= 5);
    assertFalse(refresh.isActionViewExpanded());

    // With the server gone, the next start can only show the saved copy.
    server.stop(0);
    controller.pause().stop().destroy();
    controller = start(Audio488263.class);
    Activity next = controller.get();
    host.await(() -> rows(next) >= 5);
    assertEquals(5, rows(next));
  }

  @Test
  public void rotationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
    server = ScreensTest.serveListing(host, listing(40));
    controller = start(Audio488263.class);
    Activity screen = controller.get();
    host.await(() -> rows(screen) >= 42);

    String title = text(ScreenDriver.trackInfo(host, screen, 0), R.id.title_text);
    int dialog = shadowOf(screen).getLastShownDialogId();
    ((LinearLayoutManager) list(screen).getLayoutManager())
        .scrollToPositionWithOffset(20, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    RuntimeEnvironment.setQualifiers("+land");
    controller.recreate();
    Activity rotated = controller.get();
    // Android shows an open managed dialog again after the recreation; Robolectric leaves it out.
    rotated.showDialog(dialog);
    host.await(() -> rows(rotated) >= 42);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    assertEquals(20, ((LinearLayoutManager) list(rotated).getLayoutManager())
        .findFirstCompletelyVisibleItemPosition());
    Dialog shown = ShadowDialog.getLatestDialog();
    assertTrue(shown.isShowing() && shown.getOwnerActivity() == rotated);
    assertEquals(title, text(shown, R.id.title_text));
  }

  @Test
  public void rotationWhileAnAssetTrackIsLookedUpFinishesTheLookup() throws Exception {
    server = ScreensTest.serveListing(host, listing(1));
    controller = start(Audio488263.class);
    Activity screen = controller.get();
    host.await(() -> rows(screen) >= 3);
    // the lookup is still running when the screen rotates
    List<Runnable> lookups = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    assertTrue(screen.onContextItemSelected(ScreenDriver.entry(screen, 0, 6)));
    int progress = shadowOf(screen).getLastShownDialogId();

    RuntimeEnvironment.setQualifiers("+land");
    controller.recreate();
    Activity rotated = controller.get();
    // Android shows the open dialog again at once, while the list is still being loaded.
    rotated.showDialog(progress);
    ShadowPausedAsyncTask.overrideExecutor(null);
    lookups.forEach(Runnable::run);
    host.await(() -> ShadowDialog.getLatestDialog().getOwnerActivity() == rotated
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    assertEquals("Chirp", text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }
}
