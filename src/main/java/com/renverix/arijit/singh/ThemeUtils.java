package com.renverix.arijit.singh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute and resource references through to the final value.
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context ctx, int themeRes) {
        return new ContextThemeWrapper(ctx, themeRes);
    }

    static int getPrimaryTextColor(Context ctx) {
        // Falls back to opaque black when the theme sets no primary text colour.
        return getColor(ctx, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Context ctx, int fallback) {
        return getColor(ctx, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of the attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context ctx, int attr) {
        // 0 is also transparent black, so callers cannot tell an unset attribute from a theme that
        // sets that colour.
        return getColor(ctx, attr, 0);
    }

    private static int getColor(Context ctx, int attr, int fallback) {
        TypedArray array = ctx.obtainStyledAttributes(new int[] { attr });
        // The colour is read before recycle(), because the array goes back to a shared pool and
        // must not be used afterwards.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
