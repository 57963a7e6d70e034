/*
 * Runs a music player screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. Playback state, position,
 * title and errors come back as local broadcasts, and so do the results of
 * Audio618648_PlaylistManager, which loads a saved JSON playlist or expands one from array
 * resources in the background. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service callbacks and broadcasts only arrive while the activity is started.
 * Shuffle and repeat modes are stored in shared preferences and copied into both the local and the
 * service playlist. Context menu group ids select the per-track actions.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity for a music player application.
 */
public class Audio618648 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemContextMenuListener, AudioListAdapter.OnItemClickListener {

    private static boolean startupPending = true;

    /** Set while the instance is being retained across a configuration change. */
    private boolean retainingInstance;

    /**
     * Obtained in onCreate and used by onStart to register the three receivers and by onStop to
     * unregister them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of this activity shares one helper; showAd() asks it whether to
     * show an ad, passing the "none" setting.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so
     * repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Whether the playlist can be expanded from a resource. */
    private boolean playlistExpandable;

    /** Cache management service connection */
    private AudioCacheService audioCacheService;
    /**
     * Set only once the cache connection callback has run, and cleared by onStop after unbinding
     * or by a service disconnect.
     */
    private boolean cacheServiceBound;

    /** A task for synchronizing cached files with ones that have been removed. */
    private CacheSyncTask cacheSyncTask;

    /** A flag that indicates the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;

    /** Resource id used to look up the app name for the generic share message. */
    int appNameId = -1;

    /** Main music playback service connection */
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected, while serviceBindingInProgress covers the time
     * from bindService until onStop; onStart checks both so it does not bind twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingInProgress = false;

    /** A handler for passing messages to the UI thread from other threads. */
    private final Handler handler = new Handler();

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then only given new text, so quick successive mode changes
     * replace the message shown instead of queueing more toasts.
     */
    private Toast toast = null;

    /** The data set for the currently expanded list of track files. */
    private Playlist playlist;

    /** Cleared when the cache service disconnects. */
    private TrackLoader trackLoader;

    /** The list view for displaying the list of tracks to play. */
    protected RecyclerView recyclerView;

    /** The layout manager for the recycler view displaying the list. */
    protected LinearLayoutManager layoutManager;

    /** Whether the action bar needs a refresh button. */
    private boolean needRefreshAction;

    /** Whether to start the refresh animation when the action bar becomes available. */
    private boolean startProgressWhenReady;

    /** The action bar refresh button menu item. */
    private MenuItem refreshMenuItem;

    /** Color of selected indicators and controls. */
    private int accentColor = 0xDFFFFFFF;

    /** Color of unselected indicators. */
    private int inactiveColor = 0xDFFFFFFF;

    /** The background color for the music_controls layout. */
    private int controlsBackgroundColor;

    /** The seekbar, for showing the current position in a track and changing it by dragging. */
    private SeekBar seekBar;

    /** The view displaying the current time. */
    private TextView currentTimeView;

    /** The view displaying the total time. */
    private TextView totalTimeView;

    /** The view displaying the track title. */
    private TextView trackTitleView;

    /** The status text that is currently displayed. */
    private String statusText;

    /** The button for playing music. */
    private ImageButton playButton;

    /** The button for pausing music. */
    private ImageButton pauseButton;

    /**
     * These flags decide whether the ringtone, notification, alarm and share entries are added to
     * a track's context menu and whether those entries act in onContextItemSelected; with all four
     * at false those entries are not offered.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept in the action bar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = false;

    /** Blinks the current time while playback is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible; the blinker is
            // started when playback pauses, and stopTimeBlink stops it and forces the view visible
            // again.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the current time and the second shows it again.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Together with permissionTrackIndex this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a pending permission flow is for, across the
     * permission prompt or the system settings screen; -1 means no flow is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation read in onCreate; stays -1 when no display could be obtained.
     */
    int initialRotation = -1;

    /** The view containing the track information. */
    View trackInfoView;

    /** The track information dialog, once created. */
    Dialog trackInfoDialog;

    /** Track information shown in the track info dialog. */
    String trackInfoTitle;
    /**
     * The trackInfo fields are the model of the info dialog: onPrepareDialog copies them into its
     * rows and hides rows whose value is empty, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt with the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Whether the track information dialog is showing. */
    boolean showingTrackInfo;

    /** Scroll position in the track info dialog; use to restore previous view position. */
    int trackInfoScrollY;

    /** AudioItem currently getting track information, to be displayed after download completes. */
    AudioItem pendingTrackInfoItem;

    /** A track information download task. */
    TrackInfoTask trackInfoTask;

    /**
     * Path of the last stream whose server returned no usable statistics; differsFromLastBad
     * compares against it so a repeated request for that stream shows empty metadata without going
     * to the network. It is saved in the instance state, so the skip survives recreation.
     */
    volatile String lastBadHtml;

    /** Interface for getting audio service object. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The service object is taken from the binder's serviceRef; the steps below still check
        // audioService for null before using it.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times and title reflect whatever
            // the service is already doing, for example a track that kept playing while the
            // activity was stopped.
            updatePlaybackUi();

            // start track blinker if necessary
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both a playlist and a service are needed to reconcile; if the playlist has not
            // arrived yet, PlaylistManagerReceiver does the reconciling later through
            // syncPlaylistWithService.
            if ((playlist != null) && (audioService != null)) {
                // get current playlist from the service
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    // When the service holds a playlist with the same identity, the activity
                    // adopts the service's instance so both share one object and agree on order
                    // and current track; a different non-empty service playlist is left untouched.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // use the service's copy of the playlist
                        playlist = newPlaylist;
                        // Resume position and auto-resume are reset together wherever this
                        // activity adopts or hands over a playlist, as also in playTrack and the
                        // context actions.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // update ui with new tracks
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    // No playlist in the service; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // check for shortcut requesting autoplay
                if (autoPlayTrackIndex >= 0) {
                    // start playback
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // check if activity will be starting playback soon and is waiting on the service
                else if (autoPlayPending) {
                    // start playback
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the buttons to reflect current playback modes
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    /** Interface for getting cache management service object. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // selectFile and mergeCache run in this order before the sync task starts, so the task
            // works on the selected cache data with this activity's cache file merged in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio618648_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so it must be
            // set before execute(); onStop cancels the task.
            cacheSyncTask.activity = Audio618648.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // trackLoader is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            trackLoader = null;
        }
    };

    /** Cache status broadcast receiver. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Audio playback status broadcast receiver. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the playback broadcasts registered in onStart. Every action is dropped unless
         * the service holds this activity's playlist, so broadcasts about another playlist never
         * change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get action causing this call
            String action = intent.getAction();

            // ignore broadcasts that aren't for the current playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.garlabex.anaitwaromanyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.STATE");
                intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no State constant, so the
                // service must always send a valid state name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause control at once and zeroes the
                    // position, so the previous track's time does not linger while the new one
                    // prepares.
                    case Preparing:
                        // show current track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        Audio618648.this.stopTimeBlink();

                        // reset time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing rebuilds the whole playback UI, which sets the seek bar maximum from
                    // the duration and starts the one-second progress updater.
                    case Playing:
                        // show correct controls
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        Audio618648.this.stopTimeBlink();
                        break;

                    // Paused switches to the play button and starts blinking the current time; the
                    // position text keeps its last value.
                    case Paused:
                        // show correct controls
                        updatePlayPauseButtons(false);

                        // show paused indication
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop clears seekBar, so it may be null here and is looked up again before
                    // being reset.
                    case Stopped:
                        // reset the position display
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        Audio618648.this.stopTimeBlink();

                        // erase the status text
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // update the track indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garlabex.anaitwaromanyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                // update the position indicator
                if (seekBar != null) {
                    // The same value drives the seek bar and the formatted text, so it must share
                    // units with getDuration, which sets the bar's maximum; a missing extra resets
                    // both to 0.
                    int position = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.garlabex.anaitwaromanyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update the now playing text
                String text = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. A non-empty text is dropped
                // while the service is stopped and the status shows something other than the
                // placeholder, so a late title does not reappear after a stop.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.garlabex.anaitwaromanyimbompya.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is; otherwise the error text replaces
                // the track title.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both results are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // results of setting a sound are not shown
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expansion error only
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check whether the player service is using this playlist
                boolean playerIsRunning = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerIsRunning = false;
                }
                // The current modes are read before the swap and stamped onto the loaded playlist,
                // so modes stored in the saved file do not override the user's present choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // get playlist
                Playlist loadedPlaylist = Audio618648_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // set playback modes in playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Aligns the new playlist's current index and player state with the service
                    // before the list is redrawn, so the row indicator points at the track the
                    // service is on.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // update the buttons to reflect current playback modes
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // start saving the loaded playlist in background
                    savePlaylist();

                    // if player service is running, restore track playing state
                    if (playerIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Rebuilding the controls and restarting the blinker mirror
                    // onServiceConnected, because a paused service sends no fresh Paused
                    // broadcast.
                    updatePlaybackUi();

                    // start track blinker if necessary
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // [re]expand the playlist from resources
                expandPlaylist();

            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check whether the player service is using this playlist
                boolean playerIsRunning = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerIsRunning = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // get playlist
                Playlist expandedPlaylist = Audio618648_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // set playback modes in playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // update the buttons to reflect current playback modes
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // if player service is running, restore track playing state
                    if (playerIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name that matches no PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A runnable that is posted on the seekbar once a second while playing, to keep the progress bar up to date.
     */
    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself on the seek bar every 1000 ms only while the service reports playing,
        // so a pause or stop ends the chain after one more tick; clearing seekBar or audioService
        // ends it too.
        public void run() {

            // check if the music service has been unbound
            if (audioService != null) {
                // check if the seekbar has been cleared
                if (seekBar != null) {
                    int current_time = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar receives -1, which ProgressBar
                    // clamps to its minimum, and the text shows 0:00.
                    if (current_time != -1) {

                        // update the progress bar with the current position in the track
                        seekBar.setProgress(current_time);

                        // show current time in minutes:seconds
                        setCurrentTimeText(TimeFormatter.format(current_time));
                    }
                    else {
                        // music service could not give us current time
                        seekBar.setProgress(current_time);
                        setCurrentTimeText("0:00");
                    }

                    // check if track is playing
                    if (audioService.isPlaying()) {
                        // music is playing; repeat this again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Start the refresh action, so the user knows we're loading the track list.
     */
    private void startRefreshAnimation() {
        // The menu item may not exist yet when a refresh starts during onCreate; the flag then
        // defers the start until onCreateOptionsMenu finds the item, and it is saved in the
        // instance state to survive recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh action.
     */
    private void stopRefreshAnimation() {
        // stop showing progress
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also cancels a deferred start that never reached the menu.
        startProgressWhenReady = false;
    }

    /**
     * Update the UI for playback mode.
     *
     * This sets up the seekbar, updates status text, and shows the play or pause button.
     */
    private void updatePlaybackUi() {
        // get the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up on every call because onStop clears the cached reference.
        if (seekBar != null) {
            // The controls are live only when the service holds this activity's playlist;
            // otherwise everything falls to the idle state in the else branch, which is also what
            // shows before the service connects.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service is prepared; before that
                // the bar sits at 0 and keeps its previous maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // show current track title
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // initialize current time display to correct state
                    int current_time = audioService.getCurrentPosition();
                    // Both times fall back to 0:00 when the service answers -1. Example:
                    // getCurrentPosition returning -1 sets progress 0 and the text 0:00 while the
                    // total still shows the real duration.
                    String current_text = "0:00";
                    if (current_time != -1) {
                        seekBar.setProgress(current_time);
                        current_text = TimeFormatter.format(current_time);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(current_text);

                    // initialize total time display to correct state
                    int duration = audioService.getDuration();
                    String duration_text = "0:00";
                    if (duration != -1) {
                        duration_text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(duration_text);

                    // check if track is playing
                    if (audioService.isPlaying()) {
                        // The updater runs only while playing; a paused or idle prepared track
                        // gets this single snapshot.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // if user dragged knob, change position in service
                        if (fromUser && (audioService != null)) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null on this branch because of the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: controls disabled and zeroed, placeholder title, no blink, and the
                // list redrawn so no row shows as current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // update the track indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist rather than the
        // intent, so setCurrentPlaylist must run before the manager handles SAVE.
        Intent playlistSaveIntent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.SAVE", null, Audio618648.this, Audio618648_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", "Audio618648_playlist.json");
        Audio618648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Stop blinking the current time and leave it visible.
     */
    private void stopTimeBlink() {
        // Does nothing before currentTimeView has been found, which setCurrentTimeText does the
        // first time a time is shown.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); // the blink may have stopped while the time was hidden
        }
    }

    /**
     * Start playback, with media service call.
     *
     * @param track zero-based track number in list of available tracks.
     */
    private void playTrack(int track) {
        // Marks the track current in the local playlist, then starts the service with a play
        // intent carrying the index; startService keeps the service running beyond this activity's
        // binding.
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // The item comes from the adapter, so an index outside its range or a missing adapter
        // leaves item null and nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }

        // play selected track
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio618648.this, audioService.getClass());
            serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", track);

            // start the service so it can start playing music
            startService(serviceIntent);

            // clear cached title view
            trackTitleView = null;

            // bind to service so we can change current track playback position
            if (!serviceBound) {
                serviceBindingInProgress = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Save the current list position for later.
     */
    private void saveListPosition() {

        // Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
        // playlist's player state and current index in this activity's private preferences;
        // restoreListPosition reads listIndex back, and commit writes before onPause returns.
        if (layoutManager != null) {
            int listFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listFirst == -1) {
                listFirst = 0;
            }

            // save list position and playback state to persistent storage
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // save scroll position
                    editor.putInt("listIndex", listFirst);

                    // save playback state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handle onClick() events.
     */
    @Override
    public void onClick(View view) {
        // Play restarts from the playlist's current index after handing the playlist to the
        // service; pause and stop only send actions. Prev and next go through the service only
        // when it holds this playlist, otherwise they just move the local selection and redraw the
        // list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // start or restart playing music
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio618648.this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);

                    // start the service so it can start playing music
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getString(R.string.Audio618648_activity_title);
                    return;
                }
            } else if (viewId == R.id.pause) {
                // pause the music
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio618648.this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                // stop the music
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio618648.this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }

            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying is only true with a non-null service, so audioService
                // is non-null inside this branch.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio618648.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio618648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio618648.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio618648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle random order mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a press while
                // ONE_TRACK switches to ALL_TRACKS with the repeating-all message.
                Playlist.RepeatMode state = getRepeatMode();
                switch (state) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Create dialog boxes used by this activity.
     *
     * @see onPrepareDialog()
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track information dialog and id 3 the progress dialog shown while track
        // information is fetched; other ids go to the superclass. The framework keeps each created
        // dialog for reuse until removeDialog is called, which is why the lookup code removes
        // dialogs to force a fresh one.
        Dialog dialog;
        switch(id) {
            case 2:
                // show the track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                // add OK button handler
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel only clear showingTrackInfo; the field values remain until the
                    // next lookup overwrites them.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // close dialog
                        showingTrackInfo = false;
                    }
                });

                // add cancel handler
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // close dialog
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                trackInfoDialog = dialog;
                break;

            case 3:
                // create a progress dialog to show while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the lookup, forgets the pending item and discards the
                    // dialog, so the next showDialog(3) builds a new one and onPrepareDialog
                    // starts a new lookup.
                    public void onCancel(DialogInterface dialog) {
                        // user cancelled; stop download
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Initialize dialogs before showing them to user.
     *
     * @see onCreateDialog()
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog. For id 2 it copies the trackInfo fields
        // into the dialog's rows; for id 3 it starts the lookup for pendingTrackInfoItem, so
        // showing the progress dialog is what triggers the download.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // updateTrackInfoFields calls this directly to refresh an open dialog; the fields
                // are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // set title of track info
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the no-title text instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // show or hide artist row
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional row (artist, album, year, stream status, description) has a
                    // heading, a divider line and a text view; all three are shown for a non-empty
                    // value and set to GONE otherwise, so an empty field takes no space.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // show or hide album row
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // show or hide year row
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // show or hide shoutcast row
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // show or hide description row
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the pending layout pass has
                            // measured the new description text, restoring the position saved
                            // across recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // try to scroll text area to previous position
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The item is captured as final for the callbacks, which may run after
                // pendingTrackInfoItem has changed.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are asked for server statistics unless the same path already
                    // failed; a repeat of a failed path shows the dialog with empty stream
                    // metadata without any request.
                    if (item.type.isLiveStream()) {
                        // item is a SHOUTCAST stream
                        if (differsFromLastBad(item.path) == true) {
                            // store most recent track to get info
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.Listener callbacks = new ShoutcastInfoTask.Listener() {

                                @Override
                                public void onMetadata(ShoutcastMetadata info) {
                                    // A null result or the shared empty instance, compared by
                                    // reference, records this path as bad.
                                    if ((info == null) || (info == ShoutcastMetadata.empty())) {
                                        // not a statistics page: don't ask this stream's server again
                                        lastBadHtml = item.path;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            // get track information from Shoutcast server in background task
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callbacks);

                            // store the info task so we know it's running
                            trackInfoTask = infoTask;

                            // run background task to get track information
                            infoTask.execute(new String[]{item.path});
                            return;
                        }
                        else {
                            // show "No info available" in info dialog
                            showTrackInfo(item, ShoutcastMetadata.empty());
                            return;
                        }
                    }

                    // store most recent track to get info
                    pendingTrackInfoItem = item;

                    TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            // track information received
                            showTrackInfo(item, new TrackInfoResult(title, artist, album, year));
                        }
                    };

                    // Bundled tracks are read from the APK assets, the path joined to the
                    // playlist's folder or to the fixed folder when there is no playlist. Example:
                    // folder F and path a.mp3 open F/a.mp3; an empty folder leaves the path alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = assetTask;

                        try {
                            // convert track name to asset path
                            String filename = item.path;
                            String folder = (playlist != null) ? playlist.folder : "Audio618648/playlist_1065247_612866_618648";
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // run background task to get track information from asset metadata
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio618648_TrackInfoUnavailable(this));
                            }
                            return;
                        }
                    }

                    // get track information in a background task
                    RemoteTrackInfoTask httpTask = new RemoteTrackInfoTask(callbacks);
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{item.path});
                    return;
                }
                else {
                    // With no pending item nothing is fetched and Audio618648_TrackInfoUnavailable
                    // is posted.
                    if (handler != null) {
                        handler.post(new Audio618648_TrackInfoUnavailable(this));
                    }
                }
                return;
        }
    }

    /**
     * Perform setup initially and on restore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and list, restores dialog and status state,
        // then decides how the playlist arrives: loaded or expanded through the manager, or built
        // synchronously from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setTitleResource(R.string.Audio618648_activity_title);

        // set up the music controls bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated view keeps the id given in its own layout; if inflation yields
        // nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // add the handlers for play, pause, prev, next, shuffle, and repeat
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // show the list view of available tracks
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and used for the generic share message.
        if (appNameId == -1) {
            appNameId = AppName.resolveId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {

            // Either a visible dialog or a pending lookup counts as track info in progress, which
            // sets the saved-playlist age limit to 0 below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // get track info state
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            // restore track info dialog contents
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status is applied at once so the title survives rotation before the
                // service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get autoplay settings from intent
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, never from a recreated instance, so a rotation
        // does not restart playback.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create, so only autoPlayTrackIndex can request
        // playback from here.
        autoPlayPending = false;

        // When the manager is not already loading, this instance starts the work; otherwise it
        // only restores the refresh state and waits for the manager's broadcast.
        if (!Audio618648_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618648_track_types, R.array.Audio618648_track_files);
            if (playlistExpandable) {
                // set up refresh button in action bar
                needRefreshAction = true;

                // allow a saved playlist of up to one day old, unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // playlist isn't expandable, so build it directly from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio618648/playlist_1065247_612866_618648";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio618648_track_files, R.array.Audio618648_track_titles, R.array.Audio618648_track_descriptions, R.array.Audio618648_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // needRefreshAction is recomputed only on a fresh create, since a recreated instance
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio618648_track_types, R.array.Audio618648_track_files);
                needRefreshAction = playlistExpandable;
            }

            // start the refresh animation in case it's not already running
            if (Audio618648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set volume so physical volume buttons only affect media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; refreshAds repeats this after the superclass
        // refresh.
        Ads.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // set the color of the text views and buttons
        applyThemeColors(-1);
    }

    @Override
    protected final void setThemeColors(int backgroundColor, int tintColor) {
        // -1 marks "no value" for both colors: the background is then left alone and the tint is
        // read from the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio618648_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio618648_activity_title);
    }

    @Override
    protected final boolean showAd() {
        return adHelper.show(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        Ads.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Release internal resources.
     */
    @Override
    public void onDestroy() {

        // stop track information download task
        if (trackInfoTask != null) {
            // Cancels a running lookup and forgets its item before the activity goes away, then
            // drops the service reference.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // remove reference to service for garbage collection
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle selection from the menu.
     *
     * @param item The menu item the user selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; anything else goes to the superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        // The scroll position is saved first so restoreListPosition can return to it once the
        // expanded playlist arrives.
        if (itemId == R.id.refresh) {
            // save scroll position
            saveListPosition();

            // expand the playlist again
            expandPlaylist();

            getAnalyticsEventName();
            getString(R.string.Audio618648_activity_title);

            handled = true;
        }
        else if (itemId == R.id.share) {
            // Builds the share text in order of preference: the service's now-playing title plus
            // the remote path when prepared, else a description of the selected track, else a
            // generic message with the app name.
            String nowPlayingText = "";
            String title = null;

            // check if a track is playing
            boolean playing = (audioService != null) && audioService.isPrepared();
            if (playing) {
                title = audioService.getNowPlayingText();
                // The placeholder title counts as no title.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    // create status message with track title
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                // Remote tracks append their path after a space. Example: title T with remote path
                // P gives the listening-to text for T, then a space, then P.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.path;
                    }
                }
            }

            // check if a track is selected
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // describeTrack already wraps its text in the listening-to string.
                AudioItem currentItem = playlist.getCurrentItem();

                // create status message with track title
                nowPlayingText = describeTrack(currentItem);
            }

            // show generic message if we couldn't make a more specific one
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppName.get(this, appNameId));
            }

            // send intent to allow user to select an app that can share text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Menu choices pass null, so no toast appears; the checked menu entry is updated by
            // onPrepareOptionsMenu.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {
            // Stop is reported handled even without a connected service, so the item never reaches
            // the superclass.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio618648.this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            // Always reports that there is no current track.
            Toast.makeText(Audio618648.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Add our menu items to the main menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // Removes the share and refresh items unless enabled; keeping refreshMenuItem lets
        // startRefreshAnimation swap in the progress view, and a refresh requested before the menu
        // existed starts here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // add a sharing menu if possible
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start showing progress as soon as we have a reference to the refresh button
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // no refresh item
            refreshMenuItem = null;

            // remove refresh action item from menu
            menu.removeItem(R.id.refresh);
        }

        // display the menu
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens, so changes made with the buttons show up; an unexpected repeat mode falls to
        // the default and checks off.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                switch (mode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fill the context menu for a track in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // The group id of each item names the action and the item id carries the list position,
        // which onContextItemSelected decodes. An invalid position adds nothing; track info is
        // offered only when the item exists, and the ringtone entry also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // get the specific item that was clicked
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // add item for showing track information
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // add item for setting ringtone
                if (ringtoneSupported && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // add item for setting notification sound
                if (notificationSupported) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // add item for setting alarm sound
                if (alarmSupported) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // add item for sharing
                if (shareSupported) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Take action when the user makes a selection from the context menu.
     *
     * The group id selects the action, the item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 cache then play, 12
        // download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19
        // delete cache. Position -1 and unknown groups go to the superclass.
        int position =  item.getItemId();
        AudioItem audioItem;
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // set track at specified index as ringtone
                    if (ringtoneSupported) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // set track at specified index as notification sound
                    if (notificationSupported) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // set track at specified index as alarm sound
                    if (alarmSupported) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // send intent to allow user to select an app that can share text
                    if (shareSupported) {
                        Intent sendIntent = null;

                        // A missing playlist or item shows an error toast and no share chooser.
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                // create status message with track title
                                String nowPlayingText = describeTrack(audioItem);

                                // show generic message if we couldn't make a more specific one
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppName.get(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio618648.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio618648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // show track information
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Storing the item and showing the progress dialog is enough: its
                            // preparation starts the lookup for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // play track once it is cached
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are cached. A play
                        // PendingIntent carrying the track index, playlist id, manager prefix,
                        // optional title and a nested PendingIntent that reloads the saved
                        // playlist is passed to the cache service.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next() keep the two
                            // PendingIntents from matching each other or earlier ones, since
                            // PendingIntents that differ only in extras count as the same and flag
                            // 0 would reuse the old extras.
                            int serviceRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.garlabex.anaitwaromanyimbompya.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_MANAGER_PREFIX", Audio618648_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio618648_PlaylistManager.createLoadIntent(this, "Audio618648_playlist.json");
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, serviceRequestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested with a start intent that carries the play intent as
                                // the AUTOPLAY_INTENT extra.
                                if (audioCacheService != null) {
                                    // start the download so it can start playing music
                                    audioCacheService.downloadCache(audioItem.path, false, true, playPendingIntent);
                                } else {
                                    // send start cache service intent with autoplay intent
                                    Intent serviceIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                                    serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getString(R.string.Audio618648_activity_title);
                            }
                            else {
                                Toast.makeText(Audio618648.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // download track from the specified list
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same bound-or-intent choice as the cache-then-play case, without an
                            // autoplay intent.
                            if (audioCacheService != null) {
                                // start the download
                                audioCacheService.download(audioItem.path);
                            } else {
                                // send start cache service intent
                                Intent serviceIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                                serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel the track's download
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.path);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getString(R.string.Audio618648_activity_title);
                    break;

                case 16:
                    // pause the selected track if it's playing
                    if (audioService != null) {
                        // Acts only when the clicked row is the current track of the playlist the
                        // service holds.
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    // stop the selected track if it's running
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    // reset progress to start of selected track
                    boolean saveState = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
                            }
                            saveState = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
                            saveState = true;
                        }
                        if (saveState) {
                            // reset progress of track in UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete the cached copy of the track
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Bound cache service is called directly; otherwise a DELETE intent
                            // carries the track path.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.path);
                            } else {
                                Intent serviceIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Every recognised group reports handled, even when its support flag kept it from acting.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Scroll position and playback state are saved every time the activity leaves the
        // foreground.
        super.onPause();

        // remember the list position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Release any resources we were consuming.
     */
    @Override
    public void onStop() {
        // Saves the playlist when expandable and no save is running, cancels the sync task,
        // unbinds both services, unregisters the receivers, then drops cached views so later
        // updates look them up again.
        super.onStop();

        // save playlist state
        if (playlistExpandable && !Audio618648_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // stop any synchronization of cache file flags that's in progress
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // leave the audio service running but disconnect from it
        if (serviceBound || serviceBindingInProgress) {
            // Unbinding is also done while a bind is still pending, since bindService registered
            // the connection even if onServiceConnected never ran.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingInProgress = false;
        }

        // disconnect from the cache management service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // stop receiving broadcasts from audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // stop receiving broadcasts from ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // stop receiving broadcasts from playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear cached widgets
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void requestWriteSettingsPermission(int setting, int position) {
        // Stores the sound type and track, then asks the user; OK opens the system write-settings
        // screen for this package with request code 50, handled in onActivityResult, while cancel
        // or dismissal clears the pending request.
        permissionRequestCode = setting;
        permissionTrackIndex = position;

        // prompt user to allow writing system settings; result arrives in onActivityResult()
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlabex.anaitwaromanyimbompya"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel button
                                Audio618648.this.permissionRequestCode = -1;
                                Audio618648.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio618648.this.permissionRequestCode = -1;
                        Audio618648.this.permissionTrackIndex = -1;
                    }
                });

    }

    /**
     * Set the track as a sound once storage permission is granted, requesting it if needed.
     */
    private void setRingtoneAfterPermission(int requestCode, int position) {

        // save start information to continue after permission granted
        permissionRequestCode = requestCode;
        // Second stage after the write-settings grant: the storage permission. The sound type
        // doubles as the permission request code so onRequestPermissionsResult knows which sound
        // to set; when already granted the sound is set at once and the pending state cleared.
        permissionTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation first, a confirm dialog comes before the system
            // prompt; otherwise the prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618648.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio618648.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel button
                                        Audio618648.this.permissionRequestCode = -1;
                                        Audio618648.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio618648.this.permissionRequestCode = -1;
                                Audio618648.this.permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            return;
        }

        // permission already granted; continue with setting the sound
        switch (permissionRequestCode) {
            case 1:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Callback when needed permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types: a grant sets that sound for the stored track,
        // a denial does nothing, and the pending state is cleared in every case, including codes
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Handle the return from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is re-checked with canWriteSettings and
        // resultCode is not consulted; if now allowed, the stored request continues into the
        // storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // attempt setting the sound again
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    setRingtoneAfterPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                // cancelled ACTION_MANAGE_WRITE_SETTINGS
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Preserve the instance state.
     *
     * @see onRestoreInstanceState()
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves everything onCreate reads back: pending lookup item, bad stream path, dialog
        // visibility and contents, refresh flags, expandability and status text; the keys must
        // match those read in onCreate.
        super.onSaveInstanceState(outState);

        // pass track being looked up to the new instance
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // whether track information is being displayed
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save track info view scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // Scroll position is read from the live view only while the dialog is showing;
            // otherwise the key is absent and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // save action bar state
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // save playlist manager state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Restore the instance state.
     *
     * @see onSaveInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved state is already applied in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reload or re-expand the playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        // After returning from the background an expandable playlist is refreshed by the manager's
        // status: EXPANDED triggers a new expansion, SAVED a load accepting files up to one day
        // old, and any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {

            Ads.update();

            PlaylistStatus playlistState = Audio618648_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart(){
        // Binds and registers only what is not already bound or registered, so repeated starts do
        // not bind or register twice, then refreshes the playback controls; BIND_AUTO_CREATE
        // creates the service if needed for as long as the binding lasts.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio playback service so we can change current track playback position
        if (!serviceBound && !serviceBindingInProgress) {
            serviceBindingInProgress = true;
            Intent serviceIntent = new Intent("com.garlabex.anaitwaromanyimbompya.audio.action.START", null, Audio618648.this, AudioService.class);
            serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to cache management service
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.START", null, Audio618648.this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // receive broadcasts from audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // get results of SetRingtoneService operations
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // get results of PlaylistManager operations
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed again once onServiceConnected runs.
        updatePlaybackUi();
    }

    /**
     * Synchronizes the cache status flags of the playlist's tracks with the cached files.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute(); every step reaches the playlist, both services and
         * cacheFileExists through it.
         */
        Audio618648 activity;

        /**
         * Walks the playlist on a background thread comparing each track's cache entry with the
         * files on disk and the service's playback state, and reports whether any entry changed.
         * isCancelled is checked on every iteration, so onStop's cancel ends the walk early.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a connected service the walk also settles playing states; without one it
                // only checks cached files.
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // go through list of current items and check for removed cache files
                    int count = activity.playlist.size();
                    for (int position = 0; ((position < count) && !isCancelled()); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.path;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        if (activity.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // A complete entry loses its cached flag when its file is gone or
                            // caching is disabled.
                            if (cacheItem.complete) {
                                // mark this cache item as invalid if the media is gone
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            // resume queued downloads, clear stale playing states
                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads resume when auto-download is on; PLAYING or
                            // STREAMING entries that are not the service's current track become
                            // STOPPED. Example: a track left STREAMING after the service moved to
                            // another track is set to STOPPED.
                            if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.path);
                                }
                            } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!playlistIsActive || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the live
                        // service; a service neither playing nor paused leaves the entry alone.
                        if (playlistIsActive && isCurrentItem) {
                            // update currently playing track's status
                            CacheItem.Status newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.Status.STREAMING;
                                } else {
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(filename, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // update status of cached tracks
                    int count = activity.playlist.size();
                    // Without a service only file presence is checked; playback statuses are left
                    // unchanged.
                    for (int position = 0; ((position < count) && !isCancelled()); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.path;

                        if (activity.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            if (cacheItem.complete) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(filename, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // changed is boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean changed = (Boolean) resultObj;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Whether the cached media file for the given cache file name exists.
     */
    private boolean cacheFileExists(String filename) {
        // False without a cache service or with an empty name; otherwise checks the file under the
        // cache directory. Example: name x.mp3 checks x.mp3 inside getCacheDirectory().
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * Expand the playlist from the array resources.
     *
     * This creates a new playlist and asks the PlaylistManager service to expand and save it.
     */
    private void expandPlaylist() {
        // A playlist built without tracks but carrying path, source, modes and id goes into the
        // manager's static slot; the intent names the four array resources to fill it from and
        // asks for a save afterwards, and PlaylistManagerReceiver handles the EXPANDED result.
        Intent playlistIntent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618648_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio618648/playlist_1065247_612866_618648";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio618648_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618648_track_files);
        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618648_track_titles);
        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618648_track_descriptions);
        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618648_track_types);
        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", "Audio618648_playlist.json");
        playlistIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service so it can start expanding the playlist
        startService(playlistIntent);

        // start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Refresh the list data from the current playlist.
     */
    private void refreshPlaylistView() {
        // The first call creates the adapter; later calls swap its data in place, keeping the
        // existing adapter. After restoring the saved scroll position it consumes any autoplay
        // request once both playlist and service exist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618648));
        }
        else {
            // update UI in place, without creating a new adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the current list position
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            // check if started from a shortcut requesting a track
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist,
                // so a shortcut does not interrupt a track already playing. Example: a service
                // paused on this same playlist stays paused, and the request is still cleared.
                if (audioService.isStopped() || ((audioService.isPaused() && !playlistIsLoaded))) {
                    // start playback
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }

            // check if activity is waiting to start playback
            else {
                // With no pending play the method returns before clearing autoPlayPending, which
                // is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !playlistIsLoaded))) {
                    // start playback
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Bring a newly loaded playlist in line with the playlist in the audio service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers store the new playlist in playlist before calling, so the comparison below is
        // against the new one. A service on an unrelated playlist is left alone; one with the same
        // identity passes its current index and player state to the new playlist, which is then
        // handed to it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultSource();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // make sure the current track number is consistent
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 holding item X while getCurrentItem returns X keeps
                    // 4; if they disagree, X is looked up in the new list by item and then by
                    // path, giving -1 when absent.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfPath(currentTrack.path);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // set player state in the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Get the preferences used by this activity.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.garlabex.anaitwaromanyimbompya.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set shuffle mode.
     *
     * @param mode The order in which items in the list play.
     * @param toastMessage Message to display to tell user new shuffle state.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // store shuffle mode value in playlist
        if (playlist != null) {
            // Shuffling reorders the local playlist; the service's playlist is reshuffled only
            // when there is no local one or their orders differ.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // store state in service's playlist
        Playlist playing = null;
        if (audioService != null) {
            playing = audioService.getPlaylist();
        }
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!playing.hasSameOrder(playlist))) {
                    playing.shuffle();
                }
            }
        }

        // update button icon and color
        updateShuffleButton(mode);

        // save shuffle state
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the activity-wide preference file, which
                // getShuffleMode reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // notify user of shuffle state
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Get shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // The stored preference wins; a missing key yields SEQUENTIAL, so the later fallbacks
        // apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Load saved shuffle mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getActivityPreferences();
        // valueOf throws if the stored name no longer matches a ShuffleMode constant.
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Set repeat mode.
     *
     * @param mode What happens when a track or the list ends.
     * @param toastMessage Message to display to tell user new repeat state.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // store state in the service
        if (audioService != null) {
            // Unlike shuffle, repeat is set through the service's own setter rather than on its
            // playlist.
            audioService.setRepeatMode(mode);
        }

        // store repeat mode value in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update button icon and color
        updateRepeatButton(mode);

        // save repeat state
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Get repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // check shared preference for repeat mode
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Get saved repeat mode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getActivityPreferences();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Update shuffle mode button image and color.
     *
     * @param shuffleMode Shuffle mode setting.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL also resets the icon and uses the inactive color; SHUFFLE keeps the current
        // icon and only takes the accent color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int newColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;

                case SHUFFLE:
                    newColor = accentColor;
                    break;
            }
            shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update repeat mode button image and color.
     *
     * @param repeatMode Repeat mode setting.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
        // differ in the final color, inactive versus accent.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int newColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    newColor = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    repeatButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Show a short message, reusing the same toast.
     *
     * @param toastMessage Message to show.
     */
    private void showToast(String toastMessage) {
        // Null or empty text is ignored; the single toast is created once with empty text and
        // afterwards only has its text replaced.
        if ((toastMessage == null) || (toastMessage.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Restore the previous list position.
     */
    private void restoreListPosition() {

        // Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved;
        // scrollToPosition only brings that row into view rather than aligning it to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // restore scroll position
            int listFirst = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listFirst);
            }
        }
    }

    /**
     * Show a dialog with a message and ok/cancel buttons.
     *
     * @param message Message to display to user in the dialog box.
     * @param buttonCallbacks listener to receive the user's button choice.
     * @param cancelCallback listener to receive notification when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallbacks, DialogInterface.OnCancelListener cancelCallback) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonCallbacks).setNegativeButton(android.R.string.cancel, buttonCallbacks).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Forget the track information lookup in progress.
     */
    void dismissLoadingState() {
        // showTrackInfo calls this before displaying results; the progress dialog is removed
        // separately.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
    }

    /**
     * Show the track information fields in the track info dialog's views.
     */
    void updateTrackInfoFields() {
        if (trackInfoDialog != null) {
            // Calling onPrepareDialog directly refills the open dialog without showing it again.
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Have the next showDialog(2) create the track info dialog afresh, scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // Discarding the managed dialog makes the next showDialog(2) run onCreateDialog again with
        // a fresh view, and the scroll position starts at the top.
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Show the track information dialog with an item's tags; the item's title stands in for a missing one.
     */
    void showTrackInfo(AudioItem item, TrackInfoResult result) {
        // Clears the lookup state, removes the progress dialog, fills the fields from the tags and
        // shows dialog 2. Example: an empty tag title with item title T shows T.
        dismissLoadingState();

        // remove the progress indicator when done
        removeDialog(3);

        trackInfoTitle = ((result.title != null) && (result.title.length() > 0)) ? result.title : item.title;
        trackInfoArtist = result.artist;
        trackInfoAlbum = result.album;
        trackInfoYear = result.year;
        // The stream row is blanked so nothing from an earlier stream lookup remains.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        // show track information
        showDialog(2);
    }

    /**
     * True for any non-null path other than the recorded bad one; a null path counts as bad and
     * never triggers a request.
     */
    private boolean differsFromLastBad(String currentPathname) {
        return ((currentPathname != null) && !currentPathname.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then builds the dialog text on the UI thread through the
     * handler. With metadata, the stream's song title is appended after a blank line and status,
     * listeners, peak, maximum and bitrate form the stream row; otherwise only the track title
     * shows. Tag fields are blanked so their rows hide.
     */
    private void showTrackInfo(final AudioItem currentTrack, final ShoutcastMetadata trackInfo) {

        // indicate no download in progress
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // remove the progress indicator when done
                    removeDialog(3);

                    String shoutcastInfo = "";
                    if (trackInfo != null && trackInfo != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // add the song title from the stream to the track title
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? currentTrack.title + newLine + newLine + trackInfo.getSongTitle() : currentTrack.title;

                        // A non-zero status is shown as online, zero as offline.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = currentTrack.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // show track information
                    showDialog(2);
                    differsFromLastBad(currentTrack.path);
                }
            });
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist with the same identity as this one, whether
        // it is playing, paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, telephony for ringtones, each failure showing a toast. On success
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // send start service intent to set the sound
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String typeName;

        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, year)" listing only non-empty parts, appends the path for
        // remote tracks, or uses the path alone when untitled. Example: title T, artist A and year
        // Y give T (A, Y); title T alone gives T. The result is wrapped in the listening-to string
        // even when empty.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;

            // check if track info was found
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean foundArtist = (artist != null) && (artist.length() > 0);
                boolean foundAlbum = (album != null) && (album.length() > 0);
                boolean foundYear = (year != null) && (year.length() > 0);
                if (foundArtist || foundAlbum || foundYear) {
                    title += " (";
                    if (foundArtist) {
                        title += artist;
                        if (foundAlbum) {
                            title += ", " + album;
                        }
                        if (foundYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (foundAlbum) {
                            title += album;
                            if (foundYear) {
                                title += ", " + year;
                            }
                        }
                        else if (foundYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // add the track's address if it is a remote one
                String subtitle = "";
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    subtitle = audioItem.path;
                }

                nowPlayingText = title + subtitle;
            }
            else {
                // fall back to using file name only if there's no title
                String text = audioItem.path;
                if ((text != null) && (text.length() > 0)) {
                    nowPlayingText = audioItem.path;
                }
            }
        }

        // build human-readable status message
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private void loadPlaylist(long maxAge) {
        // request playlist manager service to load the saved playlist
        Intent listIntent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.LOAD", null, this, Audio618648_PlaylistManager.class);
        // maxAge bounds how old the saved file may be; onCreate passes 0 while track information
        // is active and one day otherwise, and onRestart passes one day.
        listIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", "Audio618648_playlist.json");
        listIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(listIntent);
    }

    private void applyThemeColors(int tint) {

        // A -1 tint means use the primary color of the toolbar theme; without that theme
        // accentColor keeps its previous value. The inactive color comes from the theme's
        // secondary color with the accent, or equals the accent when there is no theme. Play,
        // pause, prev, next, title and both times take the accent; shuffle and repeat start
        // inactive until their update methods recolor them.
        if (tint == -1) {
            // take the tint from the toolbar theme
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeResource));
                accentColor = tint;
            }
        }
        else {
            accentColor = tint;
        }
        inactiveColor = accentColor;

        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeResource), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView appStatus = (TextView) findViewById(R.id.track_title);
        if (appStatus != null) {
            appStatus.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // find the current time view the first time it's needed
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        // find the total time view the first time it's needed
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String newTitle) {
        // store current status text so it will be preserved when orientation changes
        statusText = newTitle;

        // find the track title view the first time it's needed
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the service is playing this activity's playlist; while another
        // playlist plays, the play button stays visible.
        boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
