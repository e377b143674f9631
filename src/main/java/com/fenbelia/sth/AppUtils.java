package com.fenbelia.sth;

import android.content.Context;

/**
 * App-wide values that the screens show when there is nothing else to say: the app's name and
 * the theme's accent colour.
 */
final class AppUtils {

    private AppUtils() {
    }

    /** The string resource id of the app's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its label resource. */
    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }

    /** The theme's accent colour. */
    static int getDefaultAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /** A colour's name, as #AARRGGBB. */
    static String getColorName(Context context, int color) {
        return String.format("#%08X", color);
    }
}
