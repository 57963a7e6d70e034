/*
 * Checks that Playlist.PlaylistLoader writes a playlist to an app-private JSON file and reads it
 * back with every field and a fresh timestamp. It also checks that content which is not a playlist
 * marks the loader failed, while a missing file throws FileNotFoundException.
 * Playlist.PlaylistExpander is checked by building the bundled resource arrays, whose playlist
 * entries become the tracks they list, and by expanding .m3u and .pls files served by a local
 * HttpServer, including one path that answers 404.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist file a PlaylistManager saves and loads, and the expansion of .m3u and .pls files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each item as "path|title|description|type". */
    private static List<String> items(Playlist playlist) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // One string per item lets a single list comparison show every field of every item
            // when it fails.
            items.add(item.path + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return items;
    }

    @Test
    public void aSavedPlaylistReadsBackAsItWasWritten() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list-id", "Album");
        builder.author = "Band";
        builder.description = "Songs";
        builder.path = "Audio618648/playlist_1065247_612866_618648";
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Type strings go in lower case and come back as enum names; the second track has an empty
        // description.
        Playlist playlist = builder.addTracks(new String[] {"01_morning.wav", "http://localhost:8000/stream"},
                new String[] {"Morning", "Radio"}, new String[] {"Tune", ""}, new String[] {"asset", "shoutcast"}).build();
        // The artist is set after build, so the written file must hold item changes made after
        // building.
        playlist.getItem(0).artist = "Singer";
        // Taken before the write, so the stored timestamp must fall between this value and the
        // time of the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).writeFile(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(app, "list.json");
        Playlist read = loader.createPlaylist(app);

        assertFalse(loader.isFailed());
        assertTrue((loader.timestamp >= before) && (loader.timestamp <= System.currentTimeMillis()));
        assertTrue(read.isIdenticalTo(playlist));
        assertEquals(items(playlist), items(read));
        assertEquals("Singer", read.getItem(0).artist);
        // An album that was never set reads back as null rather than as an empty string.
        assertEquals(null, read.getItem(0).album);
        assertEquals(Arrays.asList("Album", "Band", null, "Songs", builder.path, "ONE_TRACK", "SHUFFLE"), Arrays.asList(read.title,
                read.author, read.category, read.description, read.folder, read.repeatMode.name(), read.shuffleMode.name()));
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsAndAMissingOneIsNotFound() throws Exception {
        // Plain text fails, and so does valid JSON without items, so parsing alone does not make a
        // file a playlist.
        for (String text : new String[] {"not a playlist", "{\"title\": \"no items\"}"}) {
            Files.write(app.getFileStreamPath("list.json").toPath(), text.getBytes("UTF-8"));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.readFile(app, "list.json");
            assertTrue(text, loader.isFailed());
        }
        try {
            new Playlist.PlaylistLoader().readFile(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the manager
        }
    }

    @Test
    public void bundledM3uAndPlsFilesBecomeTheTracksTheyList() {
        Playlist.PlaylistExpander one = new Playlist.PlaylistExpander(app);
        one.path = "Audio618648/playlist_1065247_612866_618648";
        Playlist albumOne = one.addTracks(app, R.array.Audio618648_track_files, R.array.Audio618648_track_titles,
                R.array.Audio618648_track_descriptions, R.array.Audio618648_track_types).build();
        Playlist.PlaylistExpander two = new Playlist.PlaylistExpander(app);
        two.path = "Audio618649/playlist_1065247_612866_618649";
        Playlist albumTwo = two.addTracks(app, R.array.Audio618649_track_files, R.array.Audio618649_track_titles,
                R.array.Audio618649_track_descriptions, R.array.Audio618649_track_types).build();

        assertEquals(Arrays.asList("02_river.wav|River|The sound of the river|ASSET",
                "03_evening.wav|Evening|Two songs for the evening|ASSET", "04_night.wav|Night|Two songs for the evening|ASSET",
                "http://localhost:8080/Audio618648/05_market.wav|Market|Played from the local server|REMOTE"), items(albumOne).subList(1, 5));
        assertEquals(Arrays.asList("02_dance_one.wav|First dance|Two dances|ASSET", "03_dance_two.wav|Second dance|Two dances|ASSET",
                "04_flute.wav|Flute|A flute solo|ASSET"), items(albumTwo).subList(1, 4));
        // The second album has six items, of which only positions 1 to 3 are compared above.
        assertEquals(6, albumTwo.size());
    }

    @Test
    public void remoteM3uAndPlsFilesBecomeTheTracksTheyList() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // In the .m3u, an #EXTINF title names the next line, a CRLF ending is accepted, an
                // absolute URL is kept, relative paths resolve against /lists/, and a line without
                // #EXTINF takes its file name as title. In the .pls, File1 comes before File2
                // although it is written later, and an entry without a Title takes its file name.
                String body = path.equals("/lists/a.m3u") ? "#EXTM3U\n#EXTINF:5,Remote one\r\none.wav\n#EXTINF:-1,Remote two\n" + base + "/two.wav\nsub/three.wav\n"
                        : path.equals("/lists/b.pls") ? "[playlist]\nFile2=five.wav\nFile1=four.wav\nTitle1=Remote four\nNumberOfEntries=2\n" : null;
                byte[] bytes = (body == null) ? new byte[0] : body.getBytes("UTF-8");
                // Any other path gets a 404 with an empty body, and the expected list shows that
                // the "Missing" entry adds no tracks.
                exchange.sendResponseHeaders((body == null) ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(
                    new String[] {base + "/lists/a.m3u", base + "/lists/missing.m3u", base + "/lists/b.pls"},
                    new String[] {"A", "Missing", "B"}, new String[] {"From a", "", "From b"}, new String[] {"playlist", "playlist", "playlist"}).build();

            assertEquals(Arrays.asList(base + "/lists/one.wav|Remote one|From a|REMOTE", base + "/two.wav|Remote two|From a|REMOTE",
                    base + "/lists/sub/three.wav|three.wav|From a|REMOTE", base + "/lists/four.wav|Remote four|From b|REMOTE",
                    base + "/lists/five.wav|five.wav|From b|REMOTE"), items(playlist));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
