/*
 * Base of AsyncTask lookups whose results reach the caller on the UI thread through Listener or
 * Callback. TagReader fixes the result type: a subclass only points a MediaMetadataRetriever at
 * the track. doInBackground then reads the title, artist, album and year, and onPostExecute passes
 * them to the Listener.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's information; the activity cancels it with cancel(true).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a track's tags on the UI thread. */
    interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** Receives the result of a lookup, or the server's response and an error code. */
    interface Callback {
        void onTrackInfo(TrackInfoResult result);

        void onError(String response, int code);
    }

    /**
     * A lookup of the tags embedded in a track; a track that cannot be read has none.
     */
    abstract static class TagReader<Params> extends TrackInfoTask<Params, TrackInfoResult> {

        private final Listener listener;

        TagReader(Listener listener) {
            this.listener = listener;
        }

        /** Set the retriever's data source to the track. */
        abstract void setSource(MediaMetadataRetriever retriever, Params track) throws IOException;

        @Override
        protected TrackInfoResult doInBackground(Params... tracks) {
            // A new retriever is made for each run and released in finally, whatever happens.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first track is read.
                setSource(retriever, tracks[0]);
                // extractMetadata returns null for each tag the track lacks.
                return new TrackInfoResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (IOException | RuntimeException e) {
                return new TrackInfoResult(null, null, null, null);
            } finally {
                try {
                    // release is declared to throw IOException; a failure is printed and the
                    // result is kept.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfoResult tags) {
            // AsyncTask skips onPostExecute after a cancel, so a cancelled lookup never calls the
            // listener.
            listener.onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
        }
    }
}
