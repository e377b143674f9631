package com.fenbelia.sth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs one screen for the context-menu tests: a local server with a file (/track.mp3) and a live
 * stream's status page (/7.html), the screen launched as Android would with the services running,
 * and its rows' context menus opened by the rows' long press. Its static helpers serve all tests.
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
  /** A slow file: the server sends its second half once this is counted down. */
  final CountDownLatch slowFileMayEnd = new CountDownLatch(1);
  AndroidHost host;
  ActivityController<? extends Activity> controller;

  ScreenDriver(Class<? extends Activity> screen, String playlistId) throws IOException {
    this.screen = screen;
    this.playlistId = playlistId;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerCache("audio_cache.dat", null);
    server = serve();
    server.createContext("/track.mp3", exchange -> answer(exchange, 200, "audio/mpeg",
        "a short recording".getBytes(StandardCharsets.UTF_8)));
    server.createContext("/slow.mp3", slowFile(slowFileMayEnd));
    server.createContext("/7.html", exchange -> {
      statusRequests.incrementAndGet();
      answer(exchange, statusCode, "text/html", statusPage.getBytes(StandardCharsets.ISO_8859_1));
    });
  }

  /** A started server on 127.0.0.1 at a free port; the caller adds its paths. */
  static HttpServer serve() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    return server;
  }

  /** Answers with that status code, content type and body. */
  static void answer(HttpExchange exchange, int code, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** A slow audio file: its first half, then the rest once rest is counted down (5 s at most). */
  static HttpHandler slowFile(CountDownLatch rest) {
    return exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 2 * 20000);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(new byte[20000]);
        body.flush();
        rest.await(5, TimeUnit.SECONDS);
        body.write(new byte[20000]);
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    };
  }

  /** Ends the screen and the services, as the end of the process would. */
  void stop() {
    finish();
    slowFileMayEnd.countDown();
    server.stop(0);
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** Ends the screen, then the services, and hands on what their ends start (the cache's save). */
  void finish() {
    if (controller != null) {
      controller.pause().stop().destroy();
      host.destroy();
      host.deliver();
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
      host.await(saved::exists);
      Audio488263_PlaylistManager.setCurrentPlaylist(null);
    }
    controller = start(screen);
    host.await(() -> rows(controller.get()) == 4);
    return controller.get();
  }

  /** Starts a screen as the launcher does. */
  static ActivityController<? extends Activity> start(Class<? extends Activity> type) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), type);
    return Robolectric.buildActivity(type, intent).setup();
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
    host.await(() -> rows(controller.get()) == 4);
  }

  static RecyclerView list(Activity screen) {
    return screen.findViewById(R.id.recycler);
  }

  /** How many rows the screen's list shows (none before it has its adapter). */
  static int rows(Activity screen) {
    RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /** The list's row at position, the list measured and laid out on a 480x800 screen. */
  static View row(RecyclerView list, int position) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** The context menu of the list's row at position, built by the row's long press. */
  static ContextMenuBuilder menuOf(RecyclerView list, int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
    row(list, position).createContextMenu(menu);
    return menu;
  }

  /** The groups of the row's context-menu entries, in order. */
  List<Integer> groupsOf(int position) {
    List<Integer> groups = new ArrayList<>();
    ContextMenuBuilder menu = menuOf(list(activity()), position);
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** The entry of that group (4 share, 6 track info) in the context menu of the screen's row. */
  static MenuItem entry(Activity screen, int position, int group) {
    ContextMenuBuilder menu = menuOf(list(screen), position);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("row " + position + " offers no entry of group " + group);
  }

  /** Picks the entry of that group in the row's context menu. */
  void pick(int position, int group) {
    assertTrue(activity().onContextItemSelected(entry(activity(), position, group)));
  }

  /** Picks the row's track info: a progress dialog, then the info dialog once the lookup ends. */
  static Dialog trackInfo(AndroidHost host, Activity screen, int position)
      throws InterruptedException {
    // Android prepares a managed dialog at each show, Robolectric only when it creates it.
    screen.removeDialog(2);
    assertTrue(screen.onContextItemSelected(entry(screen, position, 6)));
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);
    host.await(() -> ShadowDialog.getLatestDialog() != progress
        && ShadowDialog.getLatestDialog().isShowing());
    // Robolectric's removeDialog only forgets the dialog; Android's also dismisses it.
    assertNull(shadowOf(screen).getDialogById(3));
    return ShadowDialog.getLatestDialog();
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }
}
