/*
 * Background task that points a MediaMetadataRetriever at a region of the app's packaged assets
 * and hands it to the base class to read the track's details.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a bundled asset, given as the descriptor the caller opened; closes it. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only descriptors[0] is used. The finally block closes the descriptor on both paths,
        // including the early return of TrackInfo.empty() when the retriever rejects the source.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return TrackInfo.empty();
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // The retriever has its own copy of the descriptor.
            }
        }
        return readMetadata(retriever);
    }
}
