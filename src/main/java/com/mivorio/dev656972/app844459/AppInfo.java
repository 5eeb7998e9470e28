package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's theme colour and display name, as the screens use them: the colour is fetched once,
 * and the name is the fallback text of a share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's primary colour, -1 (also opaque white) when the theme sets none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return -1;
    }

    /** The app's name; the app has one name whatever its colour. */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
