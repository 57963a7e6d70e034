/*
 * Tests the Track info action of both album screens: choosing it on a row starts a TrackInfoTask
 * behind a progress dialog, and the task's result opens an AlertDialog whose rows are hidden when
 * a field is missing. Bundled and remote tracks get their tags from Robolectric's metadata
 * retriever shadow, keyed by asset offset or by URL. The live stream's lookup reaches a local HTTP
 * server that answers /7.html and can hold that answer on a latch. The hold lets tests cancel the
 * lookup or recreate the activity while it is still running, then check the task field, the
 * dialogs, the fields and the scroll position.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * A statistics page whose fields, as the assertions below read them, give 3 listeners, status
     * online, peak 5, maximum 100, 4 unique and 128 kbps, followed by a song title that keeps its
     * own comma.
     */
    private static final String STATS = "<html><body>3,1,5,100,4,128,Band - Song, live</body></html>";
    private static final Class<?>[] SCREENS = {Audio618648.class, Audio618649.class};

    private final Host host = new Host();
    /**
     * Number of requests the server has received for /7.html; tests reset it per screen.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * The server's handler waits on this latch; it is volatile because tests replace it on the
     * test thread while handler threads read it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Opening the gate first frees any handler still waiting, so no handler thread is left
        // blocked up to its five-second limit.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTCAST server on a free localhost port answering /7.html with the page once the gate opens. */
    private String serve(final String page, boolean hold) throws Exception {
        // Without hold, the gate opens at once and every request is answered immediately; with
        // hold, the handler waits until the test counts the gate down or five seconds pass.
        if (!hold) {
            gate.countDown();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                // The timeout result is ignored, so after five seconds the page is sent anyway.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL names /stream on the same server, while the requests the tests count
        // arrive at /7.html.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(Class<?> screen) {
        return host.start((Class<Activity>) screen);
    }

    /**
     * Returns the adapter's own item, so tests can change its path or description before asking
     * for track info.
     */
    private static AudioItem item(Activity screen, int position) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-press a row and pick "Track info" from its context menu. */
    private static void trackInfo(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            // The Track info entry is the one in group 6, and its item id carries the row position
            // it was built for.
            if (entry.getGroupId() == 6) {
                assertEquals(position, entry.getItemId());
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no Track info");
    }

    private static TrackInfoTask task(Activity screen) {
        // The two screens keep the running lookup in differently named fields; tests expect the
        // field to be null once the lookup ends, fails or is cancelled.
        return (screen instanceof Audio618648) ? ((Audio618648) screen).trackInfoTask : ((Audio618649) screen).infoTask;
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // Looks only at the latest dialog, and answers whether that one is of the given type and
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    /** Wait for the track info dialog. */
    private Dialog infoDialog() throws Exception {
        host.waitFor(() -> showing(AlertDialog.class));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a row, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both count as hidden.
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTagsAfterTheProgressDialog() throws Exception {
        // the host's decoder knows a bundled file by its descriptor's offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns an asset descriptor into a data source named by its offset, so
        // metadata added for that source is found when the screen opens the same asset.
        for (Class<?> type : SCREENS) {
            Activity screen = open(type).get();
            String folder = (type == Audio618648.class) ? "Audio618648/playlist_1065247_612866_618648" : "Audio618649/playlist_1065247_612866_618649";
            AssetFileDescriptor file = screen.getAssets().openFd(folder + "/" + item(screen, 0).path);
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Birds");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");

            trackInfo(screen, 0);
            // The progress dialog is up right after the menu choice, before the lookup's result
            // arrives.
            assertTrue(showing(ProgressDialog.class));
            Dialog dialog = infoDialog();

            assertEquals("Sunrise", row(dialog, R.id.title_text));
            assertEquals("The Birds", row(dialog, R.id.artist_text));
            assertEquals("Dawn", row(dialog, R.id.album_text));
            // No year or statistics were given, so those rows are hidden.
            assertNull(row(dialog, R.id.year_text));
            assertNull(row(dialog, R.id.shoutcast_text));
            assertEquals(item(screen, 0).description, row(dialog, R.id.description_text));
        }
    }

    @Test
    public void remoteTrackShowsItsTagsByUrlUnderTheItemsTitle() throws Exception {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type).get();
            AudioItem remote = item(screen, 4);
            // Remote tags are keyed by the item's URL; no title tag is added, so the dialog shows
            // the item's own title instead.
            ShadowMediaMetadataRetriever.addMetadata(remote.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Street band");
            ShadowMediaMetadataRetriever.addMetadata(remote.path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

            trackInfo(screen, 4);
            Dialog dialog = infoDialog();

            assertEquals(remote.title, row(dialog, R.id.title_text));
            assertEquals("Street band", row(dialog, R.id.artist_text));
            assertNull(row(dialog, R.id.album_text));
            assertEquals("2019", row(dialog, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        String stream = serve(STATS, false);
        for (Class<?> type : SCREENS) {
            Activity screen = open(type).get();
            // Item 5, the Live radio entry, is pointed at the local server's stream URL.
            item(screen, 5).path = stream;

            trackInfo(screen, 5);
            Dialog dialog = infoDialog();

            String newLine = System.getProperty("line.separator");
            // The title row joins the item's title and the song title with an empty line between
            // them.
            assertEquals("Live radio" + newLine + newLine + "Band - Song, live", row(dialog, R.id.title_text));
            assertEquals("Stream is online" + newLine + "Listeners: 3 (4 unique)" + newLine + "Peak listeners: 5" + newLine
                    + "Maximum listeners: 100" + newLine + "Bitrate: 128 kbps", row(dialog, R.id.shoutcast_text));
            assertNull(row(dialog, R.id.artist_text));
        }
    }

    @Test
    public void anAnswerThatIsNoStatisticsPageIsNotAskedForAgain() throws Exception {
        String stream = serve("<html><body>Not found</body></html>", false);
        for (Class<?> type : SCREENS) {
            asked.set(0);
            Activity screen = open(type).get();
            item(screen, 5).path = stream;

            // Two lookups on the same screen, yet the server must see only one request, so a page
            // that did not parse is remembered.
            for (int request = 0; request < 2; request++) {
                trackInfo(screen, 5);
                Dialog dialog = infoDialog();
                assertEquals("Live radio", row(dialog, R.id.title_text));
                assertNull(row(dialog, R.id.shoutcast_text));
                assertEquals("The local SHOUTCAST stream", row(dialog, R.id.description_text));
                // Cancelling the dialog and settling lets the second lookup start with no dialog
                // showing.
                dialog.cancel();
                host.settle();
            }
            assertEquals(1, asked.get());
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedSaysSo() throws Exception {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type).get();
            // A file name absent from the assets makes opening the asset fail.
            item(screen, 1).path = "missing.wav";
            ShadowToast.reset();

            trackInfo(screen, 1);
            host.settle();

            // No dialog stays up, a toast reports the failure, and the screen's task field is
            // cleared.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(task(screen));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The server holds its answer, so the lookup is still running when the progress dialog is
        // cancelled.
        String stream = serve(STATS, true);
        for (Class<?> type : SCREENS) {
            // A new latch per screen, because the previous iteration already opened the last one.
            gate = new CountDownLatch(1);
            Activity screen = open(type).get();
            item(screen, 5).path = stream;
            trackInfo(screen, 5);
            TrackInfoTask lookup = task(screen);
            Dialog progress = ShadowDialog.getLatestDialog();

            progress.cancel();
            host.settle();
            // The gate opens only after the cancel, so the task finishes with the page in hand yet
            // must not show it.
            gate.countDown();
            host.waitFor(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);

            assertTrue(lookup.isCancelled());
            assertNull(task(screen));
            assertFalse(progress.isShowing());
            // The latest dialog is still the cancelled progress dialog, so no info dialog opened
            // afterwards.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void theDialogSurvivesAConfigurationChange() throws Exception {
        String stream = serve(STATS, true);
        StringBuilder text = new StringBuilder();
        // A 200-line description makes the dialog's scroll view tall enough that scrolling to 300
        // really moves it.
        for (int i = 0; i < 200; i++) {
            text.append("Line ").append(i).append('\n');
        }
        for (Class<?> type : SCREENS) {
            gate = new CountDownLatch(1);
            asked.set(0);
            ActivityController<Activity> controller = open(type);
            AudioItem live = item(controller.get(), 5);
            live.path = stream;
            live.description = text.toString();
            trackInfo(controller.get(), 5);
            // Waiting for the request makes sure the recreate happens while the lookup is in
            // progress.
            host.waitFor(() -> asked.get() > 0);

            // a lookup in progress goes on in the new instance
            controller.recreate();
            host.settle();
            // The recreated screen shows the progress dialog again while the held answer is
            // pending.
            assertTrue(showing(ProgressDialog.class));
            gate.countDown();
            Dialog dialog = infoDialog();
            assertTrue(row(dialog, R.id.title_text).endsWith("Band - Song, live"));

            // the fields and scroll position too
            View scroll = dialog.findViewById(R.id.scrollview);
            // The scroll offset and the text fields must carry over the next recreate unchanged.
            scroll.scrollTo(0, 300);
            controller.recreate();
            host.settle();
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(row(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
            assertEquals(text.toString(), row(dialog, R.id.description_text));
            assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
            dialog.cancel();
            host.settle();

            // a bundled track's lookup, restored while the screen's playlist is still loading
            trackInfo(controller.get(), 0);
            controller.recreate();
            host.settle();
            dialog = infoDialog();
            // Compared with item 0 as the recreated screen holds it.
            assertEquals(item(controller.get(), 0).title, row(dialog, R.id.title_text));
            dialog.cancel();
            host.settle();
        }
    }

    @Test
    public void pagesThatAreNoStatisticsParseToNothing() {
        // Text not wrapped in an html body is rejected even when it holds seven fields.
        assertNull(ShoutcastMetadata.parse("RIFF\0\0WAVEfmt 3,1,5,100,4,128,title"));
        // Six fields with no song title are rejected.
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,5,100,4,128</body></html>"));
        // A field that is not a number makes the page fail to parse.
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,5,100,four,128,title</body></html>"));
        // Upper-case tags are accepted, and everything after the sixth comma, commas included,
        // becomes the song title.
        ShoutcastMetadata info = ShoutcastMetadata.parse("<HTML><BODY>0,0,5,100,4,64,A, B</BODY></HTML>");
        assertEquals(0, info.status);
        assertEquals("A, B", info.getSongTitle());
    }
}
