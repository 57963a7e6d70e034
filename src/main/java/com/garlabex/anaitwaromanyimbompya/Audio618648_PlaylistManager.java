/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static readStatus,
 * isLoading, isSaving and isExpanding helpers without a service instance. The last loaded or
 * expanded playlist is kept in a static field, which EXPAND and SAVE read and which other classes
 * can get or replace. CANCEL is caught on the main thread in onStartCommand, which marks the
 * loader and expander as cancelled; the worker checks these flags after each step.
 */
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

public class Audio618648_PlaylistManager
  extends IntentService
{
  /**
   * These fields are volatile because the worker thread assigns them, while onStartCommand and
   * onDestroy read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The field lets sendErrorBroadcast include the status without reading preferences; setStatus
   * keeps it equal to the stored value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL request, and it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance between requests and is shared with
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  public Audio618648_PlaylistManager()
  {
    super("Audio618648_PlaylistManager");
  }
  
  /**
   * Sends a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
   * the extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.LOAD", null, context, Audio618648_PlaylistManager.class);
    intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the read succeeds and passes the age check, with status FRESH.
   * Otherwise it returns null and leaves status STALE, NOT_FOUND or ERROR_LOADING, or unchanged
   * after a cancel.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before the read, so the time the read takes does not count toward the
        // age.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // For example, with a max age of 86400000 ms (one day), a file stamped 25 hours ago has
          // an age of 90000000, so it is rejected as STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist before onHandleIntent stores it and sends the
          // LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled read returns null without changing status; onHandleIntent then reports it.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // This is reached only from the catch blocks, because the try block always returns.
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored string is not a constant name.
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * This is the shared prefix of every action and broadcast string that this service uses.
   */
  public static String getActionPrefix()
  {
    return "com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Status is set before the broadcast so the error intent carries ERROR_SAVING.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try
        {
          this.loader.writeFile(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSavedBroadcast(fileName);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(fileName, null);
        }
      }
    }
  }
  
  /**
   * The field is updated first, then the preference, so both hold the new status before any
   * broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void sendPlaylistSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a receiver that calls readStatus after the broadcast
        // sees this value.
        editor.commit();
      }
    }
  }
  
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING also counts as loading.
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING also counts as saving.
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent reaches onHandleIntent, so the manager is ready for every
    // broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is still reading is marked cancelled, but not while status is SAVING, so a
    // write in progress is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoading is true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the max age defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel from onStartCommand during the read takes priority over any result that
          // loadPlaylist returned.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before sending, so receivers that call getCurrentPlaylist
              // get the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is stored even when there is no current playlist; that case ends in
        // ERROR_EXPANDING with no ids.
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so that setCurrentPlaylist on another thread cannot change the source
        // partway through.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // Callers must supply all four array resource ids; the default 0 is not a valid resource
          // id for getStringArray.
          int filesResId = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME");
          // A null file name also passes this test, since "".equals(null) is false; the later
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source.id);
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                // The source's metadata is copied so the expanded playlist keeps the author,
                // category, description, artwork and folder.
                currentExpander.author = source.author;
                currentExpander.category = source.category;
                currentExpander.description = source.description;
                currentExpander.artwork = source.artwork;
                currentExpander.path = source.folder;
                expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build takes priority over a built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced and PLAYLIST_EXPANDED is
            // sent.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // Saving runs after the expanded broadcast, so status moves from EXPANDED to SAVING,
              // then SAVED or ERROR_SAVING.
              savePlaylist(expanded, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist was last loaded, expanded or set; if there is none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.garlabex.anaitwaromanyimbompya.PlaylistManager.extra.FILENAME"));
      } else {
    	  if ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.CANCEL".equals(action)) {
    	    // cancelling is handled in onStartCommand
    	 }  
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches work
    // already running on the worker thread. The CANCEL intent itself is still queued by super and
    // does nothing in onHandleIntent.
    if ((intent != null) && ("com.garlabex.anaitwaromanyimbompya.Audio618648.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf asks the system to stop the service, and onDestroy then repeats the cancellation
      // checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
