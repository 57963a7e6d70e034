/*
 * IntentService that handles one request at a time on its worker thread: it reads the named file,
 * hands the map to AudioCacheService and broadcasts the outcome locally. The stopped flag, set
 * from onDestroy, is the only state shared between threads.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private audio cache file off the main thread, registers its map under the file name
 * and broadcasts LOADED, or FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped
 * meanwhile; each with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map read after the service was stopped is never
            // registered; the read itself is not interrupted.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so a receiver can match the reply to its
        // own request by file name or any other extra it sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garlabex.anaitwaromanyimbompya.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
