/*
 * Foreground IntentService that saves a cache map already registered with AudioCacheService: it
 * looks the map up by file name, writes it to the private file of that name and answers with a
 * local broadcast. The static startForeground helper is shared with AudioCacheUpdater, each
 * passing its own notification id.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under a file name to that app-private file, as a foreground
 * service, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String CHANNEL = "audio_cache";
    private static final String FILENAME = "com.garlabex.anaitwaromanyimbompya.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent for the worker thread; the id
        // differs from the one AudioCacheUpdater uses, so each service has its own notification.
        startForeground(this, 0x5A7E);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        // ERROR stays the result unless a registered map was found and written, so a name with no
        // registered map is reported the same as a failed write.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered with ERROR
        }
        // Only the file name is put on the reply, not the other extras of the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garlabex.anaitwaromanyimbompya.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, filename));
    }

    /**
     * Makes the service a foreground one, with a notification on the "audio_cache" channel.
     */
    static void startForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created on the first start and reused
        // on later ones, and on older versions NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel name string is also the notification's title.
        service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }
}
