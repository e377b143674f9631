package com.fenbelia.sth;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' controls: the style that a theme attribute names, a context themed
 * with it, and the text and attribute colours read from a theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute names, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context themed with the given style over the context's own theme. */
    static Context createThemeContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour. */
    static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    static int getSecondaryTextColor(Context themed, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return resolveColor(themed, android.R.attr.textColorSecondary);
    }

    /** The colour that the theme attribute holds, as a colour or a colour state list's default. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme())
                    .getDefaultColor();
        }
        return value.data;
    }
}
