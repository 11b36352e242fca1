/*
 * In-memory store of download records keyed by URL, also carried as a Parcel to and from the saver
 * and loader services. Setters create a record on demand through record(), while getters never add
 * one and fall back to NONE, "" or an empty record. Status changes are pushed to a single listener
 * after the lock is released. File paths are built under a folder of the app's cache directory,
 * which needs setContext() to have run first.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records, kept in memory by URL. The listener is not part of the parcel.
 * Methods are synchronized because the screen's sync task reads and writes records from a
 * worker thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The application context, set by {@link AudioCacheService#onCreate()}. */
    private static Context appContext;

    /**
     * Keyed by the URL string exactly as passed, with no normalization, so two spellings of one
     * URL get two records.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Only one listener is held; setting another replaces it, and null turns notification off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Keeps the application context rather than the one passed in, so this static field does not
     * hold on to a service or activity.
     */
    static void setContext(final Context context) {
        appContext = context.getApplicationContext();
    }

    /** @return the record for the URL, made when there is none yet */
    private CacheItem record(final String uri) {
        // Called only from synchronized methods or blocks, so the map's lock is already held.
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(final String uri, final CacheItem.CacheState status) {
        // Read once into a local, so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        final StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** @return the "audio" folder in the app's cache on external storage (internal if none) */
    @Override
    public String getCacheDirectory() {
        // getExternalCacheDir() returns null when shared storage is unavailable, hence the
        // fallback; the audio folder itself is not created here.
        File base = appContext.getExternalCacheDir();
        if (base == null) {
            base = appContext.getCacheDir();
        }
        return new File(base, "audio").getPath();
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(final String uri, final int progress) {
        record(uri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(final String uri, final int progress,
                                     final CacheItem.CacheState status) {
        synchronized (this) {
            final CacheItem item = record(uri);
            item.progress = progress;
            item.state = status;
        }
        // Called after the synchronized block ends, so the listener runs without the map's lock
        // held.
        statusChanged(uri, status);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        synchronized (this) {
            record(uri).state = status;
        }
        statusChanged(uri, status);
    }

    @Override
    public synchronized void setFilePath(final String uri, final String filePath) {
        record(uri).filePath = filePath;
    }

    @Override
    public synchronized void setCompleted(final String uri, final boolean completed) {
        record(uri).isCached = completed;
    }

    @Override
    public synchronized boolean hasItem(final String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item != null && item.isCached;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(final String uri) {
        final CacheItem item = this.items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(final String uri) {
        final CacheItem item = this.items.get(uri);
        return (item != null) ? item.filePath : "";
    }

    @Override
    public String getFileName(final String uri) {
        final String path = getFilePath(uri);
        // An empty path means there is no record, so no File is made.
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * The name is the hex hash of the whole URL followed by its last path segment, with any
     * character that is unsafe in a file name replaced by '_'.
     */
    @Override
    public String buildFilePath(final String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        if (last == null) {
            last = "";
        }
        // Example: for .../My Song!.mp3 the name is the hex of uri.hashCode(), then '_', then
        // My_Song_.mp3. A negative hash prints as eight hex digits with no sign.
        final String name = Integer.toHexString(uri.hashCode()) + "_"
                + last.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // Layout: the count, then for each record the URL, the state name, isCached as 0 or 1,
        // filePath, progress and playbackPosition. CREATOR must read the fields in this same
        // order.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.isCached ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeInt(item.playbackPosition);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
                @Override
                public AudioCacheMap createFromParcel(final Parcel in) {
                    final AudioCacheMap map = new AudioCacheMap();
                    final int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        final CacheItem item = new CacheItem();
                        final String uri = in.readString();
                        // valueOf throws for a name that is not a CacheState, and AudioCacheLoader
                        // treats that as a file that is not a saved cache.
                        item.state = CacheItem.CacheState.valueOf(in.readString());
                        item.isCached = in.readInt() != 0;
                        item.filePath = in.readString();
                        item.progress = in.readInt();
                        item.playbackPosition = in.readInt();
                        // If a URL appears twice in the parcel, the last record read is kept.
                        map.items.put(uri, item);
                    }
                    return map;
                }

                @Override
                public AudioCacheMap[] newArray(final int size) {
                    return new AudioCacheMap[size];
                }
            };
}
