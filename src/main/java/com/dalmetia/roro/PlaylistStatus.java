/*
 * Covers loading, expanding and saving a playlist, each with a running state and its outcomes,
 * plus UNKNOWN for when nothing is known.
 */
package com.dalmetia.roro;

/**
 * What Audioplayer_1603142073_2fba5ac430_PlaylistManager is doing or last did. The names are
 * stored in SharedPreferences, so a renamed constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
