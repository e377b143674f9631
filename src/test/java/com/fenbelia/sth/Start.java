package com.fenbelia.sth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void launchEveryScreen() throws Exception {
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
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      host.deliver();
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
  }
}
