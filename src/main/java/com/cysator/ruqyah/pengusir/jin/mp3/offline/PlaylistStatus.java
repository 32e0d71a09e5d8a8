/*
 * Load outcomes are FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING. Expanding and
 * saving have their own running, done, cancelled and error values.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/**
 * State of the playlist manager's last job; the manager stores its name in preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
