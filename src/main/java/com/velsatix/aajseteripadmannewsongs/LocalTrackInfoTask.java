package com.velsatix.aajseteripadmannewsongs;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/** Reads the metadata of a file on the device, given by its path or file:// URL. */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        String path = paths[0];
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            // Missing or unreadable file.
            release(retriever);
            // An unreadable file gives the listener an empty TrackInfo rather than an error.
            return TrackInfo.empty();
        }
        return readMetadata(retriever);
    }
}
