package com.garlabex.anaitwaromanyimbompya;

/**
 * Told of every status change of an entry in an audio cache map.
 */
public interface StatusCallback {

    /**
     * The entry of the given key (its URL) now has the given status.
     */
    void onStatusChange(String file, CacheItem.Status status);
}
