package com.mivorio.dev656972.app844459;

/**
 * The type of the holder that screens 49 and 51 clear when the cache service disconnects. Nothing
 * sets or reads it, so it has no members.
 */
public final class CacheStatus {
    private CacheStatus() {
    }
}
