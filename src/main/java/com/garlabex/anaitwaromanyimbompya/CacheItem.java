/*
 * Describes one cached track's file: whether it is complete, its name and path, a status and a
 * progress value. All fields are package-visible and start empty.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * One entry of the audio cache: the state of a track's downloaded file.
 */
public class CacheItem {

    /** The states of a cached track. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the file is downloaded. */
    boolean complete;
    /** The file's name inside the cache directory. */
    String filename = "";
    /** The file's full path. */
    String path = "";
    Status status = Status.NONE;
    /** Playback or download progress. */
    int progress;

    /**
     * A placeholder entry, for when there is no cache.
     */
    static CacheItem empty() {
        // Every field keeps its default: not complete, empty names, NONE and progress 0.
        return new CacheItem();
    }
}
