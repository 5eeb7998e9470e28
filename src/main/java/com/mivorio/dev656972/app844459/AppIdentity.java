package com.mivorio.dev656972.app844459;

import android.content.Context;

/** The names one screen uses for {@link AppInfo}'s theme colour and app name. */
public final class AppIdentity {
    private AppIdentity() {
    }

    public static int getIndex(Context context) {
        return AppInfo.getThemeColor(context);
    }

    public static String getName(Context context, int color) {
        return AppInfo.getAppName(context, color);
    }
}
