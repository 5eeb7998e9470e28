/*
 * Gives the screens many names for two values, each forwarding straight to AppInfo with no state
 * of its own. Every int getter returns the theme's resolved colorPrimary, or -1 when the theme
 * sets none, and every String getter returns the app_name string. The theme is resolved again on
 * each call.
 */
package com.mivorio.dev656972.app844459;

import android.content.Context;

/** The names the screens use for {@link AppInfo}'s theme colour and app name. */
public final class AppColors {
    private AppColors() {
    }

    public static int getThemeColor(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static int getDefaultColor(Context context) {
        return AppInfo.getThemeColor(context);
    }

    /**
     * Returns the theme colour itself, not a position, so a theme without colorPrimary gives -1,
     * which is also opaque white.
     */
    public static int getDefaultIndex(Context context) {
        return AppInfo.getThemeColor(context);
    }

    /**
     * Like the other int getters, this returns the same theme colour.
     */
    public static int getDefaultSourceId(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static int resolveThemeId(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static int getToolbarColor(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static int defaultColor(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static int getAccentColor(Context context) {
        return AppInfo.getThemeColor(context);
    }

    /** Returns the app name, not a colour, despite sharing the colour getter's name. */
    public static String getThemeColor(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    /**
     * The colour is passed on, but AppInfo ignores it, so every colour gives the same app name.
     */
    public static String getColorName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String getName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String getSourceName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String getLabel(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String getAppName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String getDisplayName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }

    public static String nameFor(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }
}
