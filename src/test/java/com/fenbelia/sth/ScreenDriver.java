package com.fenbelia.sth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs one screen for the context-menu tests: a local server with a file (/track.mp3) and a live
 * stream's status page (/7.html), the screen launched as Android would with the services running,
 * and its rows' context menus opened by the rows' long press.
 */
final class ScreenDriver {

  final Application app = RuntimeEnvironment.getApplication();
  final Class<? extends Activity> screen;
  private final String playlistId;
  final HttpServer server;
  /** What /7.html answers: its status code and body; and how often it was asked. */
  volatile int statusCode = 200;
  volatile String statusPage = "<html><body>3,1,7,50,2,96,Band - Live Song</body></html>";
  final AtomicInteger statusRequests = new AtomicInteger();
  /** A slow file: the server sends its second half once this is set. */
  volatile boolean slowFileMayEnd;
  AndroidHost host;
  ActivityController<? extends Activity> controller;

  ScreenDriver(Class<? extends Activity> screen, String playlistId) throws IOException {
    this.screen = screen;
    this.playlistId = playlistId;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerCache("audio_cache.dat", null);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.mp3", exchange -> {
      byte[] body = "a short recording".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 2 * 20000);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[20000]);
        out.flush();
        for (long end = System.currentTimeMillis() + 5000;
            !slowFileMayEnd && System.currentTimeMillis() < end; Thread.sleep(5)) {
        }
        out.write(new byte[20000]);
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    });
    server.createContext("/7.html", exchange -> {
      statusRequests.incrementAndGet();
      byte[] body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
      exchange.sendResponseHeaders(statusCode, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  /** Ends the screen and the services, as the end of the process would. */
  void stop() {
    finish();
    slowFileMayEnd = true;
    server.stop(0);
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** Ends the screen, then the services, with the downloads they queued. */
  void finish() {
    if (controller != null) {
      controller.pause().stop().destroy();
      host.service(AudioCacheService.class).onDestroy();
      host.service(AudioService.class).onDestroy();
      host.deliver();
      host.service(FileDownloader.class).onDestroy();
      controller = null;
    }
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  Activity activity() {
    return controller.get();
  }

  /**
   * Launches the screen as Android would, with the player already holding this screen's playlist
   * (as after an earlier visit): an asset, a file and a live stream on the local server, and a
   * slow file.
   */
  Activity launch() throws InterruptedException {
    host = new AndroidHost(AudioService.class, AudioCacheService.class);
    Playlist playlist = new Playlist.PlaylistExpander(playlistId, "Test")
        .addTracks(new String[] {"audio/bell.ogg", url("/track.mp3"), url("/live"), url("/slow.mp3")},
            new String[] {"Bell", "Track", "Radio", "Slow"},
            new String[] {"A bell.", "A file.", "A station.", "A long file."},
            new String[] {"asset", "remote", "live_stream", "remote"})
        .build();
    host.service(AudioService.class).setPlaylist(playlist);
    if (screen == Audio488263.class) {
      // Its list is expandable: the screen loads its manager's saved copy, which the manager saves.
      Audio488263_PlaylistManager.setCurrentPlaylist(playlist);
      app.startService(new Intent(Audio488263_PlaylistManager.ACTION_SAVE, null, app,
          Audio488263_PlaylistManager.class)
          .putExtra("com.example.sth.PlaylistManager.extra.FILENAME", "Audio488263_playlist.json"));
      File saved = app.getFileStreamPath("Audio488263_playlist.json");
      await(saved::exists);
      Audio488263_PlaylistManager.setCurrentPlaylist(null);
    }
    controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup();
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    return controller.get();
  }

  /** Whether the user lets the app modify system settings (Settings.System.canWrite). */
  void allowWritingSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Recreates the screen, as a configuration change does, and waits for its rows. */
  void recreate() throws InterruptedException {
    controller.recreate();
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
  }

  /** The context menu of the row at position, built by the row's long press. */
  ContextMenuBuilder menuOf(int position) {
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    return menu;
  }

  /** The groups of the row's context-menu entries, in order. */
  List<Integer> groupsOf(int position) {
    List<Integer> groups = new ArrayList<>();
    ContextMenuBuilder menu = menuOf(position);
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** Picks the entry of that group in the row's context menu. */
  void pick(int position, int group) {
    ContextMenuBuilder menu = menuOf(position);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        assertTrue(controller.get().onContextItemSelected(item));
        return;
      }
    }
    fail("row " + position + " offers no entry of group " + group);
  }

  /** Runs the services and the main thread until the condition holds, for 5 seconds at most. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
      host.deliver();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(5);
    }
    fail("timed out");
  }

  /** Picks the row's track info: a progress dialog, then the info dialog once the lookup ends. */
  Dialog trackInfo(int position) throws InterruptedException {
    // Android prepares a managed dialog at each show, Robolectric only when it creates it.
    controller.get().removeDialog(2);
    pick(position, 6);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);
    await(() -> ShadowDialog.getLatestDialog() != progress
        && ShadowDialog.getLatestDialog().isShowing());
    // Robolectric's removeDialog only forgets the dialog; Android's also dismisses it.
    assertNull(shadowOf(controller.get()).getDialogById(3));
    return ShadowDialog.getLatestDialog();
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }
}
