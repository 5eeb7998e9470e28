package com.mivorio.dev656972.app844459;

/**
 * The state of a playlist manager's last job. The managers store {@code name()} in their shared
 * preferences and read it back with {@code valueOf}, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED
}
