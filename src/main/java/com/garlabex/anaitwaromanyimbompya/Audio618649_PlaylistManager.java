package com.garlabex.anaitwaromanyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, in
 * onHandleIntent.
 */
public class Audio618649_PlaylistManager extends IntentService
{
    // Broadcasts
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // Actions and other constants
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager";

    // Keys for intent extras
    private static final String EXTRA_PREFIX = "com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix, distinct from the action and broadcast prefix returned by
     * getPrefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // One day
    private static final long MAX_SAVED_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Static, so the playlist is shared by every instance of this service in the process. A later
     * EXPAND or SAVE intent can use the result of an earlier LOAD even if the service was
     * destroyed in between.
     */
    private static Playlist loadedPlaylist;

    // Vars
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so these fields
     * are volatile. Nothing in this class sets cancelled back to false once it is true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast put its
     * name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio618649_PlaylistManager() {
        super("Audio618649_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, which only tests age when
     * maxAge > 0. An intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent( final Context context, final String filename ) {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Audio618649_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns null on failure, cancellation, staleness or a missing file, and the status tells the
     * cases apart. The clock is read before readFile, so read time does not add to the age.
     * Example: maxAge 86400000 with a file saved two days ago gives savedAgeMillis 172800000,
     * which is STALE. A timestamp ahead of the clock gives a negative age and is also STALE.
     */
    private Playlist loadPlaylistFile( final String filename, final long maxAge ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                final long millisNow = System.currentTimeMillis();
                loader.readFile( this, filename );
                // A cancelled read without failure returns null and leaves the status unchanged;
                // onHandleIntent then sees loader.isCancelled() and records CANCELLED_LOADING.
                if ( loader.isFailed() || loader.isCancelled() ) {
                    if ( loader.isFailed() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return playlist;
                }
                final long savedAgeMillis = millisNow - loader.timestamp;
                if ( maxAge > 0 && ( savedAgeMillis < 0 || savedAgeMillis > maxAge ) ) {
                    setStatus( PlaylistStatus.STALE );
                    return playlist;
                }
                playlist = loader.createPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // AudioService is told about the playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded( playlist );

            } catch ( @SuppressWarnings( "unused" ) final FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so this clause has to stay
                // ahead of the general one to map a missing file to NOT_FOUND.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( final IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Reads the key that setStatus writes and falls back to UNKNOWN when it has never been
     * written. valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus( final ContextWrapper wrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * A static method rather than a constant, so the static field initializers above can call it
     * while the class initializes.
     */
    public static String getPrefix() {
        return "com.garlabex.anaitwaromanyimbompya.Audio618649.PlaylistManager.";
    }

    // Package access
    static void setLoadedPlaylist( final Playlist loadedPlaylist ) {
        Audio618649_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast; with a null filename,
     * broadcastError leaves out the filename extra. The new loader is stored in the field, and
     * because status is SAVING, onDestroy leaves the write alone.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        loader = new Playlist.PlaylistLoader( playlist );
        if (loader == null) {
            return;
        }
        try {
            loader.writeFile( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( filename );

        } catch ( final IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Writes each change to preferences at once, so the static query methods in other components
     * see the worker's progress.
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        saveStatus( "STATUS", status );
    }

    private void broadcastSaved( final String filename ) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Stores the enum name, which readStatus turns back into a constant with valueOf. commit()
     * writes synchronously, so the value is on disk before the next step runs.
     */
    private void saveStatus( final String key, final PlaylistStatus status ) {
        final SharedPreferences sharedPreferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which failure occurred, for example ERROR_LOADING,
     * CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding( final ContextWrapper wrapper ) {
        return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading( final ContextWrapper wrapper ) {
        final PlaylistStatus status = readStatus( wrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( final ContextWrapper wrapper ) {
        final PlaylistStatus status = readStatus( wrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // Cancel any running loads/saves, but not during actual saving
        if ( status != PlaylistStatus.SAVING ) {
            // Skipped while SAVING so a partly written file is not interrupted. The loader is
            // cancelled by setting its state directly.
            if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any running expansion
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Method runs in its own thread!
    @Override
    protected void onHandleIntent( Intent intent ) {
        // A null intent is ignored.
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction();
        if ( ACTION_LOAD.equals( action ) ) {
            // LOADING is recorded before the filename is checked, so pollers see the attempt; each
            // later outcome overwrites it.
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_SAVED_AGE_MILLISECS_DEFAULT );

            if ( filename == null || "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            final Playlist playlist = loadPlaylistFile( filename, maxAge );
            // A cancel from any source turns the outcome into CANCELLED_LOADING, even if a
            // playlist was read.
            if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            if ( playlist != null ) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // Stored before the broadcast, so receivers that call getLoadedPlaylist get this
                // playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra( EXTRA_FILENAME, filename );
                loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                broadcastManager.sendBroadcast( loadedIntent );
                return;
            }
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Lets receivers tell a missing file (NOT_FOUND) from a stale one (STALE) or a read
            // failure (ERROR_LOADING).
            notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
            notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( notLoadedIntent );
            return;
        }

        if ( ACTION_EXPAND.equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING );
            // The loaded playlist is the source of the expansion; loadedPlaylist is later
            // replaced by the expanded one.
            Playlist playlist = loadedPlaylist;
            // Expansion needs a playlist from an earlier LOAD or from setLoadedPlaylist.
            if (playlist == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            // Get extras
            final String playlistId = playlist.id;
            // Missing ids default to 0, and Resources.getStringArray throws NotFoundException for
            // an invalid id, so the intent must carry all four.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descrResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // A null filename passes this test when the flag is set; savePlaylist then reports
            // ERROR_SAVING.
            final boolean save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

            // A cancel that arrived before expansion starts skips the resource work entirely.
            if ( cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlist.id );
                playlist = null;
            } else if ( playlist != null ) {
                // Expand the loaded playlist using the resource arrays
                final Resources res = getResources();
                if ( res == null ) {
                    playlist = null;
                } else {
                    // Create and initialize the expander with the existing playlist data
                    expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                    if ( expander != null ) {
                        final String[] files = res.getStringArray( filesResId );
                        final String[] titles = res.getStringArray( titlesResId );
                        final String[] descr = res.getStringArray( descrResId );
                        final String[] trackTypes = res.getStringArray( trackTypesResId );
                        // The volatile field is read once, so every step below uses the same
                        // expander object.
                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.author = playlist.author;
                        currentExpander.category = playlist.category;
                        currentExpander.description = playlist.description;
                        currentExpander.artwork = playlist.artwork;
                        currentExpander.path = playlist.folder;
                        // The expander was created with the source's id and title, and the other
                        // metadata is copied above, so the result keeps the same id with the
                        // tracks added.
                        playlist = currentExpander.addTracks( files, titles, descr, trackTypes ).build();
                    } else {
                        playlist = null;
                    }
                }
            }
            // A cancel from onStartCommand or onDestroy during addTracks throws away the built
            // playlist.
            if ( expander != null && expander.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistId );
                return;
            }
            if ( playlist != null ) {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService is told first, and loadedPlaylist is replaced just before the
                // EXPANDED broadcast.
                AudioService.onPlaylistExpanded( playlist );
                if ( playlist != null ) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcastManager.sendBroadcast( expandedIntent );
                }
                // With save set, the status goes EXPANDED, then SAVING, then SAVED or
                // ERROR_SAVING, and receivers get the EXPANDED broadcast before the save result.
                if ( save ) {
                    savePlaylist( playlist, filename );
                    return;
                }
                return;
            }
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
            return;
        }

        if ( ACTION_SAVE.equals( action ) ) {
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            setStatus( PlaylistStatus.SAVING );
            // If no playlist is loaded, savePlaylist changes SAVING to ERROR_SAVING and broadcasts
            // an error.
            savePlaylist( loadedPlaylist, filename );
            return;
        }

        // No work here: the CANCEL intent is still queued by super.onStartCommand and reaches this
        // point only after its flags have already taken effect.
        if ( ACTION_CANCEL.equals( action ) ) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Runs on the main thread when the intent arrives, not after the queued jobs, so a job
        // already running on the worker sees the cancel flags. stopSelf asks for shutdown, and
        // onDestroy repeats the cancellation.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
