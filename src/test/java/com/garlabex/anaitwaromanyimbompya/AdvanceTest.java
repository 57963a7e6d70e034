/*
 * Drives AudioService through the Audio618648 screen under Robolectric: each test clicks buttons
 * or chooses list items, advances the main looper's clock to finish tracks, and checks the
 * service's state and now-playing text against the playlist's titles. Every test first fills the
 * playlist with host.addMedia, and the failure test makes chosen tracks fail through
 * ShadowMediaPlayer.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * What AudioService plays next at a track's end and on the buttons, as the modes say, and what it does when a track fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvanceTest {

    /**
     * The field order matters: the screen is started before the service and its playlist are
     * looked up.
     */
    private final Host host = new Host();
    private final Activity screen = host.start(Audio618648.class).get();
    private final AudioService service = host.service(AudioService.class);
    private final Playlist playlist = service.getPlaylist();

    private void click(int id) {
        // Every action is followed by host.settle() before the caller checks anything.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void play(int position) {
        ((Audio618648) screen).onItemClick(position);
        host.settle();
    }

    /** Lets the current track play to its end. */
    private String playToEnd() {
        // Ten seconds of main-looper time, which matches the 10000 each test passes to addMedia.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        return service.getNowPlayingText();
    }

    private String title(int position) {
        return playlist.getItem(position).title;
    }

    @Test
    public void theRepeatModeSaysWhatPlaysAfterATrack() throws Exception {
        host.addMedia(playlist, 10000);
        // Track 4 is the next to last, since the playlist holds indices 0 to 5.
        play(4);
        assertEquals(title(5), playToEnd()); // off: on to the last track, then stop
        playToEnd();
        assertEquals(AudioService.State.Stopped, service.getState());
        play(0);
        // With repeat off, prev on the first track stays on that track.
        click(R.id.prev);
        assertEquals(title(0), service.getNowPlayingText());

        click(R.id.indicator_repeat); // one track: it plays again; the button still moves on
        play(1);
        // Here the end of track 1 leads back to track 1, and the state stays Playing.
        assertEquals(title(1), playToEnd());
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.next);
        assertEquals(title(2), service.getNowPlayingText());

        click(R.id.indicator_repeat); // all tracks: both ends wrap
        play(5);
        // With all-tracks repeat, the end of track 5 wraps to 0, and prev from 0 wraps back to 5.
        assertEquals(title(0), playToEnd());
        click(R.id.prev);
        assertEquals(title(5), service.getNowPlayingText());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() throws Exception {
        host.addMedia(playlist, 10000);
        // Shuffle is turned on, and repeat is clicked twice to reach all-tracks, as in the first
        // test.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        play(2);
        List<String> played = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            played.add(playToEnd());
        }
        // Six track ends starting from track 2 must visit six different titles and come back to
        // track 2 last: one full pass over the shuffled order.
        assertEquals(6, new HashSet<String>(played).size());
        assertEquals(title(2), played.get(5));

        List<String> skipped = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            click(R.id.next);
            skipped.add(service.getNowPlayingText());
        }
        // Next follows the same order as the track ends, so six clicks give the same titles in the
        // same sequence.
        assertEquals(played, skipped);
        click(R.id.prev);
        // After six clicks the current track is played[5], so prev goes to played[4].
        assertEquals(played.get(4), service.getNowPlayingText());

        // the order is a shuffled one
        String[] names = new String[12];
        String[] types = new String[12];
        Arrays.fill(types, "asset");
        for (int i = 0; i < names.length; i++) {
            names[i] = i + ".wav";
        }
        // Twelve tracks, 0.wav to 11.wav, built straight from the expander without the service.
        Playlist many = new Playlist.PlaylistExpander("many", "Many").addTracks(names, names, names, types).build();
        many.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<Integer>();
        // The loop ends when next returns false; the asserts below need it to have produced all
        // twelve indices.
        while (many.next(Playlist.AdvanceType.AUTOMATIC)) {
            order.add(many.getCurrentIndex());
        }
        assertEquals(12, new HashSet<Integer>(order).size());
        // The order must differ from its sorted copy, so it is not 0 to 11 ascending; a random
        // order of twelve comes out sorted with a chance of 1 in 479001600.
        assertTrue(!order.equals(new ArrayList<Integer>(new TreeSet<Integer>(order))));
    }

    @Test
    public void aTrackThatFailsStopsWithAnErrorAndNothingMovesOn() throws Exception {
        host.addMedia(playlist, 10000);
        // Track 4 fails at once, because setting its data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(4).path), new IOException("refused"));
        // Track 3 lasts 10000 ms and prepares with no delay, then reports an error 1000 ms in with
        // MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO codes.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        // The key is the asset's file descriptor, offset and length, so it matches only a player
        // opened on that same descriptor range.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(playlist.folder + "/" + playlist.getItem(3).path)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), broken);
        }

        for (int position : new int[] {4, 3}) {
            play(position);
            // After either failure the service stops on the failed track instead of moving on, and
            // the title view shows the error.
            playToEnd();
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals(title(position), service.getNowPlayingText());
            assertEquals(screen.getString(R.string.error_unable_to_play_track, title(position)),
                    ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        }
        // A later choice plays normally, so a failed track leaves the service usable.
        play(0);
        assertTrue(service.isPlaying());
    }
}
