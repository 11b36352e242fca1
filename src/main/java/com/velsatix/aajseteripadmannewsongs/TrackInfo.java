/*
 * Immutable value holding a fetched song title and SHOUTcast status counts. RemoteTrackInfoTask
 * builds one from a status line, and empty() returns a single shared instance for when nothing is
 * known.
 */
package com.velsatix.aajseteripadmannewsongs;

/**
 * What a track info fetch found out about a track: the song title and, for a SHOUTcast stream,
 * its status line (stream status, listener counts and bitrate).
 */
public class TrackInfo {
    /** The one marker for "nothing known"; compared by identity. */
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /** Nonzero while the stream is up. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    public TrackInfo(final String songTitle, final int streamStatus, final int currentListeners,
                     final int uniqueListeners, final int peakListeners, final int maxListeners,
                     final int bitrate) {
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** @return the song title, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns the same instance every time. A newly built TrackInfo with an empty title and zero
     * counts is a different object, so it does not count as empty().
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
