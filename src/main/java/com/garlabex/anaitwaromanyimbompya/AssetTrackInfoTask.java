/*
 * Points a MediaMetadataRetriever at a bundled track so the shared TagReader logic can read its
 * tags, and closes the asset it is given.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags embedded in a bundled track, given its opened asset.
 */
class AssetTrackInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            // Offset and length pick the track out of the file behind the descriptor; the finally
            // closes the asset whether or not the retriever accepts it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
