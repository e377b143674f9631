/*
 * Stand-in for the ad service that the screens call. No ad network is reached here: the screens
 * keep their calls and nothing is shown in their ad space.
 */
package com.fenbelia.sth;

public final class AdManager {

  private AdManager() {}

  /** Loads an ad into the screen's ad space; the stand-in has none to load. */
  public static void loadAd() {}

  /** Resumes ads when a screen comes back; the stand-in has none to resume. */
  public static void resume() {}
}
