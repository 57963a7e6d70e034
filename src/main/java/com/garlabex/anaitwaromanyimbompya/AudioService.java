/*
 * Runs one MediaPlayer for the current playlist, driven by start intents that carry the action
 * strings below and by the player's prepared, completion and error callbacks. A play request for a
 * playlist other than the one held is parked in the pending fields, and the request's load intent
 * is fired. The loaded or expanded playlist comes back through the static hand-over, which posts
 * to the main thread and reaches the running service through the static instance. play() always
 * releases the old player and builds a new one, so every track starts in Preparing. setState
 * copies each state into the playlist and broadcasts it locally.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and broadcasts what it does.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";

    /**
     * Every action, extra and broadcast name is built on this prefix, so senders and receivers
     * must use exactly the same strings.
     */
    private static final String PREFIX = "com.garlabex.anaitwaromanyimbompya.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The player's state. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running service, which loaded playlists are handed to; used on the main thread only. */
    private static AudioService instance;

    /** Position in ms to start the next prepared track at. */
    public int resumePosition;

    /** Whether a paused track plays on by itself when a playlist is handed over. */
    private boolean autoResume;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Only play() enters Preparing, and only onPrepared leaves it, to Playing or Paused; stop()
     * and fail() end in Stopped.
     */
    private State state = State.Stopped;

    /** The item being played, or last played. */
    private AudioItem currentItem;

    /** Playlist id and track of a play that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * May be -1 when the request had no index; playlistArrived then never accepts a playlist,
     * because isValidIndex(-1) is false.
     */
    private int pendingIndex;

    /** Whether the track being prepared stays paused once it is prepared. */
    private boolean pauseWhenPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that the static hand-over can reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points at this service, so a newer service registered in
        // between keeps its registration.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A new play request drops any older pending one, so a playlist that arrives late for
            // the earlier request is ignored.
            pendingPlaylistId = null;
            // -1 when missing; play() then falls back to the first track in play order.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no playlist held, or a different id, the playlist must be loaded first. A
            // request without an id plays from the playlist already held.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // play once the playlist has been loaded
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // The sender supplies how the playlist is loaded. Without a load intent, the
                // request stays pending until a hand-over brings a matching playlist.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent is only logged, and the request stays pending.
                        Log.w(TAG, "Unable to load playlist " + playlistId, e);
                    }
                }
            } else if (playlist != null) {
                // Asking for the track that is already prepared resumes it instead of restarting
                // it. If it is already playing, resume() does nothing.
                if (isPrepared() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a started player can be paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // A prepare in progress can't be paused directly; the flag makes onPrepared stop
                // in Paused instead.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            // Stop also abandons a play that is waiting for its playlist.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() has already moved the current index, and it returns false at the start of
            // the list unless ALL_TRACKS repeat is set.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * A saved playlist has been loaded; called on the PlaylistManager's worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * A playlist has been expanded; called with the expanded playlist on the PlaylistManager's worker thread.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Give the playlist to the running service on the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        // The loader callbacks run on a worker thread, while every field is used on the main
        // thread, so the playlist is posted there. If no service is registered when the post runs,
        // the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(newPlaylist);
                }
            }
        });
    }

    /**
     * Take a playlist that a waiting play asked for, and play its track.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // Only a playlist with the pending id and a track at the pending index is taken. Example:
        // pending id X at index 3, and X arrives with 2 tracks, so the request stays pending. A
        // hand-over with nothing pending is ignored.
        if ((pendingPlaylistId != null) && (newPlaylist != null) && pendingPlaylistId.equals(newPlaylist.id)
                && newPlaylist.isValidIndex(pendingIndex)) {
            // Cleared first, so a second hand-over of the same playlist does not restart the
            // track.
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingIndex);
        }
    }

    /**
     * Start preparing a track of the playlist; with no valid index, the first track in play order.
     */
    private void play(int index) {
        // setCurrentIndex stores -1 for an invalid index. next() from -1 moves to position 0 of
        // the play order, which is the first track or the first shuffled one.
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        // An empty playlist returns here, with the old player and the state left untouched.
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer is held.
        releasePlayer();
        // A pause asked for during the previous track's preparation must not carry over to this
        // track.
        pauseWhenPrepared = false;
        // Computed before currentItem is replaced, so replaying the same track sends no
        // TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state is set before the broadcasts, so listeners that react to them read Preparing.
        setState(State.Preparing);
        if (trackChanged) {
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Bundled tracks are relative to the playlist's asset folder. Folder music with
                // path a.mp3 opens music/a.mp3; a null or empty folder uses the path as it is.
                String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.path : item.path;
                // try-with-resources closes the asset descriptor once setDataSource has taken its
                // offset and length.
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.path);
            }
            // Preparation runs asynchronously; onPrepared or onError continues from here.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to open " + item.path, e);
            fail();
        }
    }

    /**
     * Continue a paused track.
     */
    private void resume() {
        // Only a paused player is started; in Preparing, Playing or Stopped nothing happens.
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Stop and tell the listeners that the current track can't be played.
     */
    private void fail() {
        stop();
        // The message names the track that failed, using currentItem as play() set it.
        String message = getString(R.string.error_unable_to_play_track, currentItem.title);
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries a copy of the player state, kept in step on every change.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 for this service.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so a receiver's IntentFilter must list
        // that category too to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A saved position is applied once and then cleared, so later tracks start from 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A pause arrived while preparing. The prepared player stays unstarted but counts as
        // Paused, so resume() can start it.
        if (pauseWhenPrepared) {
            setState(State.Paused);
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK repeat, next(AUTOMATIC) keeps the same index, so the track replays
        // through a new player. At the end of the list without ALL_TRACKS, playback stops.
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Media error " + what + ", " + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Take a playlist to play from; a paused track plays on if auto resume is set.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // When autoResume is set, a paused track plays on whenever any playlist is handed over.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (autoResume) {
            resume();
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 when unknown. */
    public int getCurrentPosition() {
        // The player is asked only once it is prepared; in Preparing or Stopped the answer is -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track is played from a URL. */
    public boolean isStreaming() {
        // A track counts as streaming if it is remote or if its type is a live stream.
        return (currentItem != null) && (currentItem.isRemote() || currentItem.type.isLiveStream());
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast goes out only when a seek was actually made.
            player.seekTo(position);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults of a new playlist are reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
