/*
 * Checks the time text format and the blink timer, whose ticks run by advancing Robolectric's main
 * looper.
 */
package com.fenbelia.sth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's time labels: their format and the paused-state blink. */
@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {

  @Test
  public void timesAreShownAsMinutesAndSeconds() {
    // 999 ms truncates to 0:00, and 3665000 ms gains an hour field.
    assertEquals("0:00", TimeFormatter.format(999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("1:01:05", TimeFormatter.format(3665000));
  }

  @Test
  public void blinkTimerTicksEveryHalfSecondUntilStoppedAndStartsOnlyOnce() {
    int[] ticks = {0};
    BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
    timer.start();
    // A second start adds no second chain: 1000 ms at one tick per 500 ms gives 2.
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, ticks[0]);

    timer.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, ticks[0]);
  }
}
