/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService through play, pause, previous, next, shuffle and repeat controls. The playlist is
 * either built directly from array resources or, when the resources call for expansion, loaded,
 * expanded and saved by Audio618649_PlaylistManager, whose results come back as local broadcasts
 * that PlaylistManagerReceiver applies. Binding to AudioService and AudioCacheService happens in
 * onStart and is undone in onStop. On connect, the service connection reconciles the activity's
 * playlist with the service's and starts any requested auto-play, while CacheSyncTask corrects
 * each row's cache state. AudioServiceReceiver keeps the seek bar, times, title and play/pause
 * buttons in step with playback. Row context menus share a track, manage its cache, show a track
 * info dialog filled by an asynchronous lookup, or set it as a ringtone, notification or alarm
 * sound after a write-settings and then a storage permission check.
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so taps on a row end in playTrackAt and long presses in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio618649
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: the first shows
     * the gathered track details, and the next shows a spinner while those details are fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; showAd asks it whether
     * an ad should be shown.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    // The local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until cacheConnection connects; each use checks for null and, where an action must
     * still happen, falls back to starting AudioCacheService with an intent that carries the same
     * data.
     */
    private AudioCacheService cacheService;

    /**
     * A new task is made on each cache service connection, and onStop cancels it so a pass can't
     * outlive the binding.
     */
    private Audio618649.CacheSyncTask cacheTask;
    /**
     * Read from the binder in onServiceConnected and cleared in onDestroy; control paths check it
     * for null before building intents from its action getters.
     */
    private AudioService audioService;
    /**
     * Guards the cache binding so onStart binds at most once and onStop unbinds only what was
     * bound.
     */
    private boolean cacheServiceBound;

    /**
     * Tint for the play, pause, previous and next icons and the title and time texts;
     * applyThemeColors replaces it with the toolbar theme's primary color when that theme
     * resolves.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Tint that shuffle and repeat use in their off state; it starts as the primary tint and is
     * then derived from the toolbar theme.
     */
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * Last text handed to setTrackTitle; saved across recreation and compared with the no-track
     * string to decide whether the title should be refreshed from the service.
     */
    private String statusText;

    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called; onStart skips binding while either is set, and onStop unbinds
     * when either is set, so a binding still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each of these gates one context menu entry and its action in onCreateItemContextMenu and
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Row list; several handlers call getAdapter on it without a null check, so the layout must
     * provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private TrackLoader pendingTask;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Held so the refresh spinner can be started or stopped after the menu exists; null while
     * there is no menu or the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a list for the playlist manager to expand; then the
     * list is loaded from, expanded into and saved to the JSON file instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh entry; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean instanceRetained;
    /**
     * Resource id that AppName.get uses to build the share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Last background color applied to the control bar by setThemeColors.
     */
    int backgroundColor;
    /**
     * Stays at its initial value when no default display is found in onCreate.
     */
    private int rotation = -1;
    /**
     * Created during activity construction on the main thread, so runnables that the lookup
     * listeners post here run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Index of the track to start playing as soon as possible, or -1 for none
    private int autoPlayTrackIndex = -1;
    /**
     * When no index is set, a true value asks for track 0 once both the service and the playlist
     * are available; cleared once acted on.
     */
    private boolean autoPlayPending;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission; -1 in both
     * means nothing is pending. They carry the choice across the system settings screen and the
     * permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Text for the track info dialog's sections, filled by showTrackInfo or fillTrackInfo, written
     * by onSaveInstanceState and read back in onCreate so a restored dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; captured when state is saved and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Row whose details are being fetched; while set, the progress dialog belongs to it, and it is
     * saved as a parcelable so the fetch starts again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * also restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup, held so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Path of the last live stream whose metadata query came back null or empty; that stream is
     * not queried again, and the value survives recreation under its saved key.
     */
    volatile String lastBadHtml;

    /**
     * Content of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /** The track information dialog, once created. */
    private Dialog trackInfoDialog;

    /**
     * Each tick flips the current-time view between visible and invisible. startBlinking starts
     * the ticks and stopBlinking stops them.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Alternately show and hide the current time view
            if (currentTimeView != null) {
                // With the flag starting false, the first tick hides the time and the next shows
                // it; stopBlinking puts the view back to visible when it stops the ticks.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService: on connect it refreshes the controls, reconciles the activity's
     * playlist with the service's and runs any requested auto-play; on disconnect it only clears
     * the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read through the binder's serviceRef, so audioService may end up
            // null; the checks below allow for that.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();

            serviceBound = true;

            // The controls are refreshed from whichever playlist the activity holds at this point,
            // before the reconciliation below can swap it.
            updatePlaybackControls();
            // Restores the blinking time display for a service that is already paused on this list
            // when the activity binds.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so copy our playlist to the service.
                    audioService.setPlaylist(playlist);
                    // resumePosition and auto resume are reset alongside each playlist hand-over
                    // in this activity.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service has a playlist; if it's the same as ours, use the service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance means the current index and player
                        // state shown here are the ones the service is using.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter so we show the service playlist's details
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is told about the swap so its rows show the service
                            // list's details.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    // Play the track requested by the launching intent
                    playTrackAt(autoPlayTrackIndex);
                    // Cleared after use so a later reconnection does not play the same track
                    // again.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // No specific track was requested, so start the playlist
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Sync the shuffle and repeat indicators with the saved settings
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect loads the cache files and starts a fresh sync
     * pass over the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();

            cacheServiceBound = true;

            // Load the cache file
            cacheService.selectFile("audio_cache.dat");
            // The shared cache file is selected first and this screen's own file merged into it,
            // so the sync task below sees both.
            cacheService.mergeCache("Audio618649_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference, so it is
            // set before execute.
            cacheTask.activity = Audio618649.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Only the bound flag and pendingTask are cleared; cacheService keeps its last value.
            pendingTask = null;
        }
    };

    /**
     * Updates the seek bar and current time once a second; it reposts itself only while the
     * service is playing, so a pause ends the loop, and updatePlaybackControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position; the bar is then given -1,
            // which ProgressBar clamps to its minimum, and the time reads 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the loop to that view; once onStop clears the
                // field, the next tick returns at the null check above.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons, restores saved state, then starts loading,
        // waiting for or building the playlist before applying theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setTitleResource(R.string.Audio618649_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated view keeps the id its own layout gives it instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // inflate failed; make the control bar placeholder invisible
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, the same lazy pattern
        // updatePlayPauseButtons uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id hasn't been read yet.
        if (appNameId == -1) {
            appNameId = AppName.resolveId(this);
        }

        // Local copy that also turns true when a fetch was in progress, so either kind of restored
        // dialog selects the zero age value for the playlist load below.
        boolean showingInfo;

        // Restore bits of state, if any
        if (savedInstanceState != null) {
            // These key names must match the ones written in onSaveInstanceState, including the
            // odd LastBad7Html key.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // If we were getting track info when we were stopped, show the progress dialog again
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is reapplied; otherwise the title keeps its layout text
            // until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // Intent params come into play when we were started to play something immediately, not
        // again when the screen is recreated.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is missing, meaning no particular track was asked for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading, this screen either asks it to load the
        // saved file or builds the list in place; while it is loading, the activity waits for the
        // manager's broadcast.
        if (!Audio618649_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618649_track_types,
                    R.array.Audio618649_track_files);
            if (playlistExpandable) {
                // The user can refresh this, so make that an option
                needRefreshAction = true;

                // Load the locally saved file with the details of our track list
                long expiryThresholdMillis = showingTrackInfo || showingInfo
                        ? 0
                        : 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(expiryThresholdMillis);
            } else {
                // The playlist can't be expanded, so build it directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same folder string is used by expandPlaylist and by the asset lookup in
                // onPrepareDialog, so changing it here alone would make them disagree.
                builder.path = "Audio618649/playlist_1065247_612866_618649";
                Playlist.PlaylistExpander tracks = builder.addTracks(
                        this,
                        R.array.Audio618649_track_files,
                        R.array.Audio618649_track_titles,
                        R.array.Audio618649_track_descriptions,
                        R.array.Audio618649_track_types);
                // The class name serves as the playlist id, and both modes come from saved
                // preferences, so a list built in place keeps the user's last choice.
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // No manager broadcast will arrive for a list built in place, so the adapter is
                // set up here straight away.
                updateTrackList();
            }
        } else {
            // After recreation the flags come from the saved state, so they are recomputed only
            // when there is none.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618649_track_types,
                        R.array.Audio618649_track_files);
            }
            if (Audio618649_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation records startProgressWhenReady when the menu isn't created
                // yet, and onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Have the volume control stay with the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        Ads.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the necessary theme colors for the current theme
        applyThemeColors(-1);
    }

    @Override
    protected final void setThemeColors(int backColor, int foreColor) {
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(foreColor);
    }

    /**
     * With -1, the primary tint comes from the toolbar theme when its attribute resolves to a
     * non-zero resource, else the field keeps its earlier value; shuffle and repeat get the
     * secondary tint here until updateModeIndicators paints their actual modes.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            // If there are toolbar colors, use them as the default
            int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                foreColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, currentTheme));
                primaryIconColor = foreColor;
            }
        } else {
            primaryIconColor = foreColor;
        }

        // Secondary color starts with the primary color, then is derived from the toolbar theme
        secondaryIconColor = primaryIconColor;
        int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeColors(this, currentTheme), primaryIconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the secondary tint; SHUFFLE keeps
     * the drawable and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // We always keep our own playlist up to date, no matter what is playing.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the activity's list on every call; choosing SEQUENTIAL
            // only records the mode here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Update the service playlist too. If it shares our order, don't shuffle it again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service list is always shuffled; with one, it is
                // shuffled only when its order differs from ours, so a list already in our new
                // order is left as it is.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, and loadSavedShuffleMode parses it
        // back with valueOf, so renaming a constant breaks saved values.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent, while the indicator button passes a message to
        // show.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the primary tint; ALL_TRACKS uses the
     * plain repeat drawable with the primary tint; OFF and unknown modes use the plain drawable
     * with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than through its
     * playlist; the value is stored by name under REPEAT_MODE for loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both modes are read from preferences, falling back to the playlist or the service, and both
     * icons are redrawn.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar false the share entry is removed, so the share case in
        // onOptionsItemSelected can run only when it is true.
        if (shareInActionBar) {
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item and starts a spinner that was asked for before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns whatever the base class's createOptionsMenu reports for this inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    private void startRefreshAnimation() {
        // Swaps the refresh item's view for a progress layout; without an item the request is
        // recorded for onCreateOptionsMenu to act on later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Remember that we will need the spinner when we finally have the menu item
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even when there is no menu item, so a waiting spinner request is
        // dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry shows the no-current-track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a service intent built from the service's own
                    // stop action and class.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                success = true;
                break;

            case R.id.share:
            {
                // Text comes from the prepared service's now-playing text and remote path, else
                // from the playlist's current item, else from the app name.
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is left out so it is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item adds its path after a space, e.g. the formatted listening_to
                    // text for the title, then a space, then the item's path.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.path;
                    }
                } else if (playlist != null) {
                    // -1 means there is no current track, which leaves the text empty for the app
                    // name fallback below.
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    // app name
                    String titleText = AppName.get(this, appNameId);
                    nowPlayingText = getString(R.string.listening_to, titleText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                success = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off:
                // These cases need a playlist, although setRepeatMode itself copes with a null
                // one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt through the playlist
                // manager; expandPlaylist starts the spinner itself.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio618649_activity_title);
                success = true;
                break;

            default:
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Called from the metadata listener; the lookup state is cleared at once, and the dialog work
     * is posted to the main thread through handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                // Code to run on the main thread
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A new info dialog opens at the top rather than at a previous item's scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.path);
                }
            });
        }
    }

    /**
     * Forget the track information lookup in progress.
     */
    void dismissLoadingState() {
        pendingTrackInfoItem = null;
        infoTask = null;
    }

    /**
     * Show the track information fields in the track info dialog's views.
     */
    void updateTrackInfoFields() {
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * Have the next showDialog create the track info dialog afresh, scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * Show the track information dialog with an item's tags; the item's title stands in for a missing one.
     */
    void showTrackInfo(AudioItem item, TrackInfoResult result) {
        dismissLoadingState();
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Example: a result whose title is empty and an item titled Intro show Intro; any
        // non-empty tag title wins over the item's title.
        trackInfoTitle = result.title != null && result.title.length() > 0 ? result.title : item.title;
        trackInfoArtist = result.artist;
        trackInfoAlbum = result.album;
        trackInfoYear = result.year;
        // Tag results carry no server status, so that section is emptied and onPrepareDialog hides
        // it.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String onlineStatus = "";
        // Both null and the shared empty instance, compared by identity, keep only the item's
        // title and leave the server section empty, which hides it.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title Radio and song Tune give Radio, two line separators, then
                // Tune.
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            onlineStatus += getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            onlineStatus += newLine;
            // Each statistic goes on its own line from a format string; the last line has no
            // trailing separator.
            onlineStatus += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            onlineStatus += newLine;
            onlineStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            onlineStatus += newLine;
            onlineStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            onlineStatus += newLine;
            onlineStatus += getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoShoutcast = onlineStatus;
        // Artist, album and year are blanked so values from an earlier tag lookup don't show for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills only while the dialog is meant to be showing and its view was inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the data for the dialog
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the no-title string instead.
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown together when the value is non-empty and all set GONE otherwise;
                    // artist, album, year, server status and description repeat this pattern.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll to the indicated location after we're done loading
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the view has laid out the new text, so the
                                // saved offset can be reached; this runs only when a description
                                // is shown, so without one the dialog opens at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Read once into a final local so the listeners below keep this item after the
                // field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get server metadata, assets have their tags read from the
                    // packaged file, and anything else is read through the remote task.
                    if (item.type.isLiveStream()) {
                        // Only query the stream if it didn't fail last time
                        if (differsFromLastBad(item.path)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.Listener metadataListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onMetadata(ShoutcastMetadata metadata) {
                                    // A null or empty result marks the stream, so the next details
                                    // request skips the query and shows the item's own details.
                                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                        // Don't query this stream again
                                        lastBadHtml = item.path;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.path});
                            // Returning leaves the progress dialog up until showTrackInfo removes
                            // it.
                            return;
                        }
                        // Just show the info we already have
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    // Asynchronously read the track's tags; the dialog is shown when we're done.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String artist,
                                               final String album, final String year) {
                            // The lookup state is cleared on the listener's thread while the
                            // dialog work is posted to the main thread.
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    // Code to run on the main thread
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, new TrackInfoResult(title, artist, album, year));
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder when it is non-empty. For
                    // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and a null or
                    // empty folder gives "a.mp3". Before the playlist has arrived, as when a restored
                    // dialog is prepared, the folder is the one the playlist is built with.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = item.path;
                            // The fallback folder is the same one the playlist is built with, so a
                            // lookup before the playlist arrives resolves the same path.
                            String folder = playlist != null ? playlist.folder : "Audio618649/playlist_1065247_612866_618649";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch below then says that no track info is
                            // available.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // The pending state is dropped here so a recreated activity does not
                            // retry the same missing asset.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            // This must be called from the main thread
                            if (handler != null) {
                                handler.post(new Audio618649_TrackInfoUnavailable(this));
                            }
                            return;
                        }
                    }
                    // Neither a live stream nor an asset, so the tags are read from the item's
                    // path by the remote task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.path});
                    return;
                }

                // This must be called from the main thread
                if (handler != null) {
                    handler.post(new Audio618649_TrackInfoUnavailable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null path or one equal to the last failed stream; e.g. with lastBadHtml null,
     * any non-null path gives true.
     */
    private boolean differsFromLastBad(String currentPathname) {
        return currentPathname != null && !currentPathname.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent since the dialog owns it; the reference is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                // Kept for updateTrackInfoFields, which runs onPrepareDialog on this dialog again.
                trackInfoDialog = dialog;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Create a cancellation callback
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task runs: cancel(true) may interrupt it, and clearing
                        // the pending item keeps a recreation from starting the fetch again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the list position as the item id and the action as the group id.
        // -1 marks items that were not added for a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean success = true;

        // Groups 1 to 3 first check the write-settings permission, then the storage permission,
        // and the sound is set either inside ensureStoragePermission or after a grant.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        ensureWriteSettingsPermission(1, position);
                    } else {
                        ensureStoragePermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        ensureWriteSettingsPermission(2, position);
                    } else {
                        ensureStoragePermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        ensureWriteSettingsPermission(3, position);
                    } else {
                        ensureStoragePermission(3, position);
                    }
                }
                break;

            case 4: // share
                // Builds the same kind of text as the menu share, but for the chosen row, with the
                // app name text if the result is empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // app name
                                String titleText = AppName.get(this, appNameId);
                                nowPlayingText = getString(R.string.listening_to, titleText);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // download and play
                // Download and play: the play request is wrapped in a PendingIntent and handed to
                // the cache download as its autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps it from being matched with
                        // an earlier one that has an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist itemList = playlist;
                        String title = audioItem.title;

                        // The play action
                        Intent playIntent = new Intent("com.garlabex.anaitwaromanyimbompya.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
                        if (itemList != null) {
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_ID", itemList.id);
                        }
                        playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618649_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            // Optional title to show if the playlist is not loaded
                            playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TITLE", title);
                        }
                        // Also passes a PendingIntent that asks the playlist manager to load this
                        // screen's JSON playlist file.
                        Intent loadIntent = Audio618649_PlaylistManager.createLoadIntent(this, "Audio618649_playlist.json");
                        playIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise an intent with
                            // the same uri, autoplay flag and play intent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadCache(
                                        audioItem.path, false, true, playPendingIntent);
                            } else {
                                // Create an intent to download the file
                                Intent cacheIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                                cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio618649_activity_title);
                        }
                    }
                }
                break;

            case 12: // add to cache
                // Only downloadable items that are not live streams are queued, by direct call or
                // by a download intent with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (cacheService == null) {
                            // Create an intent to download the file
                            cacheIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                            cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.path);
                        }
                    }
                }
                break;

            case 13: // remove from cache
                // Needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.path);
                    }
                }
                break;

            case 14:    // set as current track
            case 15:    // play current track again
                // Both entries play the row through the same path as a tap.
                playTrackAt(position);
                getEventPrefix();
                getString(R.string.Audio618649_activity_title);
                break;

            case 16:    // pause current track
                // Pause and stop act only when the row is the current track of the same list the
                // service holds.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:    // stop current track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18:    // rewind current track
                // For the playing row the service seeks to 0 and the row's cached progress is
                // zeroed; for any other row only the cached progress is zeroed; either way the
                // rows are redrawn.
                boolean update = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemPath(position), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemPath(position), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete from cache
                // A bound cache service deletes directly; otherwise a delete intent with the
                // item's uri starts the service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent cacheIntent = null;
                        if (cacheService == null) {
                            // Create an intent to delete the file
                            cacheIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.FROM_URI", audioItem.path);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(audioItem.path);
                        }
                    }
                }
                break;

            case 6:     // details
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Show a progress dialog and do this all asynchronously
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                success = super.onContextItemSelected(item);
                break;
        }

        return success;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Show the track title, if we can find it
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The details entry is offered only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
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
        // Negative positions have no row to play and are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio618649_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio618649_activity_title);
    }

    @Override
    protected final boolean showAd() {
        return adHelper.show(this, "none");
    }

    /**
     * Formats title (artist, album, year) from only the parts present, appends the path for remote
     * items, and wraps the result in the listening_to string. Examples: artist A and year 1999
     * give T (A, 1999); album B alone gives T (B); no title falls back to the path; with neither,
     * the listening_to string gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                nowPlayingText = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.path
                        : title;
            } else {
                String uri = item.path;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.path;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void showToast(String text) {
        // One Toast is reused, so quick mode changes replace the message instead of queueing new
        // toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Asks the playlist manager to load the JSON file with the given allowed age; the outcome
     * comes back as a manager broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxFileAge) {
        // Load the list
        Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.action.LOAD", null,
                this, Audio618649_PlaylistManager.class);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME",
                "Audio618649_playlist.json");
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the list
        Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.action.SAVE", null,
                this, Audio618649_PlaylistManager.class);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME",
                "Audio618649_playlist.json");
        // The list goes to the manager through setLoadedPlaylist before the intent is sent, since
        // the intent carries only the file name.
        Audio618649_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an unexpanded list built from the same folder, modes and id, then
     * passes the resource ids of the track arrays and asks for a save after expansion; it uses the
     * application context, unlike load and save.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618649_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio618649/playlist_1065247_612866_618649";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio618649_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618649_track_files);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618649_track_titles);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618649_track_descriptions);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618649_track_types);
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME",
                "Audio618649_playlist.json");
        intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * saved scroll and acts on any pending auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,       // OnItemClickListener
                    this,       // OnItemContextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio618649
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // If there was a pending track, start playing it now
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different list; a service already playing is left alone, yet the request is
                // still used up.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request nothing is used up, and the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        Ads.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Scroll position, player state and current track are saved each time the screen leaves
        // the foreground.
        super.onPause();
        saveListState();
        instanceRetained = false;
    }

    /**
     * Marks the row as current, then, only when the adapter has an item there and the service
     * exists, hands the list to the service and sends a play intent with the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playlistElement = adapter != null ? adapter.getItem(position) : null;

        if (playlistElement != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes the next updatePlaybackControls look the view up again and
            // refresh the title from the service.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // The play intent is reused as the bind intent when no binding exists yet.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private static String getEventPrefix() {
        // Example: Audio lowercased with the suffix gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the base class
        // tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Only for expandable lists: an EXPANDED status expands again and a SAVED status reloads
        // the file with the 24-hour age limit; any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            Ads.update();
            PlaylistStatus status = Audio618649_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache management service
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.garlabex.anaitwaromanyimbompya.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before either connection arrives, so the controls show the no-track state
        // until the service is bound.
        updatePlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist
        if (playlistExpandable && !Audio618649_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the cache management service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are cleared so they are looked up again later, and the progress
        // loop stops at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * When the service holds our list, enables the seek bar, sets its max to the duration,
     * refreshes the title and times and starts the one-second loop while playing; otherwise it
     * resets everything to the no-track state.
     */
    private void updatePlaybackControls() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the view was dropped, when no
                    // title was set, or when it still shows the no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags seek, and only while the
                // service holds our list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Buttons
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // Rows are redrawn so none keeps showing a play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows pause and hides play only when playing and the service holds our list; otherwise
        // it shows play and hides pause.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // The service gets our list and its current index; without a playlist the index stays
            // 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Create an intent for the service
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    // Use this playlist's current position
                    currentTrack = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.TRACK_INDEX", currentTrack);
                serviceIntent.putExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);

                // Start the audio service
                startService(serviceIntent);

                getEventPrefix();
                getString(R.string.Audio618649_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service holds our list the service moves; otherwise only our list's current
            // index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes with a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across the configuration change; onPause clears the flag
        // again.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveListState() {
        // Stores the first fully visible row, 0 when none is fully visible, and with a playlist
        // also its player state name and current index, in this activity's own preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from the getPreferences file that holds the scroll
        // and track state.
        return getSharedPreferences("com.garlabex.anaitwaromanyimbompya.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Defaults to OFF when nothing is saved; a stored name that matches no constant makes
        // valueOf throw; null only when no preferences object is returned.
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, then the service, then OFF are used only when
        // the preference read gives null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat: the saved preference, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // This is the index in the list of the top item
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with both a service and a playlist and with the service's list being the same
        // list as ours.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Pre-M devices do not need this permission at runtime
            canWrite = true;
        }

        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty name; otherwise checks for the file
        // under the cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Records the action and row, then asks the user to open the system write-settings page; the
     * answer returns through onActivityResult under request code 50, which continues with the
     * storage check.
     */
    private void ensureWriteSettingsPermission(int req, int position) {
        pendingPermissionRequest = req;
        pendingPermissionTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.garlabex.anaitwaromanyimbompya"));
                                startActivityForResult(intent, 50);
                                break;

                            // default falls through to the negative case, so any other button also
                            // clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // canWriteSettings is checked again rather than the result code; a grant resumes the
        // pending action with its saved row, and a refusal clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When storage permission is already granted, does the action at once and clears the pending
     * state; otherwise requests the permission, first showing the rationale when the platform asks
     * for it, with the action number as the request code.
     */
    private void ensureStoragePermission(int req, int position) {
        pendingPermissionRequest = req;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionRequest, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio618649.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        req
                );

                // The request code is returned in onRequestPermissionsResult
            }
        } else {
            // Permission already granted, do the real work
            switch (req) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int req,
                                           String[] permissions, int[] grantResults) {
        switch (req) {
            case 1:
                // An empty result array, as for an interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(req, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Refuses with a toast when external storage isn't mounted, when the item is a live stream, or
     * when a ringtone is asked for without telephony; otherwise passes the item, its folder and
     * the type to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * The time views are looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when no title view exists, so the saved title stays current.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetProgress() {
        // Also looks the seek bar up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if it is
     * still part of the new list.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultSource();
                // If the service holds an instance identical to ours, positions already agree;
                // otherwise only a service list that is the same list as the new one is merged,
                // and a different list is left untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // See if the item at the old position is still the item being played
                    int position = servicePlaylist.getCurrentIndex();
                    // The old index is trusted only while the item there is still the one playing;
                    // otherwise the playing item is searched for in the new list.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Find the currently playing item in the new list, first by object,
                        // then by its uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // This updates the state to the current item, if any.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no list also reaches here, so the new list is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies playlist manager broadcasts: a loaded or expanded list replaces ours with the saved
     * modes kept, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the list is replaced: true when the service has no list or holds the
            // same list as ours.
            boolean isPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            if ("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Successfully loaded a saved playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio618649_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Copy the previous repeat and shuffle modes into the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    updateTrackList();
                    updateModeIndicators();
                    // A loaded list is saved back right away, while an expanded one is saved by
                    // the expand request itself.
                    savePlaylist();

                    // If we were playing, continue playing with the new list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist needs to be expanded
                expandPlaylist();
            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Successfully expanded the playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio618649_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Update the playlist and controls
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    updateTrackList();
                    updateModeIndicators();

                    // If we were playing, continue playing with the new list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Successfully saved the playlist
            } else if ("com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Successfully set the ringtone
            } else if ("com.garlabex.anaitwaromanyimbompya.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }

    /**
     * Corrects the cache information of the playlist's items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist and services
         * through it.
         */
        Audio618649 activity;

        @Override
        protected final void onCancelled() {
            // nop
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateRequired = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current list AudioItem.empty() is used, so no row matches the
                    // playing item.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.path;
                        boolean isItemEqualToCurrentItem = item.isSameItem(currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A complete entry whose file is gone or whose cache is off loses its
                            // complete flag; a DOWNLOADED entry gains the flag when its file
                            // exists and is reset to NONE otherwise.
                            if (cacheItem.complete) {
                                if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.filename))) {
                                    // The cached file is gone
                                    activity.cacheService.setItemFlag(uri, false);
                                    updateRequired = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                updateRequired = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With auto download on, queued rows that can be downloaded start
                            // downloading now.
                            if (isAutoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                // Start downloading this item
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.path);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isCurrentPlaylist || !isItemEqualToCurrentItem)) {
                                // An item that isn't being played can't be in progress
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                updateRequired = true;
                            }
                        }

                        // Reflect the service's state for the item being played
                        if (isCurrentPlaylist && isItemEqualToCurrentItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING
                                        : CacheItem.Status.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.Status.PAUSED;
                            } else {
                                // Neither playing nor paused: the row keeps the status set above.
                                continue;
                            }
                            activity.cacheService.setItemStatus(uri, status);
                            updateRequired = true;
                        }
                    }
                } else {
                    // Without the audio service only the file flags are corrected, and play
                    // statuses stay as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.path;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.complete) {
                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            updateRequired = true;
                        }
                    }
                }
            }

            return updateRequired;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds; the list is
            // redrawn once if anything changed and the task was not cancelled.
            Boolean updateRequired = (Boolean) result;
            if (!isCancelled() && updateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * BroadcastReceiver for receiving status updates from the AudioService. It is registered
     * in onStart() and unregistered in onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arrive only while the service holds our list are acted on; any other list
            // leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.garlabex.anaitwaromanyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.STATE");
                intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Shows the pause button while the track prepares and zeroes the progress and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Resets the progress and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackControls restarts the one-second progress loop.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The time display blinks while paused.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlabex.anaitwaromanyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garlabex.anaitwaromanyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; with a stopped service a non-empty text
                // becomes an empty title, unless the no-track text is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garlabex.anaitwaromanyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.garlabex.anaitwaromanyimbompya.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.extra.ERROR_MESSAGE");
                // Show the message in the currently playing text
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only once the time view has been looked up; it then stops the ticks and leaves the time
     * visible.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
