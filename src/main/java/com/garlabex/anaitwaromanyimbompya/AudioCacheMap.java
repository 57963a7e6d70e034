/*
 * Thread-safe map from cache key to CacheItem that keeps insertion order and evicts by it: once a
 * new key makes the size pass capacity, the first-inserted entry is dropped and its file deleted.
 * Public methods lock on the map; entry is where setters add keys, so getters never add and
 * setters always do. write and read turn the map into one JSON object in a private file and back,
 * keeping entry order so the eviction order survives a save and reload.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: entries by key (the track's URL), at most capacity of them; past that the
 * oldest entry goes, with its file. Saved as JSON in the app's private files.
 */
public class AudioCacheMap {

    /** Told when an entry's file is removed; deleted is false when deleting filePath failed. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /** An empty map, for when there is none. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from removeEldestEntry, inside whatever lock the evicting call holds.
     */
    FileDeleteListener deleteListener;
    /**
     * Called by setStatus after it has released the lock; when null, no one is told.
     */
    StatusCallback statusCallback;

    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating a key never moves it, so the
     * first-added key is always the next to go.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each new key is added. With capacity 2 and keys A, B, adding C makes the
            // size 3, so A is removed; adding A again later puts it at the end.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(eldest.getValue().path);
            // An empty path means no file was recorded, so only the entry is dropped; the listener
            // is told only when a file existed.
            if (eldest.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
            // The eldest entry is removed even when deleting its file failed.
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** The entry of the key, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Missing keys get CacheItem.empty() rather than null and are not added, so getStatus,
        // isDownloaded, getPath and getName never add entries.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Sets the status, adding the entry if needed, and tells the status callback. */
    public void setStatus(String key, CacheItem.Status status) {
        // The lock covers only the change; the callback runs after it, so the map's monitor is not
        // held while the callback works.
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChange(key, status);
        }
    }

    /** Whether the entry's file is downloaded. */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).complete;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Adds the key if it is missing, which can evict the first-inserted entry.
        entry(key).complete = downloaded;
    }

    /** The full path of the entry's file. */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        // filename is taken from the path's last part, so the two stay in step; for
        // "/cache/audio/x.mp3" it is "x.mp3".
        item.filename = new File(path).getName();
    }

    /** The path a download of the key is saved to, in the cache directory. */
    public String buildPath(String key) {
        // Uri decodes the last segment; it is null when the URL has no path.
        String name = Uri.parse(key).getLastPathSegment();
        // The name is the key's hashCode in hex, then an underscore and the last segment with
        // every character other than a letter, digit, underscore, dot or hyphen turned into an
        // underscore. A key ending in "/my song.mp3" gives the hex digits followed by
        // "_my_song.mp3"; a key with no path gives the hex digits alone.
        name = Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    /** The entry's file name inside the cache directory. */
    public synchronized String getName(String key) {
        return getItem(key).filename;
    }

    /** The cache directory. */
    public String getDirectory() {
        // Needs AppContext to have been set, as the cache directory comes from it; the folder
        // itself is not created here.
        return new File(AppContext.get().getCacheDir(), "audio").getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Progress is set under the lock first; setStatus then takes the lock again and tells the
     * callback, so the callback already sees the new progress.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Puts the other map's entries in this one; they win over this one's. */
    public synchronized void merge(AudioCacheMap other) {
        // putAll stores the same CacheItem objects, so both maps share them afterwards. Keys new
        // to this map go in in the other map's order and can evict this map's first-inserted
        // entries; keys already here keep their place. Only this map is locked.
        items.putAll(other.items);
    }

    /** Writes this map to the app-private file. */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Entries are written in insertion order, which read restores.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("complete", item.complete)
                        .put("filename", item.filename).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
            String text = new JSONObject().put("capacity", capacity).put("items", array).toString();
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // JSON failures surface as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the app-private file, without listeners.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A missing file raises FileNotFoundException here; it is not caught below and reaches the
        // caller as is.
        String text = Playlist.readAll(context.openFileInput(filename));
        try {
            JSONObject json = new JSONObject(text);
            // The saved capacity applies while entries are added, so a file with more entries than
            // its capacity loses its first ones, and their files, as it is read.
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.entry(object.getString("key"));
                item.complete = object.getBoolean("complete");
                item.filename = object.getString("filename");
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for a status name the enum lacks, and
                // that is reported like bad JSON.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache", e);
        }
    }

    /** The entry of the key, added if missing. */
    private CacheItem entry(String key) {
        // Callers hold the map's lock: every caller shown is synchronized or inside a synchronized
        // block, except read, which uses a map no other thread has yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
