/*
 * Keeps a playlist's tracks, metadata, current index and repeat and shuffle modes. It works out
 * next and previous tracks over a play order that is either the natural order or a shuffle built
 * on first use. PlaylistExpander builds playlists from resource arrays, reading .m3u and .pls
 * files from assets or over HTTP into their entries. PlaylistLoader reads and writes a playlist as
 * JSON in app-private storage. Both keep volatile states, so another thread can cancel them
 * between steps.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current track and the modes that say what plays next.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** What happens when a track or the list ends. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The order in which the tracks play. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves to another track: the user asked, or a track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Where the playlist came from. */
    public enum Source { AUTOMATIC }

    String id;
    String title;
    String author;
    String category;
    String description;
    String artwork;
    /** The assets folder that bundled tracks' paths are relative to. */
    String folder;
    Source source = Source.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept in step by the audio service on every state change, and not written to file.
     */
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** Item indexes in shuffled play order; null until the playlist is shuffled. */
    private List<Integer> shuffledOrder;
    /**
     * -1 means there is no current track; setCurrentIndex stores -1 for any invalid index.
     */
    private int currentIndex = -1;

    /**
     * The list is stored as passed, not copied; both builders pass a list of their own.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public static Source getDefaultSource() {
        return Source.AUTOMATIC;
    }

    /**
     * Whether the arrays hold a playlist file that must be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs are checked only up to the shorter array, so a type with no file is ignored.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Whether the other playlist is this one, maybe with other contents.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another playlist with a null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Whether the other playlist is this one with the same tracks in the same order and the same current track.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (!isSamePlaylist(other) || (other.size() != size()) || (other.currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the other playlist plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // Items are compared in each playlist's own play order, so two shuffled playlists match
        // only if both shuffles put the same tracks in the same slots. The call may build a
        // shuffle for either playlist.
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameItem(other.items.get(otherOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a query for index -1 from matching "no current track".
        return (currentIndex != -1) && (index == currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.path : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Make a new random play order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses Collections' default randomness, so each call gives a new order.
        Collections.shuffle(order);
        shuffledOrder = order;
    }

    /**
     * Move to the track after the current one in play order.
     *
     * @return false when there is no next track to play.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ends repeats under ONE_TRACK; a user's next still moves on. Without a
        // valid current index, it falls through to a normal advance.
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so the result is position 0. Example:
        // with order [2,0,1] and current 0 at position 1, next is 1. From 1 at position 2 the end
        // is reached, and only ALL_TRACKS wraps to 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Move to the track before the current one in play order.
     *
     * @return false when there is no previous track to play.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // Example with order [2,0,1]: from 2 at position 0, previous fails unless ALL_TRACKS is
        // set, which wraps to 1. With no current track, position is -2 and it wraps to the last
        // track whatever the repeat mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) && isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The item indexes in the order they play.
     */
    private List<Integer> playOrder() {
        // A shuffle is built on first use and rebuilt when the item count changes; a list with the
        // same count keeps its old shuffle.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && ((shuffledOrder == null) || (shuffledOrder.size() != items.size()))) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffledOrder;
        }
        // The natural order is built fresh on each call.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding playlist files into their tracks.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /** The assets folder of the bundled files; it becomes the playlist's folder. */
        String path;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String id;
        String title;
        String author;
        String category;
        String description;
        String artwork;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
            // Keeps the application context, so the builder does not hold on to an activity.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this(AppContext.get());
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Add the tracks of the arrays; a playlist file adds the tracks it lists.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // A cancel is noticed before the next entry, so a playlist file already being read is
            // finished first. Short title or description arrays fall back to empty strings, but
            // trackTypes must be at least as long as files.
            for (int i = 0; (i < files.length) && (state != ExpanderState.CANCELLED); i++) {
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.of(trackTypes[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        addPlaylistFile(files[i], description);
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to read the playlist " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /**
         * Add the tracks that a .m3u or .pls file lists; titles come from #EXTINF or TitleN=.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            // http and https files are fetched; anything else is read from assets under the
            // expander's path.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            String text = remote ? readUrl(file) : readAsset(file);
            // The format is chosen only by the name's ending: .pls in any case, and anything else
            // is parsed as m3u.
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
            List<String> paths = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            String pendingTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    // In .pls every entry is key=value; lines without '=', such as the section
                    // header, are skipped.
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    // FileN and TitleN keys, in any case, place their value at N; other keys are
                    // ignored. Example: File2=b.mp3 sets paths[1] and leaves paths[0] null until
                    // File1 is read.
                    if (key.startsWith("file")) {
                        setAt(paths, key.substring(4), value);
                    } else if (key.startsWith("title")) {
                        setAt(titles, key.substring(5), value);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    paths.add(line);
                    titles.add(pendingTitle);
                    pendingTitle = null;
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                // Gaps left by missing FileN keys are skipped.
                if (path == null) {
                    continue;
                }
                AudioItem.Type type = AudioItem.Type.ASSET;
                // An absolute URL is remote. A relative path in a fetched playlist is resolved
                // against that playlist's URL, while one in an asset playlist stays an asset path.
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    type = AudioItem.Type.REMOTE;
                } else if (remote) {
                    path = new URL(new URL(file), path).toString();
                    type = AudioItem.Type.REMOTE;
                }
                String title = (i < titles.size()) ? titles.get(i) : null;
                if ((title == null) || (title.length() == 0)) {
                    // Without a title, the last path segment is used: music/song.mp3 gives
                    // song.mp3.
                    title = path.substring(path.lastIndexOf('/') + 1);
                }
                items.add(new AudioItem(path, title, description, type));
            }
        }

        /**
         * Store a value at the 1-based index that a .pls key gives.
         */
        private static void setAt(List<String> list, String number, String value) {
            int index;
            try {
                // .pls entries count from 1. Example: key file3 gives index 2, and the list is
                // padded with nulls to size 3. A non-number, or a number of 0 or less, is ignored.
                index = Integer.parseInt(number) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            if (index < 0) {
                return;
            }
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }

        private String readAsset(String file) throws IOException {
            String assetPath = ((path != null) && (path.length() > 0)) ? path + "/" + file : file;
            return readAll(context.getAssets().open(assetPath));
        }

        private static String readUrl(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 fails the whole playlist file.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // The items are copied, so later addTracks calls do not change a playlist already
            // built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A cancelled expander still builds from the tracks gathered so far, but stays
            // CANCELLED.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state set on another thread is seen between the read and the parse.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /** Wall-clock time in ms when the file was written. */
        long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read a playlist file; a file that is not a playlist fails the loader.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void readFile(Context context, String fileName) throws IOException {
            // A loader already cancelled does not touch the file; one cancelled during the read
            // drops the text unparsed.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file, and it reaches the
            // caller.
            String text = readAll(context.openFileInput(fileName));
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // path and type are required, and the other item fields may be null. An
                    // unknown type name throws IllegalArgumentException and fails the whole load.
                    AudioItem item = new AudioItem(object.getString("path"), getString(object, "title"),
                            getString(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = getString(object, "artist");
                    item.album = getString(object, "album");
                    item.year = getString(object, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = getString(json, "id");
                loaded.title = getString(json, "title");
                loaded.author = getString(json, "author");
                loaded.category = getString(json, "category");
                loaded.description = getString(json, "description");
                loaded.artwork = getString(json, "artwork");
                loaded.folder = getString(json, "folder");
                loaded.source = Source.valueOf(json.getString("source"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The timestamp and playlist are filled even if a cancel came during parsing, but
                // the state then stays CANCELLED.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A parse failure ends in FAILED instead of an exception, and any playlist held
                // before is kept.
                Log.w(TAG, fileName + " is not a playlist", e);
                state = LoaderState.FAILED;
            }
        }

        /**
         * Write the playlist to a file, with the time it is written.
         */
        public void writeFile(Context context, String fileName) throws IOException {
            // Writing has no cancel check and always runs.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file. readFile's getString reads them back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("path", item.path);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", item.type.name());
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist that was read or given at construction, or null if there is
         * neither.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both give null, never the text "null".
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8, and closes it even when reading fails.
     */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
