package com.mivorio.dev656972.app844459;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's glue to its ad service, which is not part of this build: it shows no
 * ad and leaves the screen's ad container empty. Each screen calls it under its own names.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the screen's ad container; the stand-in shows none. */
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void loadInto(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void attach(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void showAds(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    /** Would refresh the ads already shown when a screen restarts; the stand-in has none. */
    public static void refresh() {
    }

    public static void reload() {
        refresh();
    }

    public static void resume() {
        refresh();
    }

    public static void reset() {
        refresh();
    }
}
