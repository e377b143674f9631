package com.fenbelia.sth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches every MAIN/LAUNCHER activity of the manifest as Android would, with the
 * services running, and saves a picture of each screen under target/screens/. Run it with
 * {@code mvn -B test -Dtest=Start}; the ordinary test run leaves it out.
 *
 * <p>A stand-in for the media server that the playlists' remote entries name: an HTTP proxy on
 * 127.0.0.1 that serves one small M3U listing at the listing entry's path (and nothing else), so
 * that Audio488263's manager expands that entry while the app's own URLs stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  private static final String LISTING = "#EXTM3U\n"
      + "#EXTINF:95,Episode one\n../tracks/episode-one.mp3\n"
      + "#EXTINF:120,Episode two\n../tracks/episode-two.mp3\n"
      + "#EXTINF:-1,Night radio\nhttp://radio.example.invalid/night\n";

  @Test
  public void launchEveryScreen() throws Exception {
    HttpServer proxy = ScreenDriver.serve();
    proxy.createContext("/lists/episodes.m3u", exchange -> ScreenDriver.answer(exchange, 200,
        "audio/x-mpegurl", LISTING.getBytes(StandardCharsets.UTF_8)));
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    LocalBroadcastManager broadcasts =
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    File folder = new File(System.getProperty("screens", "target/screens"));
    folder.mkdirs();
    for (ResolveInfo info :
        RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
      AndroidHost host = new AndroidHost(AudioService.class, AudioCacheService.class);
      Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
          info.activityInfo.name);
      Class<? extends Activity> type =
          Class.forName(info.activityInfo.name).asSubclass(Activity.class);
      // The screen's manager answers on its own thread: its list is in, or it reports an error.
      boolean[] failed = {false};
      BroadcastReceiver error = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent received) {
          failed[0] = true;
        }
      };
      IntentFilter errors = new IntentFilter(
          "com.example.sth." + type.getSimpleName() + ".PlaylistManager.broadcast.ERROR");
      errors.addCategory(Intent.CATEGORY_DEFAULT);
      broadcasts.registerReceiver(error, errors);
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      host.await(() -> failed[0] || ScreenDriver.rows(activity) > 0);
      broadcasts.unregisterReceiver(error);
      shadowOf(Looper.getMainLooper()).idle();
      View root = activity.getWindow().getDecorView();
      Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
          Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(picture));
      File file = new File(folder, type.getSimpleName() + ".png");
      try (OutputStream out = new FileOutputStream(file)) {
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("started " + type.getSimpleName() + ": " + file);
    }
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    proxy.stop(0);
  }
}
