/*
 * Stand-in for the menu-item helper that the screens name android.support.v4.view.g (a shrunk name
 * that the real support library does not have): shows and hides a menu item's action view through
 * the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

  private g() {}

  /** Hides the item's action view. */
  public static boolean a(MenuItem item) {
    return item.collapseActionView();
  }

  /** Shows the item's action view. */
  public static boolean b(MenuItem item) {
    return item.expandActionView();
  }
}
