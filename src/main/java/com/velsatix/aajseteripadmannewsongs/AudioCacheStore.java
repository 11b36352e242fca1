/*
 * Contract for the per-URL records of downloaded audio, implemented by AudioCacheMap; keys are
 * compared as exact strings.
 */
package com.velsatix.aajseteripadmannewsongs;

/**
 * The records of the audio cache, kept by URL: each one's status, download progress, file path
 * and whether its file is completely downloaded.
 */
public interface AudioCacheStore {

    /** Told whenever the status of a URL's record is set. */
    interface StatusListener {
        /**
         * In AudioCacheMap, only setStatus and setStatusAndProgress trigger this; changes to
         * progress, path or completion do not.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    /** @return the record of the URL, or an empty record (NONE, not cached) when there is none */
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    /**
     * In AudioCacheMap, every setter creates the URL's record if it has none.
     */
    void setProgress(String uri, int progress);

    void setStatusAndProgress(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filePath);

    void setCompleted(String uri, boolean completed);

    /**
     * True for any record, even one still downloading or failed; isCached is the check for a
     * finished file.
     */
    boolean hasItem(String uri);

    /** @return true if the URL has a record whose file was downloaded completely */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** @return the file path recorded for the URL, "" when none */
    String getFilePath(String uri);

    /** @return the name part of the recorded file path, "" when none */
    String getFileName(String uri);

    /** @return the path in the cache directory where the URL's file belongs */
    String buildFilePath(String uri);
}
