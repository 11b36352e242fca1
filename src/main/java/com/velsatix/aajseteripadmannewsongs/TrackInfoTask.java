/*
 * Reads a track's title and bitrate in the background and passes the result to an optional
 * listener on the main thread. Subclasses supply doInBackground for their kind of source and can
 * use readMetadata and release on a MediaMetadataRetriever.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands it to its listener on the main thread.
 * A cancelled task reports nothing.
 * @param <Params> what the track is given as (a path, a URL, an asset descriptor)
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfoReceived(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        // The listener may be null; the result is then dropped.
        if (listener != null) {
            listener.onTrackInfoReceived(info);
        }
    }

    /**
     * Reads the song title and bitrate from a retriever whose data source is set, and releases it.
     */
    static TrackInfo readMetadata(final MediaMetadataRetriever retriever) {
        try {
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String bitsPerSecond =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            int kbps = 0;
            if (bitsPerSecond != null) {
                try {
                    // The retriever reports bits per second, and integer division drops the
                    // remainder. For example, "128000" gives 128 and "95999" gives 95. Surrounding
                    // spaces are trimmed before parsing.
                    kbps = Integer.parseInt(bitsPerSecond.trim()) / 1000;
                } catch (NumberFormatException e) {
                    // Text that is not a number counts as an unknown bitrate, the same as a
                    // missing one.
                    kbps = 0;
                }
            }
            // With neither a title nor a usable bitrate, the result is TrackInfo.empty() instead
            // of a record made of nulls and zeros.
            if (title == null && kbps == 0) {
                return TrackInfo.empty();
            }
            // Only the title and kbps are known here, so the five numeric fields between them are
            // passed as 0.
            return new TrackInfo(title, 0, 0, 0, 0, 0, kbps);
        } finally {
            // The finally block releases the retriever on every path, including when
            // extractMetadata throws, so the caller must not use it afterwards.
            release(retriever);
        }
    }

    /**
     * Failures of release are swallowed so that they never replace readMetadata's result or an
     * exception that is already propagating.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }
}
