/*
 * Fetches and parses a SHOUTCAST server's statistics page in the background and hands the result,
 * or null, to a listener on the UI thread. doInBackground builds the page URL from the stream's
 * host and port, reads at most 4096 characters and passes them to ShoutcastMetadata.parse;
 * onPostExecute forwards whatever comes back.
 */
package com.garlabex.anaitwaromanyimbompya;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page /7.html of a SHOUTCAST stream's server; null when it has none.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Receives the stream's statistics on the UI thread: null when they could not be read. */
    interface Listener {
        void onMetadata(ShoutcastMetadata info);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streams) {
        try {
            // Only the first argument is used.
            URL stream = new URL(streams[0]);
            // The scheme is always plain http on the stream's port. A stream URL without a port
            // gives -1, which makes the URL use http's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTCAST servers answer other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // read no more than a statistics page can hold
                char[] page = new char[4096];
                int length = 0;
                int count;
                // The loop ends when the buffer is full or read reports end of stream. A longer
                // page is cut at 4096 characters, and parse rejects it if the closing body tag is
                // lost.
                while ((length < page.length) && ((count = in.read(page, length, page.length - length)) > 0)) {
                    length += count;
                }
                return ShoutcastMetadata.parse(new String(page, 0, length));
            } finally {
                // disconnect runs after the reader is closed, and also when reading fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata info) {
        listener.onMetadata(info);
    }
}
