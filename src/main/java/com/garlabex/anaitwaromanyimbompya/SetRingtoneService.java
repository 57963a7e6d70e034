/*
 * Handles each start request on its own thread: reads the track from the network or the app's
 * assets, stores it through MediaStore, makes it the default sound and reports success or failure
 * by local broadcast. The service can only be started, since onBind returns null. Each worker
 * stops its own start id, so a request that finishes early does not end the service while a later
 * one is still running.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * storage folder for that kind of sound, registers the copy in MediaStore and makes it the default.
 */
public class SetRingtoneService extends Service {

    /**
     * Prefix of the extra keys and broadcast actions; senders and receivers must build the same
     * strings from it.
     */
    private static final String PREFIX = "com.garlabex.anaitwaromanyimbompya.SetRingtoneService.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The copy does network and asset I/O, which must stay off the main thread that
        // onStartCommand runs on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result;
                try {
                    // The type defaults to TYPE_RINGTONE when the extra is missing; a missing item
                    // throws NullPointerException in setSound, and the catch turns that into an
                    // ERROR broadcast.
                    setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                            intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                            intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                    result = new Intent(PREFIX + "RINGTONE_SET");
                } catch (Exception e) {
                    result = new Intent(PREFIX + "ERROR");
                    result.putExtra("com.garlabex.anaitwaromanyimbompya.extra.ERROR_MESSAGE", e.toString());
                }
                result.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(result);
                // stopSelf(startId) stops the service only if no later start has arrived.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the request is not delivered again.
        return START_NOT_STICKY;
    }

    /**
     * Copy the track to the shared folder of the sound type, register the copy in MediaStore as
     * that kind of sound and make it the default sound of that type.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        Uri uri;
        // These are the ringtone defaults; any type other than notification or alarm keeps them.
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The display name is the path's last segment: for example, sounds/bell.mp3 gives
        // bell.mp3.
        String name = Uri.parse(item.path).getLastPathSegment();
        // Remote items are fetched over HTTP. Local ones are assets under the folder, so folder x
        // and path y.mp3 open x/y.mp3, while a null or empty folder opens the path as it stands.
        try (InputStream in = item.isRemote()
                ? ((HttpURLConnection) new URL(item.path).openConnection()).getInputStream()
                : getAssets().open(TextUtils.isEmpty(folder) ? item.path : folder + "/" + item.path)) {
            // read the whole track first, so that a transfer that breaks off leaves nothing in MediaStore
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole track stays in memory until it is written out.
            for (int count; (count = in.read(buffer)) != -1; ) {
                track.write(buffer, 0, count);
            }

            // register the copy in the shared folder of that kind of sound
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Only the flag column chosen above is set, so the entry is listed under one kind of
            // sound.
            values.put(column, true);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the provider added no row; throwing here sends the ERROR broadcast.
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }

            // copy the track's bytes
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                track.writeTo(out);
            }
        }
        // uri is always set when this line is reached, because every path that leaves it unset
        // throws first; both streams are already closed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
