/*
 * Runs every test once for each of the two audio screens, because the parameterized runner passes
 * each class from screens to the constructor. Each test first calls open, which starts the screen
 * through Host, takes its AudioService and gives every track of the service's playlist 10000 ms of
 * media. The test then acts through clicks, row taps, menu items or intents, and checks the
 * service's state together with the screen's views. Every action helper ends with host.settle, so
 * the asserts see the work that action queued. Several tests swap in an "other" playlist to check
 * how the controls act when the service is playing a list that is not this screen's own.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playback jobs of both screens, from their controls, rows and menus to AudioService and back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix shared by the broadcast actions, the intent extras and the preferences name; the
     * broadcast receiver below strips it plus the ten characters of "broadcast." to get the short
     * action name.
     */
    private static final String PREFIX = "com.garlabex.anaitwaromanyimbompya.";

    /**
     * Each row becomes one set of constructor arguments, and "{0}" names the run after the screen
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio618648.class}, {Audio618649.class}});
    }

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();
    private final Class<? extends Activity> type;
    /**
     * Set by open; tests that start a fresh instance of the activity reassign it.
     */
    private Activity screen;
    private AudioService service;

    public PlaybackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    /**
     * open must run first in every test. The 10000 ms length given to each track here is where the
     * later "0:10" and the seek bar maximum of 10000 come from.
     */
    private void open() throws Exception {
        screen = host.start(type).get();
        service = host.service(AudioService.class);
        host.addMedia(service.getPlaylist(), 10000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * A new MenuBuilder is inflated through onCreateOptionsMenu on every call, and the item is
     * then selected as if it were tapped; no menu is kept between calls.
     */
    private void menu(int id) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /**
     * onPrepareOptionsMenu runs after creation so the check marks show the current modes before
     * the item is read.
     */
    private boolean checked(int id) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    /**
     * A RecyclerView creates row views only after measure and layout, so it is forced to 480 by
     * 2000 pixels here. findViewHolderForAdapterPosition gives null for a row that was not laid
     * out, and the call on it would then throw.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    private String titleOf(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every delayed task that falls due
     * in that span, then settles.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /**
     * Reads a value the screens store in the "AudioActivity" preferences, or null when it is
     * absent.
     */
    private String prefs(String key) {
        return screen.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        open();
        // Holds each broadcast as its short action name, followed by the STATE extra when the
        // broadcast has one.
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // Example: the action PREFIX + "broadcast.STATE_CHANGED" with the state "Playing"
                // is stored as "STATE_CHANGED Playing".
                sent.add(intent.getAction().substring(PREFIX.length() + 10) + (state != null ? " " + state : ""));
            }
        }, filter);

        tapRow(0);

        // The exact order matters: the preparing state comes first, then the track and text
        // changes, and Playing comes last.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED Playing"), sent);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(titleOf(0), text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // Only the current row shows its indicator; the others are INVISIBLE rather than GONE, so
        // they keep their space.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.indicator).getVisibility());

        // a remote file and a live stream play from their URLs
        for (int position : new int[] {4, 5}) {
            tapRow(position);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(titleOf(position), text(R.id.track_title));
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesStopResets() throws Exception {
        open();
        tapRow(0);
        // Lets about three seconds of playback pass so the pause catches a position that is not
        // zero.
        idle(3000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        int position = service.getCurrentPosition();
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
        // The label's visibility at the moment of the pause must differ from its visibility 500 ms
        // later, which shows that it blinks.
        int shown = visibility(R.id.time_current);
        idle(500);
        assertNotEquals(shown, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        int resumed = service.getCurrentPosition();
        assertTrue(resumed >= position && resumed < position + 500); // the 500 ms paused did not count
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // A new track is started so that the menu's Stop acts on a playing state.
        tapRow(1);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void previousAndNextSkipInTheServiceOrMoveTheListsTrack() throws Exception {
        open();
        tapRow(1);
        click(R.id.next);
        assertEquals(titleOf(2), service.getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titleOf(0), service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        // another screen's playlist plays: the buttons move this list's current track
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        click(R.id.next);
        // The row marked current has moved from 0 to 1, but the service still reports the earlier
        // text, so nothing new started playing.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.indicator).getVisibility());
        assertEquals(titleOf(0), service.getNowPlayingText());
        click(R.id.play); // plays the list's current track
        assertEquals(titleOf(1), service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The shadow returns the listener the screen registered; passing fromUser true makes the
        // call look like a user's drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.settle();
        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
        idle(2000);
        // Only a lower bound is checked after 2000 ms from 6000, so any progress update that ran
        // in that span passes.
        assertTrue(seekBar.getProgress() > 7000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownKeptAndApplied() throws Exception {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        Object accent = ((ImageView) screen.findViewById(R.id.next)).getColorFilter();
        assertNotEquals(accent, shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The three arrays line up by index: a tap that cycles repeat goes from OFF to ONE_TRACK,
        // then ALL_TRACKS, then back to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs("REPEAT_MODE"));
            assertTrue(checked(items[i]));
            assertEquals(modes[i], service.getRepeatMode());
            // For i of 0 and 1 (ONE_TRACK and ALL_TRACKS) the repeat indicator carries the accent;
            // for OFF it does not.
            assertEquals(i < 2, accent.equals(((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter()));
        }
        // The menu item sets a mode directly instead of cycling: here it goes from OFF straight to
        // ALL_TRACKS.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAndAMediaErrorShowTheirMessages() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Media of 10000 ms with no preparation delay, which raises an error with the given codes
        // 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        // Registered under track 4's data source, so it takes the place of the media open gave
        // that track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getPlaylist().getItem(4).path), broken);
        tapRow(4);
        idle(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play_track, titleOf(4)), text(R.id.track_title));
    }

    @Test
    public void playWhenCachedLoadsThePlaylistAndPlaysTheTrack() throws Exception {
        open();
        Playlist own = service.getPlaylist();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onContextItemSelected(menu.add(11, 4, 0, "play when cached"));
        // Takes the oldest started service intent not yet taken, which here is the download.
        Intent download = shadowOf(host.app).getNextStartedService();
        PendingIntent autoplay = download.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");

        // the user plays the other album meanwhile; then the download ends
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        autoplay.send();
        host.settle();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(titleOf(4), service.getNowPlayingText());
        assertTrue(own.isSamePlaylist(service.getPlaylist()));
        // The reference differs while isSamePlaylist holds, so the service was given a newly
        // loaded copy rather than the object it held before.
        assertTrue(service.getPlaylist() != own);
    }

    @Test
    public void aShortcutsTrackPlaysOnStartButNotAgainWhenTheScreenIsRecreated() throws Exception {
        open();
        // setup runs the activity through create, start and resume, so the extra is acted on
        // before this line returns.
        ActivityController<? extends Activity> shortcut = Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 2)).setup();
        host.settle();
        screen = shortcut.get();
        assertEquals(titleOf(2), service.getNowPlayingText());
        click(R.id.stop);

        shortcut.recreate();
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aWaitingPlayTakesThePlaylistOnceItIsExpanded() throws Exception {
        open();
        Playlist own = service.getPlaylist();
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", own.id).putExtra(PREFIX + "extra.TRACK_INDEX", 4));

        menu(R.id.refresh);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(titleOf(4), service.getNowPlayingText());
    }

    @Test
    public void aScreenOpenedAgainKeepsThePlayingTrack() throws Exception {
        open();
        tapRow(1);
        screen = host.start(type).get(); // back from the other album: the screen loads its playlist again

        assertEquals(View.VISIBLE, row(1).findViewById(R.id.indicator).getVisibility());
        click(R.id.next);
        assertEquals(titleOf(2), service.getNowPlayingText());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPausedAndStopStops() throws Exception {
        open();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getPlaylist().getItem(5).path), new ShadowMediaPlayer.MediaInfo(10000, 1000));
        tapRow(5);
        click(R.id.pause);
        idle(1000);
        assertEquals(AudioService.State.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());

        // Stopping first means the next tap on row 5 starts a fresh preparation.
        click(R.id.stop);
        tapRow(5);
        click(R.id.stop);
        idle(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aLaterPlayOrStopDropsAWaitingPlay() throws Exception {
        open();
        Playlist own = service.getPlaylist();
        for (int control : new int[] {R.id.stop, R.id.play}) {
            service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
            host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra(PREFIX + "extra.PLAYLIST_ID", own.id).putExtra(PREFIX + "extra.TRACK_INDEX", 4));
            click(control);
            // The state is captured right after the control, so the later comparison shows the
            // late playlist changed nothing.
            AudioService.State state = service.getState();
            AudioService.onPlaylistLoaded(own); // the playlist arrives later
            host.settle();
            assertEquals(state, service.getState());
            assertNotEquals(titleOf(4), service.getNowPlayingText());
        }
    }
}
