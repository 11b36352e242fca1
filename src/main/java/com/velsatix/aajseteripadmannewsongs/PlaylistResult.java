/*
 * Names the phases and outcomes of loading, expanding and saving a playlist. The -ING values mark
 * an operation in progress; the others record how it ended.
 */
package com.velsatix.aajseteripadmannewsongs;

/**
 * Status of the playlist manager's last operation. The manager stores the name in its
 * preferences and sends it with its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistResult {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    /** The saved playlist was loaded and is within the max age. */
    FRESH,
    /** The saved playlist was read but is older than the max age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
