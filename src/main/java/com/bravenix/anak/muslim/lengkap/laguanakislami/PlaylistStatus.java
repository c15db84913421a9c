/*
 * States a playlist manager passes through while loading, expanding and saving. Values are stored
 * by name, so renaming a constant breaks stored values, while reordering does not.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * What a playlist manager last did with its playlist. Stored by name() in the manager's preferences
 * and sent as the STATUS extra of its broadcasts.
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
