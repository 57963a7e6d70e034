/*
 * Foreground IntentService that records a finished download: for a SET_DOWNLOADED request it
 * updates the named cache map's entry and saves the whole map back to its file. A map registered
 * with AudioCacheService is changed in place; otherwise one is read from the file for this request
 * only and is not registered.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in the audio cache file it belongs to, as a foreground service, and
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.garlabex.anaitwaromanyimbompya.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 0x5A7F);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions get no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.lookupCache(filename);
            if (map == null) {
                // A missing or unreadable file leads to ERROR through the catch below.
                map = AudioCacheMap.read(this, filename);
            }
            // setPath also sets the entry's file name, and setStatus comes after both, so a status
            // callback on a registered map sees them. A key new to the map can evict its
            // first-inserted entry.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The reply carries every extra of the request, including the key and path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
