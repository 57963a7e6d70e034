/*
 * Starts each screen's PlaylistManager as Android would and checks, in order, the broadcasts its
 * load, expand, save and cancel jobs send. A receiver registered before each test records every
 * manager broadcast as the last part of its action plus a status, and reads the manager's stored
 * status when the broadcast carries none. To catch a job midway, a load is held on a named pipe
 * until a writer opens it, or an expansion is held by the test keeping the AssetManager's monitor;
 * cancel or status reads then run while the job waits. save writes a one-track file and rewrites
 * its JSON timestamp to give it a chosen age.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each screen's PlaylistManager, started as Android would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    private static final String APP = "com.garlabex.anaitwaromanyimbompya.";
    /**
     * Row titles each screen shows after its arrays are expanded, in order.
     */
    private static final List<String> ALBUM_ONE = Arrays.asList("Morning", "River", "Evening", "Night", "Market", "Live radio");
    private static final List<String> ALBUM_TWO = Arrays.asList("Drums", "First dance", "Second dance", "Flute", "Choir", "Live radio");
    /**
     * What a refresh broadcasts: PLAYLIST_EXPANDED with no status, then the save's SAVED.
     */
    private static final List<String> EXPANDED_AND_SAVED = Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED");

    private final Host host = new Host();
    /** The managers' broadcasts in order: the action's last part and the status it reports. */
    private final List<String> events = new ArrayList<String>();

    /**
     * Runs before each test, so the receiver hears the broadcasts of a screen's first start.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio618648", "Audio618649"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // Two screens times five names gives ten actions.
                filter.addAction(APP + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Example: an action ending in ".broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
                String name = action.substring(action.lastIndexOf('.') + 1);
                String status = intent.getStringExtra(APP + "PlaylistManager.extra.STATUS");
                // the save that follows an expansion is already running, so its status is not read then
                if ((status == null) && !name.equals("PLAYLIST_EXPANDED")) {
                    // Reads the status of whichever manager the action names.
                    status = status(action.contains("618648") ? Audio618648.class : Audio618649.class).name();
                }
                // Example: "PLAYLIST_SAVED SAVED", or just "PLAYLIST_EXPANDED".
                events.add((status == null) ? name : name + " " + status);
            }
        }, filter);
    }

    private PlaylistStatus status(Class<? extends Activity> screen) {
        return (screen == Audio618648.class) ? Audio618648_PlaylistManager.readStatus(host.app) : Audio618649_PlaylistManager.readStatus(host.app);
    }

    private static String fileName(Class<? extends Activity> screen) {
        // Example: Audio618648.class gives "Audio618648_playlist.json".
        return screen.getSimpleName() + "_playlist.json";
    }

    /**
     * The item comes from a freshly inflated menu; the tests watch its action view, which is set
     * while a refresh runs and cleared afterwards.
     */
    private static MenuItem refreshItem(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }

    /** Save a one-track playlist for the screen, written ageMillis ago. */
    private void save(Class<? extends Activity> screen, long ageMillis) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.id = screen.getName();
        builder.addTracks(new String[] {"01_morning.wav"}, new String[] {"Saved song"}, new String[] {""}, new String[] {"asset"});
        new Playlist.PlaylistLoader(builder.build()).writeFile(host.app, fileName(screen));
        File file = host.app.getFileStreamPath(fileName(screen));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Ages used below: 3600000 is one hour old, 86400000 + 60000 is one day and one minute
        // old, and -3600000 is one hour in the future.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** Make the 618648 playlist file a pipe, start a LOAD of it and wait until the manager is loading. */
    private File loadFromPipe() throws Exception {
        File pipe = host.app.getFileStreamPath(fileName(Audio618648.class));
        pipe.delete();
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command on the machine running the tests; exit code 0 shows the pipe
        // was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(Audio618648_PlaylistManager.createLoadIntent(host.app, pipe.getName()));
        deliverNext();
        // Polls at most 500 times at 10 ms, about five seconds, before failing.
        for (int i = 0; Audio618648_PlaylistManager.readStatus(host.app) != PlaylistStatus.LOADING; i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        return pipe;
    }

    /** Let the load read its pipe to the end; it must open it within five seconds. */
    private static void release(final File pipe) throws Exception {
        Thread writer = new Thread() {
            @Override
            public void run() {
                try {
                    // Opening a pipe for writing blocks until a reader has it open; closing at
                    // once gives the reader an immediate end of file.
                    new FileOutputStream(pipe).close();
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // A daemon thread does not keep the JVM alive if the open never returns.
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertFalse("the load never read its file", writer.isAlive());
        // Deleting the pipe keeps a later test from finding a FIFO where it expects a file.
        assertTrue(pipe.delete());
    }

    /** Deliver the oldest started intent that no service has had yet. */
    private void deliverNext() {
        host.deliver(shadowOf(host.app).getNextStartedService());
    }

    /** Wait until the manager's worker thread waits for the app's assets, which the test holds. */
    private void awaitAssets(Class<? extends Service> manager) throws Exception {
        // The worker counts as waiting once it is BLOCKED with AssetManager in its stack, which
        // means it is stopped on the monitor the test holds; this polls at most 500 times at 10
        // ms.
        Thread worker = Host.workerLooper(host.service(manager)).getThread();
        for (int i = 0; (worker.getState() != Thread.State.BLOCKED) || !Arrays.toString(worker.getStackTrace()).contains("AssetManager"); i++) {
            assertTrue("the worker never reached the assets", i < 500);
            Thread.sleep(10);
        }
    }

    private void cancel(Class<? extends Service> manager) {
        // The first 11 characters name the screen: "Audio618648_PlaylistManager" gives
        // "Audio618648".
        String screen = manager.getSimpleName().substring(0, 11);
        host.app.startService(new Intent(APP + screen + ".PlaylistManager.action.CANCEL", null, host.app, manager));
        // Delivered at once, so the cancel reaches the manager while its job is still held.
        deliverNext();
    }

    @Test
    public void firstStartExpandsTheArraysShowsTheTracksAndSavesThem() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio618648.class, Audio618649.class)) {
            events.clear();
            Activity shown = host.start(screen).get();

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED"), events);
            List<String> album = (screen == Audio618648.class) ? ALBUM_ONE : ALBUM_TWO;
            assertEquals(album, Host.rows(shown));
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.readFile(host.app, fileName(screen));
            Playlist playlist = saved.createPlaylist(host.app);
            assertEquals(album.get(2), playlist.getItem(2).title);
            assertEquals(album.size(), playlist.size());
            // the expanded list keeps the folder of its bundled files
            assertEquals(screen.getSimpleName() + "/playlist_1065247_612866_" + screen.getSimpleName().substring(5), playlist.folder);
        }
    }

    @Test
    public void nextStartWithinADayShowsTheSavedListWithTheScreensModes() throws Exception {
        save(Audio618648.class, 3600000L);
        host.app.getSharedPreferences(APP + "AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();

        Activity shown = host.start(Audio618648.class).get();

        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), events);
        assertEquals(Arrays.asList("Saved song"), Host.rows(shown));
        Playlist playlist = Audio618648_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void anOldAFutureOrAForeignFileIsExpandedAgain() throws Exception {
        // i = 0 is a day and a minute old and i = 1 is an hour in the future, both STALE; i = 2
        // and i = 3 hold unreadable text for each screen in turn and give ERROR_LOADING. Each case
        // then expands and saves.
        String[] reasons = {"STALE", "STALE", "ERROR_LOADING", "ERROR_LOADING"};
        for (int i = 0; i < reasons.length; i++) {
            Class<? extends Activity> type = (i < 3) ? Audio618648.class : Audio618649.class;
            if (i < 2) {
                save(type, (i == 0) ? 86400000L + 60000L : -3600000L);
            } else {
                Files.write(host.app.getFileStreamPath(fileName(type)).toPath(), "not a playlist".getBytes("UTF-8"));
            }
            events.clear();
            ActivityController<? extends Activity> screen = host.start(type);

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + reasons[i], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED"), events);
            assertEquals((i < 3) ? ALBUM_ONE : ALBUM_TWO, Host.rows(screen.get()));
            // The screen is stopped before the next case starts a new one.
            screen.pause().stop();
            host.settle();
        }
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpandedOrFailed() throws Exception {
        Activity shown = host.start(Audio618649.class).get();
        MenuItem refresh = refreshItem(shown);
        assertNull(MenuItemCompat.getActionView(refresh));
        events.clear();

        shown.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertEquals(EXPANDED_AND_SAVED, events);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(ALBUM_TWO, Host.rows(shown));

        // the manager finds no playlist to expand: ERROR_EXPANDING
        shown.onOptionsItemSelected(refresh);
        // Cleared after the menu tap but before settle, so the queued expansion has nothing to
        // expand.
        Audio618649_PlaylistManager.setLoadedPlaylist(null);
        host.settle();
        // Index 2 because the first refresh left its two events in the list.
        assertEquals("ERROR ERROR_EXPANDING", events.get(2));
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        // a load waiting for its file
        File file = loadFromPipe();
        // The cancel arrives while the load waits on the pipe. Once the pipe is released, the only
        // broadcast is CANCELLED_LOADING and there is no PLAYLIST_LOADED.
        cancel(Audio618648_PlaylistManager.class);
        release(file);
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);

        // an expansion waiting for the app's assets
        Activity shown = host.start(Audio618649.class).get();
        events.clear();
        // Holding the AssetManager's monitor keeps the expansion from going on; the cancel is
        // delivered while it is held, and the block's end lets the worker go on.
        synchronized (host.app.getAssets()) {
            shown.onOptionsItemSelected(refreshItem(shown));
            deliverNext();
            awaitAssets(Audio618649_PlaylistManager.class);
            cancel(Audio618649_PlaylistManager.class);
        }
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void saveWithoutPlaylistOrNameAndLoadWithoutNameFail() {
        for (Class<? extends Service> manager : Arrays.asList(Audio618648_PlaylistManager.class, Audio618649_PlaylistManager.class)) {
            String prefix = APP + manager.getSimpleName().substring(0, 11) + ".PlaylistManager.action.";
            // An empty built playlist is set for both managers so that only the missing file name
            // can make the first SAVE fail.
            Playlist playlist = new Playlist.PlaylistExpander(host.app).build();
            Audio618648_PlaylistManager.setCurrentPlaylist(playlist);
            Audio618649_PlaylistManager.setLoadedPlaylist(playlist);
            host.app.startService(new Intent(prefix + "SAVE", null, host.app, manager));
            host.app.startService(new Intent(prefix + "LOAD", null, host.app, manager));
            host.settle();
            Audio618648_PlaylistManager.setCurrentPlaylist(null);
            Audio618649_PlaylistManager.setLoadedPlaylist(null);
            host.app.startService(new Intent(prefix + "SAVE", null, host.app, manager).putExtra(APP + "PlaylistManager.extra.FILENAME", "list.json"));
            host.settle();

            assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), events);
            assertFalse(host.app.getFileStreamPath("list.json").exists());
            events.clear();
        }
    }

    @Test
    public void comingBackReloadsASavedListOrExpandsAnExpandedOneAgain() {
        ActivityController<Audio618648> screen = host.start(Audio618648.class);
        screen.pause().stop();
        host.settle();
        events.clear();
        screen.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), events);

        screen.pause().stop();
        host.settle();
        // the manager was left at EXPANDED (an expansion ended after the screen went away, before its save)
        host.app.getSharedPreferences(APP + "Audio618648.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        screen.restart().resume();
        host.settle();
        assertEquals(EXPANDED_AND_SAVED, events);
        assertEquals(ALBUM_ONE, Host.rows(screen.get()));
    }

    @Test
    public void otherComponentsReadTheStatusTheManagerWrote() throws Exception {
        Activity shown = host.start(Audio618648.class).get();
        assertEquals(PlaylistStatus.SAVED, Audio618648_PlaylistManager.readStatus(host.app));
        assertFalse(Audio618648_PlaylistManager.isLoading(host.app) || Audio618648_PlaylistManager.isSaving(host.app));
        synchronized (host.app.getAssets()) {
            shown.onOptionsItemSelected(refreshItem(shown));
            deliverNext();
            awaitAssets(Audio618648_PlaylistManager.class);
            assertEquals(PlaylistStatus.EXPANDING, Audio618648_PlaylistManager.readStatus(host.app));
            assertTrue(Audio618648_PlaylistManager.isExpanding(host.app));
            assertTrue(Audio618648_PlaylistManager.isLoading(host.app) && Audio618648_PlaylistManager.isSaving(host.app));
            // a screen opened meanwhile starts no load of its own
            Robolectric.buildActivity(Audio618648.class).setup();
            // deliverNext already took the refresh intent, so any PlaylistManager intent left here
            // would have come from the new screen.
            assertFalse(shadowOf(host.app).getAllStartedServices().toString().contains("PlaylistManager"));
        }
        host.settle();

        // a load waiting for its file
        File file = loadFromPipe();
        assertTrue(Audio618648_PlaylistManager.isLoading(host.app));
        assertFalse(Audio618648_PlaylistManager.isSaving(host.app) || Audio618648_PlaylistManager.isExpanding(host.app));
        release(file);
        host.settle();
    }

    @Test
    public void arraysWithoutAPlaylistFileAreBuiltDirectly() {
        // Both screens' arrays hold a playlist file, so onCreate loads and expands them ...
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio618648_track_types, R.array.Audio618648_track_files));
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio618649_track_types, R.array.Audio618649_track_files));
        // ... and arrays without one (the app has none) are built by onCreate's builder as they are.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.path = "Audio618648/playlist_1065247_612866_618648";
        Playlist playlist = builder.addTracks(new String[] {"01_morning.wav", "http://localhost:8080/Audio618648/05_market.wav", "http://localhost:8000/stream"},
                new String[] {"Morning", "Market", "Live radio"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "shoutcast"}).build();
        assertEquals(3, playlist.size());
        assertEquals(AudioItem.Type.SHOUTCAST, playlist.getItem(2).type);
        assertEquals("Market", playlist.getItem(1).title);
        assertEquals(builder.path, playlist.folder);
    }
}
