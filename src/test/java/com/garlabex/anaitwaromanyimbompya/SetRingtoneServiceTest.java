/*
 * Drives SetRingtoneService end to end and checks what it leaves behind: the system default sound
 * for a type, the media-store row describing the copied file, and that file on external storage.
 * Each test starts the service through setAsSound, which listens on the local broadcast bus for
 * the service's success or error answer and waits until one arrives. The success test compares
 * every copy byte for byte with the bundled asset. The failure tests check that an unreadable
 * asset, or a download cut off midway, leaves no default, no media row and no file.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.garlabex.anaitwaromanyimbompya.SetRingtoneService.";
    /**
     * Asset folder of the launcher's playlist; the bundled track compared below is read from
     * inside it.
     */
    private static final String FOLDER = "Audio618648/playlist_1065247_612866_618648";

    private final Host host = new Host();
    /**
     * Broadcasts the receivers collect, in arrival order; setAsSound returns the first one, so
     * callers clear the list between runs.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    /** Start the service as the screens' setAsSound does and wait for its answer. */
    private Intent setAsSound(String file, int type) throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent only matches a filter that lists every category the intent carries, so adding
        // the default category lets answers carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Morning", "", AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.deliver(intent);
        // Waits until a receiver has recorded an answer, whether success or error.
        host.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void setsABundledTrackAsTheDefaultSoundOfEachType() throws Exception {
        // The three arrays line up by index: each sound type, the public folder its copy must land
        // in, and the media-store flag that must be set on its row.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The asset's own bytes, read once, are what every copy is compared against.
        byte[] track = host.app.getAssets().open(FOLDER + "/01_morning.wav").readAllBytes();
        for (int i = 0; i < types.length; i++) {
            // Cleared each round so that setAsSound's first result belongs to this type's run.
            results.clear();
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound("01_morning.wav", types[i]).getAction());

            // The new default URI must lead to a media-store row whose file path lies in the
            // type's folder and whose flag for that type is 1.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            Cursor copy = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null);
            assertTrue(copy.moveToFirst());
            assertTrue(copy.getString(0).contains("/" + folders[i] + "/01_morning"));
            assertEquals(1, copy.getInt(1));
            // Byte-for-byte equality shows the whole asset was copied, not a shortened file.
            assertArrayEquals(track, Files.readAllBytes(new File(copy.getString(0)).toPath()));
            copy.close();
        }
    }

    @Test
    public void aTrackThatCannotBeReadEndsInAnErrorAndChangesNoDefault() throws Exception {
        Intent result = setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.ERROR_MESSAGE"));
        // No default alarm was set before, so null shows the failed run left it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTransferBrokenOffLeavesNoRowAndNoFileBehind() throws Exception {
        // Port 0 picks any free port; a backlog of 1 is enough for the one connection this test
        // expects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    // The chunk header announces 0x2000, that is 8192, bytes, but only 1100 follow
                    // before the socket closes, so the download ends early.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "2000\r\n" + "x".repeat(1100)).getBytes("UTF-8"));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            Intent result = setAsSound("http://localhost:" + server.getLocalPort() + "/broken_song.wav", RingtoneManager.TYPE_NOTIFICATION);

            assertEquals(PREFIX + "ERROR", result.getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            // No row may remain in the external audio table, and the notifications folder must be
            // missing or empty, so nothing from the partial copy stays.
            Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            assertEquals(0, rows.getCount());
            rows.close();
            String[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS).list();
            assertTrue((files == null) || (files.length == 0));
        }
    }
}
