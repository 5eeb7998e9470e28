package com.mivorio.dev656972.app844459;

import java.io.File;

/**
 * The cache's two settings, asked without a Context and from background threads too: whether
 * cached files can be kept (the cache directory is usable), and whether queued downloads start
 * on their own. The screens ask each under their own name.
 */
public final class CacheSettings {
    /** Queued downloads are resumed by the screens' cache checks. */
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    public static boolean isCacheAvailable() {
        File directory = new File(AudioCacheMap.getCacheDirectory());
        return directory.isDirectory() || directory.mkdirs();
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }

    public static boolean isDownloadEnabled() {
        return isCacheAvailable();
    }

    public static boolean useCacheFiles() {
        return isCacheAvailable();
    }

    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    public static boolean isKeepDownloaded() {
        return isCacheAvailable();
    }

    public static boolean isCachingEnabled() {
        return isCacheAvailable();
    }

    public static boolean keepFiles() {
        return isCacheAvailable();
    }

    public static boolean autoDownload() {
        return isAutoDownloadEnabled();
    }

    public static boolean isQueueEnabled() {
        return isAutoDownloadEnabled();
    }

    public static boolean isAutoDownload() {
        return isAutoDownloadEnabled();
    }

    /** Screen 47's name for the auto-download flag: it gates starting queued downloads. */
    public static boolean isAutoCleanup() {
        return isAutoDownloadEnabled();
    }

    public static boolean downloadQueued() {
        return isAutoDownloadEnabled();
    }
}
