package com.mivorio.dev455392.app675995;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. Stored by name in the manager's
 * shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
