/*
 * Forwards screen 51's cache-setting queries to CacheSettings, so keeping the cache follows
 * whether the cache directory is usable.
 */
package com.mivorio.dev656972.app844459;

/**
 * Screen 51's names for the cache settings.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isKeepCacheEnabled() {
        return CacheSettings.isCacheAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return CacheSettings.isAutoDownloadEnabled();
    }
}
