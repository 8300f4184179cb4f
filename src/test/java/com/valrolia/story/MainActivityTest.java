/*
 * Checks the launch screen MainActivity builds: a content frame holding a tagged React root view
 * beneath a splash view. Advancing the main looper three seconds must remove only the splash and
 * leave the root view in place.
 */
package com.valrolia.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchScreenDropsSplashAfterThreeSeconds() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout launchScreen = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(2, launchScreen.getChildCount());
    assertEquals("ValroLia", launchScreen.getChildAt(0).getTag());
    assertSame(activity.findViewById(R.id.splash_screen), launchScreen.getChildAt(1));

    // Robolectric's paused looper runs delayed messages only when idled, so this advances the
    // clock exactly three seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNull(activity.findViewById(R.id.splash_screen));
    assertEquals(1, launchScreen.getChildCount());
    assertEquals("ValroLia", launchScreen.getChildAt(0).getTag());
  }
}
