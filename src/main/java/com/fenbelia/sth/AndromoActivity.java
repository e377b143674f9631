package com.fenbelia.sth;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toolbar;

/**
 * The base of the app's screens: a support-library FragmentActivity that sets the screen's content
 * through the screen's no-argument setContentView() hook, makes the layout's toolbar (R.id.toolbar)
 * the action bar, hands the toolbar's colour to onToolbarSwatchReady once the screen is built, and
 * calls onDelayedAdLoad a little after creation. The other hooks are the screens' answers: their
 * analytics names, their parent screens and whether they have a toolbar.
 */
public abstract class AndromoActivity extends FragmentActivity {

  /**
   * How long after creation the screen's ad space is loaded again.
   */
  private static final long AD_LOAD_DELAY_MILLISECS = 1000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };
  private Toolbar toolbar;

  /**
   * Tells whether a screen can go up to a parent screen: it can when one of the class names of its
   * getParentClassNamesArray() is an activity of this app.
   */
  public static class ParentChecker {

    /**
     * @param activity the screen asking
     * @param style the look of the up control ("material": the toolbar's arrow); every look
     *     reaches the same parents
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      for (String className : activity.getParentClassNamesArray()) {
        try {
          activity.getPackageManager().getActivityInfo(
              new ComponentName(activity, className), 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          // Not an activity of this app: try the next name.
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      if (isToolbarEnabled()) {
        setActionBar(toolbar);
      } else {
        toolbar.setVisibility(View.GONE);
        toolbar = null;
      }
    }
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
  }

  /**
   * The screen's onCreate has built its controls by now, so the toolbar's colour can be handed on.
   * No text colour is given (-1): the screens then take theirs from the toolbar theme.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(getToolbarColor(), -1);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /**
   * The toolbar's background colour, or -1 when there is no toolbar or it has no plain colour.
   */
  private int getToolbarColor() {
    Drawable background = (toolbar != null ? toolbar.getBackground() : null);
    return (background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1);
  }

  /**
   * Sets the screen's content view, e.g. setContentView(R.layout.audio_main). Called by onCreate
   * before anything else, so the screen's onCreate finds its views after super.onCreate.
   */
  protected abstract void setContentView();

  /**
   * Called once the screen is built, with the toolbar's colour and a text colour for the controls;
   * -1 means none for either.
   */
  protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

  /**
   * Called a little after creation to load the screen's ad space; the base has none of its own.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Sets the screen's title, which the toolbar (the action bar) shows.
   */
  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * The screens' options menu after they have inflated their own items. The base adds none of its
   * own (every screen passes false for baseItems); returns whether the menu is shown.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
    return super.onCreateOptionsMenu(menu);
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * The class names of the screens this one goes up to.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
