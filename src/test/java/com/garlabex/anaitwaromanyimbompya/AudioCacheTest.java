/*
 * Drives the audio cache through its real entry points against a local HTTP server: start intents
 * delivered by Host and direct calls on the service. It then checks files on disk, item status,
 * requests made, local broadcasts heard and the foreground notification. The server answers every
 * path with the same patterned body, and paths starting with /slow stall after 1000 bytes until a
 * latch opens. The last tests exercise AudioCacheMap alone: eviction by capacity, status
 * callbacks, path building, merging and its file format.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache: AudioCacheService with its downloader, loader, saver and updater, and the
 * screens that bind it; a local HTTP server serves the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes for extra names, cache actions and broadcasts, and the downloader's broadcasts;
     * they must match the app's strings exactly, or the intents and the filter miss.
     */
    private static final String X = "com.garlabex.anaitwaromanyimbompya.extra.";
    private static final String AC = "com.garlabex.anaitwaromanyimbompya.AudioCache.";
    private static final String FD = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.";
    private static final String UPDATED = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.broadcast.SAVED";
    /**
     * Every byte is i*31 cut to a byte, so neighbouring bytes differ and a file that is short,
     * shifted or mixed up fails assertArrayEquals.
     */
    private static final byte[] BODY = new byte[100000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private final Host host = new Host();
    /**
     * Every cache service a test takes is kept here, so tearDown can destroy it.
     */
    private final List<AudioCacheService> services = new ArrayList<AudioCacheService>();
    private final List<Intent> heard = new ArrayList<Intent>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds a /slow response after its first bytes until it is counted down or five seconds pass;
     * with a single count, it stays open once opened.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        // A pool of threads lets a stalled /slow response run beside other requests instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // Only .html paths get text/html, which the error test expects to be refused; every
            // other path gets audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is announced before any byte is sent, so a stalled body is a partial
            // download rather than a shorter file.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            int head = path.startsWith("/slow") ? 1000 : 0;
            out.write(BODY, 0, head);
            out.flush();
            try {
                // A zero timeout returns at once for ordinary paths; a /slow path waits for the
                // gate, and an interrupt fails the exchange as an IOException.
                gate.await(head > 0 ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(BODY, head, BODY.length - head);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED",
                AC + "broadcast.ALREADY_IN_CACHE", AC + "broadcast.DOWNLOADED", AC + "broadcast.DELETED",
                AC + "broadcast.ERROR", AC + "broadcast.SAVED", AC + "broadcast.LOADED", UPDATED}) {
            filter.addAction(action);
        }
        // A filter must contain every category an intent carries, so adding the default category
        // lets broadcasts sent with it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager that the Host constructor just reset, so no receiver from an
        // earlier test hears these broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // The gate is opened first, so a handler stalled on a /slow body can finish instead of
        // holding a thread while the server stops.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
        for (AudioCacheService service : services) {
            // Services are destroyed last, after the server they may be downloading from has
            // stopped.
            service.onDestroy();
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The host's cache service, with the given cache file selected. */
    private AudioCacheService cache(Host on, String file) {
        // Host keeps one instance per class, so a second call on the same host returns the same
        // service with a new file selected.
        AudioCacheService service = on.service(AudioCacheService.class);
        services.add(service);
        service.selectFile(file);
        // Settling runs the work that the file selection starts; clearing heard afterwards leaves
        // only the test's own broadcasts to assert on.
        on.settle();
        heard.clear();
        return service;
    }

    /**
     * Keeps arrival order, which the tests rely on when they read the first or second match.
     */
    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent request(String action, String uri) {
        // An explicit start intent for the cache service; the action is the suffix after action.,
        // such as DOWNLOAD or DELETE, and the URL goes in the FROM_URI extra.
        return new Intent(AC + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /** The cache service's foreground notification, while shown. */
    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns null once the notification with this id is cancelled, which lets the
        // tests check that no download notification remains.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadByIntentAndByBoundCallFetchesIntoTheCacheAndPlaysWhenAsked() throws Exception {
        AudioCacheService cache = cache(host, "downloads.dat");
        String one = url("/one.wav");
        String two = url("/two.wav");
        // Delivering the intent alone must already show the notification, before any download has
        // finished.
        host.deliver(request("DOWNLOAD", one));
        assertNotNull(downloadNotification());
        // The PendingIntent handed to downloadCache is expected to be sent exactly once; it is
        // counted among the recorded broadcasts below.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.downloadCache(two, false, true, play));
        // Both downloads run on the app's threads, so waitFor keeps settling and polling until
        // both flags are set or five seconds pass.
        host.waitFor(() -> cache.isDownloaded(one) && cache.isDownloaded(two));

        for (String uri : Arrays.asList(one, two)) {
            File file = new File(cache.getItemPath(uri));
            assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        }
        assertEquals(new HashSet<String>(Arrays.asList("/one.wav audio/*", "/two.wav audio/*")), new HashSet<String>(requests));
        for (String step : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
            // Each downloader step carries the name of the selected cache file.
            assertEquals("downloads.dat", heard(FD + step).get(0).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        }
        List<Intent> done = heard(AC + "broadcast.DOWNLOADED");
        assertEquals(2, done.size());
        // The second DOWNLOADED broadcast is expected for two, with its path in the TO_PATH extra.
        assertEquals(cache.getItemPath(two), done.get(1).getStringExtra(X + "TO_PATH"));
        int played = 0;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            played += sent.getAction().equals("test.PLAY") ? 1 : 0;
        }
        assertEquals(1, played);
        assertNull(downloadNotification());
    }

    @Test
    public void secondDownloadOfTheSameUrlAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = cache(host, "again.dat");
        String one = url("/one.wav");
        cache.download(one);
        host.waitFor(() -> cache.isDownloaded(one));

        // The same URL again: no second request reaches the server, the service answers
        // ALREADY_IN_CACHE with the stored path, and the item's status is expected back at READY.
        host.deliver(request("DOWNLOAD", one));
        host.settle();

        assertEquals(cache.getItemPath(one), heard(AC + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getItem(one).status);
        assertEquals(1, requests.size());
        assertNull(downloadNotification());
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception {
        AudioCacheService cache = cache(host, "html.dat");
        String page = url("/page.html");
        cache.download(page);
        // The server announces text/html for .html paths; the error message must name that content
        // type, and no file may be left at the item's path.
        host.waitFor(() -> cache.getItem(page).status == CacheItem.Status.ERROR);

        assertTrue(heard(AC + "broadcast.ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        AudioCacheService cache = cache(host, "cancel.dat");
        String slow = url("/slow.wav");
        cache.download(slow);
        // The start intents are handed over one by one and only the main looper is idled, so the
        // test never settles while the response is stalled on the gate.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Polls every 10 ms until the item reports DOWNLOADING, and fails after five seconds.
        for (long end = System.currentTimeMillis() + 5000; cache.getItem(slow).status != CacheItem.Status.DOWNLOADING; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
        }

        // The cancel is delivered while the body is still held, and only then is the gate opened.
        // The rest of the body therefore arrives after the cancel, and the download must end as
        // CANCELLED, with one CANCELLED broadcast and no file.
        cache.cancelDownload(slow);
        host.deliver(shadowOf(host.app).getNextStartedService());
        gate.countDown();
        host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);

        assertEquals(1, heard(FD + "CANCELLED").size());
        assertFalse(cache.isDownloaded(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertNull(downloadNotification());
    }

    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected wifi is reported as the active network, so the cache sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void downloadIsRefusedWithoutNetwork() {
        AudioCacheService cache = cache(host, "offline.dat");
        offline();

        // download returns false at once; no request is made, no item is added and no notification
        // is shown.
        assertFalse(cache.download(url("/one.wav")));
        host.settle();

        assertTrue(requests.isEmpty());
        assertFalse(cache.containsItem(url("/one.wav")));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteByIntentAndByBoundCallRemovesTheFiles() throws Exception {
        AudioCacheService cache = cache(host, "delete.dat");
        String one = url("/one.wav");
        String two = url("/two.wav");
        cache.download(one);
        cache.download(two);
        host.waitFor(() -> cache.isDownloaded(one) && cache.isDownloaded(two));
        List<String> paths = Arrays.asList(cache.getItemPath(one), cache.getItemPath(two));
        // Going offline after the downloads shows that deleting needs no network.
        offline();

        host.deliver(request("DELETE", one));
        assertTrue(cache.deleteCache(two));
        // The delivered intent's deletion is expected first, so the first DELETED broadcast
        // belongs to one and the second to two; after deletion each item is kept with status
        // READY.
        host.waitFor(() -> heard(AC + "broadcast.DELETED").size() == 2);

        for (int i = 0; i < 2; i++) {
            String uri = i == 0 ? one : two;
            assertFalse(new File(paths.get(i)).exists());
            assertEquals(paths.get(i), heard(AC + "broadcast.DELETED").get(i).getStringExtra(X + "TO_PATH"));
            assertFalse(cache.isDownloaded(uri));
            assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        }
    }

    @Test
    public void savedCacheIsSeenByANewServiceSelectingItsFile() throws Exception {
        AudioCacheService first = cache(host, "saved.dat");
        String one = url("/one.wav");
        String two = url("/two.wav");
        first.setItemFlag(one, true);
        first.setItemStatus(one, CacheItem.Status.DOWNLOADED);
        first.setItemProgressStatus(two, 42, CacheItem.Status.PAUSED);
        // The SAVE_CACHE intent writes the in-memory cache to saved.dat, and the test waits for it
        // through the SAVED broadcast.
        host.deliver(new Intent(AC + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.waitFor(() -> !heard(AC + "broadcast.SAVED").isEmpty());
        // the app starts again: a new service, nothing in memory
        first.onDestroy();
        // Clearing the registered map for saved.dat forces the next service to read the file
        // instead of reusing memory.
        AudioCacheService.registerCache("saved.dat", null);

        // what the new service holds before it selects its file is kept
        Host next = new Host();
        String three = url("/three.wav");
        // The new Host resets local broadcasts, so the listener hears nothing from here on.
        // cache(next, ...) below returns this same instance, since Host keeps one service per
        // class.
        next.service(AudioCacheService.class).setItemStatus(three, CacheItem.Status.READY);
        AudioCacheService second = cache(next, "saved.dat");
        next.waitFor(() -> second.containsItem(one));
        assertEquals(CacheItem.Status.READY, second.getItem(three).status);

        assertTrue(second.isDownloaded(one));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(one).status);
        assertFalse(second.isDownloaded(two));
        assertEquals(CacheItem.Status.PAUSED, second.getItem(two).status);
        assertEquals(42, second.getItem(two).progress);
    }

    @Test
    public void mergeCacheTakesInAnotherFileDeletesItAndSkipsFilesNotFound() throws Exception {
        AudioCacheService cache = cache(host, "main.dat");
        String one = url("/one.wav");
        String two = url("/two.wav");
        cache.setItemStatus(one, CacheItem.Status.READY);
        // A map of capacity 8 with no eviction callback, written as the file the service will
        // merge.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus(one, CacheItem.Status.ERROR);
        other.setDownloaded(two, true);
        other.setPath(two, "/cache/two.wav");
        other.write(host.app, "other.dat");

        cache.mergeCache("other.dat");
        // The merge is done once the service has deleted other.dat.
        host.waitFor(() -> !host.app.getFileStreamPath("other.dat").exists());

        assertEquals("other.dat", heard(AC + "broadcast.LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(cache.isDownloaded(two));
        assertEquals("/cache/two.wav", cache.getItemPath(two));
        // Unlike AudioCacheMap.merge, where the other map wins, the service keeps its own READY
        // for one over the file's ERROR. Two, unknown before, is taken in with its flag and path,
        // and it is also in the registered map for main.dat.
        assertEquals(CacheItem.Status.READY, cache.getItem(one).status);
        assertTrue(AudioCacheService.lookupCache("main.dat").containsItem(two));
        // neither the merged file nor a file that was not found is asked for again
        cache.mergeCache("other.dat");
        cache.mergeCache("missing.dat");
        // Asking again for other.dat, already merged, starts nothing, so the next started intent
        // is the one for missing.dat.
        assertEquals("missing.dat", shadowOf(host.app).peekNextStartedService().getStringExtra(X + "FILENAME"));
        // Settling lets the service try missing.dat and fail; after that, asking again starts no
        // service at all.
        host.settle();
        cache.mergeCache("missing.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        AudioCacheService cache = cache(host, "first.dat");
        String one = url("/one.wav");
        cache.download(one);
        // Switching file while the download runs moves the live cache to second.dat. The updater
        // therefore marks the finished item in first.dat on disk, and the item is absent from the
        // live cache.
        cache.selectFile("second.dat");
        host.waitFor(() -> !heard(UPDATED).isEmpty() && !heard(AC + "broadcast.DOWNLOADED").isEmpty());

        AudioCacheMap first = AudioCacheMap.read(host.app, "first.dat");
        assertTrue(first.isDownloaded(one));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(one));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.getPath(one)).toPath()));
        assertFalse(cache.containsItem(one));
        assertNull(downloadNotification());
    }

    @Test
    public void eachScreenBindsTheCacheMergesItsFileAndClearsTheFlagOfAFileThatIsGone() throws Exception {
        List<Class<? extends Activity>> screens = Arrays.asList(Audio618648.class, Audio618649.class);
        // These URLs are only keys in the saved map; nothing is fetched from them.
        String[] tracks = {"http://localhost:8080/Audio618648/05_market.wav", "http://localhost:8080/Audio618649/05_choir.wav"};
        AudioCacheMap saved = new AudioCacheMap(8, null);
        for (String track : tracks) {
            saved.setDownloaded(track, true);
            // Both tracks are flagged downloaded but point at gone.wav, which is never created, so
            // the screens are expected to clear the flags.
            saved.setPath(track, new File(host.app.getCacheDir(), "gone.wav").getPath());
        }
        // Registering the map under audio_cache.dat puts it in memory, so the service starts from
        // it without reading a file.
        AudioCacheService.registerCache("audio_cache.dat", saved);
        AudioCacheService cache = host.service(AudioCacheService.class);
        services.add(cache);
        host.service(AudioService.class);

        for (int i = 0; i < 2; i++) {
            Class<? extends Activity> screen = screens.get(i);
            String track = tracks[i];
            // Each screen's own file holds a single marker entry; the file's deletion shows that
            // the screen had the cache merge it.
            String own = screen.getSimpleName() + "_cache.dat";
            AudioCacheMap ownMap = new AudioCacheMap(8, null);
            ownMap.setStatus("own:" + own, CacheItem.Status.READY);
            ownMap.write(host.app, own);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            host.waitFor(() -> !host.app.getFileStreamPath(own).exists() && list.getAdapter() != null);
            assertEquals(CacheItem.Status.READY, cache.getItem("own:" + own).status);
            assertTrue(AudioCacheService.lookupCache("audio_cache.dat").containsItem("own:" + own));
            // Two connections, because the screen binds both the cache service and AudioService;
            // pause and then stop unbind both.
            assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
            controller.pause().stop();
            assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
            // back to the screen: bound again, its sync sees the playlist
            final int[] refreshed = new int[1];
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    refreshed[0] += cache.isDownloaded(track) ? 0 : 1;
                }
            });
            // Restarting binds again, and the sync that follows must clear the flag of the missing
            // file and refresh the list.
            controller.restart().resume();
            host.waitFor(() -> !cache.isDownloaded(track) && refreshed[0] > 0);
            controller.pause().stop();
            assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        }
    }

    @Test
    public void mapEvictsTheOldestEntryWithItsFileBeyondCapacity() throws IOException {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2; the callback records the key, path and boolean it is given.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + path + " " + done));
        File a = new File(host.app.getCacheDir(), "a.wav");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setStatus("b", CacheItem.Status.READY);
        map.setDownloaded("c", true);
        // With capacity 2, adding c makes three entries and evicts a, the oldest, deleting its
        // file; adding d evicts b. Only a, the entry with a path, reaches the callback.
        map.setStatus("d", CacheItem.Status.QUEUED);

        assertFalse(a.exists());
        assertEquals(Arrays.asList("a " + a.getPath() + " true"), deleted);
        assertFalse(map.containsItem("a") || map.containsItem("b"));
        assertTrue(map.containsItem("c") && map.containsItem("d"));
    }

    @Test
    public void mapStatusPathAndMergeRules() {
        List<String> changes = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The status callback hears every status change, including one set through setProgress.
        map.statusCallback = (key, status) -> changes.add(key + " " + status);
        // an unknown key reads as empty and is not added
        assertEquals(CacheItem.Status.NONE, map.getStatus("x"));
        assertEquals("", map.getPath("x"));
        assertFalse(map.isDownloaded("x") || map.containsItem("x"));
        // a status adds the entry and is told
        map.setStatus("x", CacheItem.Status.QUEUED);
        map.setProgress("x", 5, CacheItem.Status.PAUSED);
        assertEquals(Arrays.asList("x QUEUED", "x PAUSED"), changes);
        assertEquals(5, map.getItem("x").progress);
        // paths: in the cache directory, one per URL, a safe name
        String path = map.buildPath("http://localhost/a/song one.mp3");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith("_song_one.mp3"));
        assertNotEquals(path, map.buildPath("http://localhost/b/song one.mp3"));
        map.setPath("x", path);
        assertEquals(path, map.getPath("x"));
        assertEquals(new File(path).getName(), map.getName("x"));
        // merge: the other map's entries are added and win
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("x", CacheItem.Status.ERROR);
        other.setDownloaded("y", true);
        map.setStatus("z", CacheItem.Status.READY);
        // Here the other map wins: x takes ERROR and y is added, while z, which exists only in
        // this map, is kept.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getStatus("x"));
        assertTrue(map.isDownloaded("y"));
        assertEquals(CacheItem.Status.READY, map.getStatus("z"));
    }

    @Test
    public void cacheFileRoundTripKeepsEveryFieldAndRejectsOtherFiles() throws IOException {
        // Capacity 3 lets the eviction check below tell whether the capacity was written and read
        // back.
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setDownloaded("k1", true);
        map.setPath("k1", "/cache/k1.wav");
        map.setStatus("k1", CacheItem.Status.DOWNLOADED);
        map.setProgress("k2", 7, CacheItem.Status.PAUSED);
        map.write(host.app, "round.dat");

        AudioCacheMap back = AudioCacheMap.read(host.app, "round.dat");
        assertTrue(back.isDownloaded("k1"));
        assertEquals("/cache/k1.wav", back.getPath("k1"));
        assertEquals("k1.wav", back.getName("k1"));
        assertEquals(CacheItem.Status.DOWNLOADED, back.getStatus("k1"));
        assertFalse(back.isDownloaded("k2"));
        assertEquals(7, back.getItem("k2").progress);
        assertEquals(CacheItem.Status.PAUSED, back.getStatus("k2"));
        // capacity and order are kept: the oldest entry goes first
        back.setStatus("k3", CacheItem.Status.READY);
        back.setStatus("k4", CacheItem.Status.READY);
        // back holds k1 and k2; k3 makes three entries, and k4 makes four and evicts k1, the
        // oldest. With a larger capacity, k1 would remain.
        assertFalse(back.containsItem("k1"));
        assertTrue(back.containsItem("k2"));

        try {
            AudioCacheMap.read(host.app, "none.dat");
            fail();
        } catch (FileNotFoundException expected) {
            // no such file
        }
        // A readable file in the wrong shape must fail with a plain IOException, unlike the
        // FileNotFoundException for a missing file.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "[1, 2]".getBytes("UTF-8"));
        try {
            AudioCacheMap.read(host.app, "bad.dat");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }
}
