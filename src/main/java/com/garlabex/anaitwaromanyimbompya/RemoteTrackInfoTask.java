/*
 * Points a MediaMetadataRetriever at a track's URL, so the inherited TagReader lookup can read
 * that track's tags.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags embedded in a track at a URL.
 */
class RemoteTrackInfoTask extends TrackInfoTask.TagReader<String> {

    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The overload with a header map is the one that takes network URLs; the empty map adds no
        // headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
