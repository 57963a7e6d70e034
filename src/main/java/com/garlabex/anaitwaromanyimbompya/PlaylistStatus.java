/*
 * Labels for a playlist's load, save and expand steps and how each ended, with UNKNOWN for none of
 * them.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * What a PlaylistManager last did with its playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
