/*
 * Mutable record of one URL's cache and playback status whose public fields are read and written
 * directly. A new record starts in state NONE with an empty path, no progress and position zero.
 */
package com.velsatix.aajseteripadmannewsongs;

/**
 * One record of the audio cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** The file at filePath is completely downloaded. */
    public boolean isCached;
    public String filePath = "";
    /** Download progress. */
    public int progress;
    /** Where playback of this URL resumes, in milliseconds. */
    public int playbackPosition;

    /** @return a new record with no status, no file and nothing cached */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
