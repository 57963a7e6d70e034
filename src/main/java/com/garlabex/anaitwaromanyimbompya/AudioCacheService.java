package com.garlabex.anaitwaromanyimbompya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache and runs its downloads
 */
public class AudioCacheService
		extends Service
		implements ServiceCallback
{
	// Configuration keys
	private static final String AUDIO_CACHE_SERVICE_PREFS = "AudioCacheService";
	// Notification channel of the download notification
	private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";
	// Actions we respond to
	private static final String AUDIO_CACHE_ACTION_START                       = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.START";
	private static final String AUDIO_CACHE_ACTION_SAVE_CACHE                  = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.SAVE_CACHE";
	private static final String AUDIO_CACHE_ACTION_LOAD_CACHE                  = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.LOAD_CACHE";
	private static final String AUDIO_CACHE_ACTION_SET_ITEM                    = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.SET_ITEM";
	private static final String AUDIO_CACHE_ACTION_DOWNLOAD                    = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_ACTION_DELETE                      = "com.garlabex.anaitwaromanyimbompya.AudioCache.action.DELETE";
	// Broadcast intent actions and parameters
	public static final  String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE         = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final  String AUDIO_CACHE_BROADCAST_DOWNLOADING             = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.DOWNLOADING";
	public static final  String AUDIO_CACHE_BROADCAST_DOWNLOADED              = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.DOWNLOADED";
	public static final  String AUDIO_CACHE_BROADCAST_DELETED                 = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.DELETED";
	public static final  String AUDIO_CACHE_BROADCAST_ERROR                   = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.ERROR";
	public static final  String AUDIO_CACHE_BROADCAST_STATUS_CHANGE           = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.STATUS_CHANGE";
	public static final  String AUDIO_CACHE_BROADCAST_SAVED                   = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.SAVED";
	public static final  String AUDIO_CACHE_BROADCAST_LOADED                  = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.LOADED";
	public static final  String AUDIO_CACHE_BROADCAST_CANCELLED               = "com.garlabex.anaitwaromanyimbompya.AudioCache.broadcast.CANCELLED";
	/**
	 * These extra names are shared by the downloader, saver and loader intents and by this
	 * service's own broadcasts, so renaming one breaks matching on both sides.
	 */
	public static final  String AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI           = "com.garlabex.anaitwaromanyimbompya.extra.FROM_URI";
	public static final  String AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH            = "com.garlabex.anaitwaromanyimbompya.extra.TO_PATH";
	public static final  String AUDIO_CACHE_BROADCAST_EXTRA_ERROR_MESSAGE      = "com.garlabex.anaitwaromanyimbompya.extra.ERROR_MESSAGE";
	public static final  String AUDIO_CACHE_BROADCAST_EXTRA_FILE               = "com.garlabex.anaitwaromanyimbompya.extra.FILE";
	public static final  String AUDIO_CACHE_BROADCAST_EXTRA_FILENAME           = "com.garlabex.anaitwaromanyimbompya.extra.FILENAME";
	// Intent extras shared with the helper services
	private static final String AUDIO_CACHE_EXTRA_STATUS                       = "com.garlabex.anaitwaromanyimbompya.extra.STATUS";
	/**
	 * Carries the currentFilename of the requesting instance; receivers compare it to decide
	 * whether a broadcast is theirs.
	 */
	private static final String AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME         = "com.garlabex.anaitwaromanyimbompya.extra.AUDIO_CACHE_FILENAME";
	private static final String AUDIO_CACHE_EXTRA_KEY                          = "com.garlabex.anaitwaromanyimbompya.extra.KEY";
	private static final String AUDIO_CACHE_EXTRA_PATH                         = "com.garlabex.anaitwaromanyimbompya.extra.PATH";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY                     = "com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT              = "com.garlabex.anaitwaromanyimbompya.extra.AUTOPLAY_INTENT";
	private static final String AUDIO_CACHE_EXTRA_ACCEPT_HEADER                = "com.garlabex.anaitwaromanyimbompya.extra.ACCEPT_HEADER";
	private static final String AUDIO_CACHE_EXTRA_TIMESTAMP                    = "com.garlabex.anaitwaromanyimbompya.extra.TIMESTAMP";
	private static final String AUDIO_CACHE_EXTRA_OVERWRITE                    = "com.garlabex.anaitwaromanyimbompya.extra.OVERWRITE";
	private static final String AUDIO_CACHE_EXTRA_UNACCEPTABLE_MIME_TYPES      = "com.garlabex.anaitwaromanyimbompya.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String AUDIO_CACHE_EXTRA_MERGE_AND_DELETE             = "com.garlabex.anaitwaromanyimbompya.extra.MERGE_AND_DELETE";
	private static final String AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED              = "com.garlabex.anaitwaromanyimbompya.extra.ONLY_IF_CHANGED";
	private static final String AUDIO_CACHE_EXTRA_PROGRESS_BYTES               = "com.garlabex.anaitwaromanyimbompya.extra.PROGRESS_BYTES";
	private static final String AUDIO_CACHE_EXTRA_TOTAL_BYTES                  = "com.garlabex.anaitwaromanyimbompya.extra.TOTAL_BYTES";
	// File downloader actions and broadcasts
	private static final String DOWNLOADER_ACTION_CANCEL                       = "com.garlabex.anaitwaromanyimbompya.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING               = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED                = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_PROGRESS                  = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED                 = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR                     = "com.garlabex.anaitwaromanyimbompya.FileDownloader.broadcast.ERROR";
	// Audio cache saver broadcasts
	private static final String SAVER_BROADCAST_SAVED                          = "com.garlabex.anaitwaromanyimbompya.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED                      = "com.garlabex.anaitwaromanyimbompya.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR                          = "com.garlabex.anaitwaromanyimbompya.AudioCacheSaver.broadcast.ERROR";
	// Audio cache loader broadcasts
	private static final String LOADER_BROADCAST_LOADED                        = "com.garlabex.anaitwaromanyimbompya.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND                = "com.garlabex.anaitwaromanyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED                     = "com.garlabex.anaitwaromanyimbompya.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR                         = "com.garlabex.anaitwaromanyimbompya.AudioCacheLoader.broadcast.ERROR";
	// Audio cache updater action and broadcasts
	private static final String UPDATER_ACTION_SET_DOWNLOADED                  = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_SAVED                        = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED                    = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR                        = "com.garlabex.anaitwaromanyimbompya.AudioCacheUpdater.broadcast.ERROR";
	// Maximum audio cache capacity in number of urls (default)
	private static final int    AUDIO_CACHE_CAPACITY_DEFAULT   = 1024;
	private static final String AUDIO_CACHE_EXTRA_ACCEPT_AUDIO = "audio/*";
	// Map of registered caches keyed by filename
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	// Shared preferences key prefix of cache files that were not found
	private static final String AUDIO_CACHE_SHARED_PREF_NOTFOUND_PFX   = "notfound_";
	// Number of downloads shown in the foreground notification
	private              int    activeDownloads                        = 0;
	// Current file associated with cache content
	private String currentFilename = "";
	// Filename of a load waiting for the running save to finish
	private String pendingFilename = "";
	private NotificationManager         notificationManager   = null;
	private NotificationCompat.Builder  notificationBuilder   = null;
	private long                        lastSaveTime          = 0L;
	private long                        lastChangeTime        = 0L;
	/**
	 * Empty while no save runs; set by startSaver and cleared by the saver receiver.
	 */
	private String                      savingFilename;
	/**
	 * Empty while no load runs; set by loadCache and cleared by the loader receiver.
	 */
	private String                      loadingFilename;
	/**
	 * Null whenever no downloads are pending.
	 */
	private Set<String>                 pendingDownloads;
	LocalBroadcastManager               broadcastManager      = null;
	private StatusCallback              listener              = null;
	private FileDownloaderReceiver      downloaderReceiver    = null;
	private AudioCacheSaverReceiver     saverReceiver         = null;
	private AudioCacheLoaderReceiver    loaderReceiver        = null;
	private AudioCacheUpdaterReceiver   updaterReceiver       = null;
	/**
	 * Callback from cache entry map
	 */
	private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public final void onFileDeleted(String key, String filePath, boolean deleted)
		{
			// A false flag is reported as a failure to delete the file at filePath, not as a
			// deletion.
			if (deleted)
			{
				AudioCacheService.this.broadcastDeleted(key, filePath);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	// Our main cache map, registered in the static map above for static access.
	private AudioCacheMap               cache                 = new AudioCacheMap(getDefaultCapacity(), this.cacheListener);
	/**
	 * Callback from cache entry map
	 */
	private StatusCallback statusListener = new StatusCallback()
	{
		@Override
		public final void onStatusChange(final String file, final CacheItem.Status status)
		{
			// Note the time of this change, which lets us know we have unsaved changes
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			// Broadcast our status change
			AudioCacheService.this.broadcastStatusChange(file, status);
			// Also notify anyone bound to this service
			if (AudioCacheService.this.listener != null)
			{
				AudioCacheService.this.listener.onStatusChange(file, status);
			}
		}
	};

	/**
	 * Receiver for audio cache updater broadcasts
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Updater broadcasts carry the cache key in the KEY extra, unlike downloader
			// broadcasts, which use FROM_URI.
			final String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					final String toPath = intent.getStringExtra(AUDIO_CACHE_EXTRA_PATH);
					// If instructed, dispatch the playback intent now
					if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false))
					{
						// Fetch the associated playback intent
						final PendingIntent autoplay = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
						if (autoplay != null)
						{
							try
							{
								autoplay.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					// If this was one of our pending downloads, we remove it from our list and broadcast
					// a DOWNLOADED intent on completion
					if (isPending(fromUri))
					{
						// The set is set back to null once empty, so null and empty both mean no
						// pending downloads.
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						// Update notification on last pending download, and save cache
						if (--AudioCacheService.this.activeDownloads <= 0)
						{
							// The count is clamped at zero so an unexpected completion cannot
							// drive it negative. Reaching zero saves any unsaved changes and
							// removes the foreground notification. The same rule applies in every
							// completion branch below.
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						// Otherwise, this was started by a different cache service instance and
						// we should broadcast our DOWNLOADED status, but not use the notifications
						// or foreground-service methods to alter its state.
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				// Cancellations of keys this instance is not waiting on are dropped without any
				// broadcast.
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Remove from our pending downloads list and update the notification if the last one
					if (isPending(fromUri))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (--AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Remove from our pending downloads list and update the notification if the last one
					if (isPending(fromUri))
					{
						// Remove from our pending downloads list if this belonged to us
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (--AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver for file downloader broadcasts
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// See if this intent came from our service instance
			final String filename = intent.getStringExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
			// This will be our instance if intent contains our filename
			final boolean ours = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
			// Every branch below acts only when the broadcast is ours or the key is in the current
			// cache map. ours holds when the request carried this instance's currentFilename, and
			// that includes the case where both are empty.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
				// Items present in this cache map are marked pending even if this instance did not
				// start them, so their completion takes the pending path below.
				if (fromUri != null && fromUri.length() > 0 && (ours || AudioCacheService.this.cache.containsItem(fromUri)))
				{
					final String toPath = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH);
					// Update the status of this item in our cache map
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Add this item to our pending downloads list
					AudioCacheService.this.addPendingDownload(fromUri);
					// Broadcast our status change and also broadcast the event for other cache instances
					AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// For one broadcast both this block and the forwarding block below can run:
					// this one when the key is known to this cache map, the one below when the
					// request came from a different cache file.
					if (ours || AudioCacheService.this.cache.containsItem(fromUri))
					{
						final String toPath = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH);
						// Notify our cache map of our status as "downloaded"
						AudioCacheService.this.cache.setDownloaded(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// If instructed, dispatch the playback intent now
						if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false))
						{
							// Fetch the associated playback intent
							final PendingIntent autoplay = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
							if (autoplay != null)
							{
								try
								{
									autoplay.send();
								}
								catch (final PendingIntent.CanceledException ignored)
								{
								}
							}
						}
						// If this was one of our downloads, we remove it from our list and broadcast a DOWNLOADED
						// intent on completion.
						boolean isPending = ours || isPending(fromUri);
						// The pending check above has to be taken before this removal, since
						// isPending reads the same set and would return false once the key is
						// gone.
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						// Broadcast our status change and also broadcast the event for other cache instances
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						// If this was one of our pending downloads, we should update this in the notification
						// and bump down our running count
						if (isPending)
						{
							// Update our notification status
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// Tell any other cache service instances to set this flag if it isn't ours
					if (!ours)
					{
						// Forwarding needs the originating cache filename, the key and the target
						// path. A broadcast missing any of them updates nothing.
						final String toPath = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0)
						{
							// Ask the cache updater to mark this item as downloaded in the cache file it belongs to
							final Intent update = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// Copy the extras so we can pass along AUTOPLAY and related extras
							if (intent != null)
							{
								// The original extras are copied first so that the three puts
								// below win over any extras of the same name in the copied set.
								update.putExtras(intent.getExtras());
							}
							update.putExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, filename);
							update.putExtra(AUDIO_CACHE_EXTRA_KEY, fromUri);
							update.putExtra(AUDIO_CACHE_EXTRA_PATH, toPath);
							// On Android 8.0 and later a service started this way must call
							// startForeground soon after starting, or the system stops it with an
							// error.
							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (ours || AudioCacheService.this.cache.containsItem(fromUri)))
				{
					// We received another progress update for a download, update our notification
					final long progressBytes = intent.getLongExtra(AUDIO_CACHE_EXTRA_PROGRESS_BYTES, 0L);
					final long totalBytes = intent.getLongExtra(AUDIO_CACHE_EXTRA_TOTAL_BYTES, 0L);
					final String toPath = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH);
					String fileName = "";
					if (toPath != null)
					{
						// Example: "/x/y/song.mp3" gives "song.mp3" and "x\\song.mp3" gives
						// "song.mp3". "a/b\\c" gives "b\\c", since a backslash is only looked for
						// when there is no slash. A path with no separator is used whole.
						int pos = toPath.lastIndexOf('/');
						if (pos < 0)
						{
							pos = toPath.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							fileName = toPath.substring(pos + 1);
						}
						else
						{
							fileName = toPath;
						}
					}
					// With a total of 0, as when the extra is missing, setProgress(0, 0, false)
					// removes the progress bar instead of showing one.
					final Notification progress = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
					// The same id as startForeground replaces the foreground notification in place
					// rather than adding a second one.
					AudioCacheService.this.notificationManager.notify(
							R.id.audio_download_notification,
							progress);
				}
			}
			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (ours || AudioCacheService.this.cache.containsItem(fromUri)))
				{
					// Notify our cache map of our status as "cancelled"
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// Remove from our pending downloads list and update the notification if the last one
					if (ours || isPending(fromUri))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (--AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (ours || AudioCacheService.this.cache.containsItem(fromUri)))
				{
					// Notify our cache map of our status as "error"
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
					final String message = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0)
					{
						// Broadcast the error with its message and the affected item
						final Intent error = new Intent();
						error.setAction(AUDIO_CACHE_BROADCAST_ERROR);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_ERROR_MESSAGE, message);
						error.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILE, fromUri);
						AudioCacheService.this.broadcastManager.sendBroadcast(error);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
					// Remove from our pending downloads list and update the notification if the last one
					if (ours || isPending(fromUri))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						if (--AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver for audio cache saver broadcasts
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Saver results are matched against savingFilename; results for any other file are
			// ignored.
			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Note the time of this save
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					// Broadcast our status
					AudioCacheService.this.broadcastSaved(filename);
					// Clear our savingFilename
					AudioCacheService.this.savingFilename = "";
					// If a load is waiting for this save, start it now
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						// Load the pending filename and clear it
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						// loadCache clears pendingFilename only when it actually starts a load.
						// Clearing it here also drops a pending name that loadCache skipped
						// because that file is already loading.
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Broadcast our status
					AudioCacheService.this.broadcastCancelled(filename);
					// Clear our savingFilename
					AudioCacheService.this.savingFilename = "";
					// If a load is waiting for this save, start it now
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						// Load the pending filename and clear it
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Broadcast our status
					AudioCacheService.this.broadcastError();
					// Clear our savingFilename
					AudioCacheService.this.savingFilename = "";
					// If a load is waiting for this save, start it now
					if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
					{
						// Load the pending filename and clear it
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver for audio cache loader broadcasts
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					boolean success = false;
					if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false))
					{
						// This is a merge and delete, so copy cache content to our current cache
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename))
						{
							// Try to retrieve the cache map from our registry
							final AudioCacheMap map = lookupCache(filename);
							if (map != null)
							{
								// Copy the cache map listener
								map.deleteListener = AudioCacheService.this.cacheListener;
								// Set the status callback on this cache map to us
								map.statusCallback = AudioCacheService.this.statusListener;
								// Merge the loaded map with our current map
								if (map != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
								{
									// merge is called on the loaded map with the old current map,
									// and the loaded map then becomes the current cache.
									map.merge(AudioCacheService.this.cache);
								}
								// Now use this cache map as our current cache
								AudioCacheService.this.cache = map;
								// Register the merged cache under our current filename
								registerCache(AudioCacheService.this.currentFilename, cache);
								// Now delete the saved cache file for the merged content
								final File mergeFile = getFileStreamPath(filename);
								final String path = mergeFile.getAbsolutePath();
								if (mergeFile.exists())
								{
									// Execute file delete task for our saved cache
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean result)
										{
											// Nothing to do once the merged file is gone
										}
									}).execute(path);
								}
								// Mark this item as not-found in shared prefs
								markNotFound(AudioCacheService.this, filename);
								// Remove this filename from our registry, since the file no longer exists
								if (filename != null && filename.length() > 0 && cacheRegistry != null)
								{
									cacheRegistry.remove(filename);
								}
								// Note that we completed the merge
								success = true;
							}
						}
						// success stays false when the registry has no map for the file or the
						// file is the current one. In that case nothing changes and no LOADED
						// broadcast is sent.
						if (success)
						{
							// Note the time of this change, which lets us know we have unsaved changes
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							// Broadcast our status
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else if (filename.equals(AudioCacheService.this.currentFilename))
					{
						// This was a normal load, and the filename matches our active filename,
						// so expose the loaded content of the cache map
						selectCache(filename, true);
						// Clear our pending filename if it was this file
						if (filename.equals(AudioCacheService.this.pendingFilename))
						{
							AudioCacheService.this.pendingFilename = "";
						}
						// Note the time of this change, which lets us know we have unsaved changes
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						// Broadcast our status
						AudioCacheService.this.broadcastLoaded(filename);
						// Clear our loadingFilename
						AudioCacheService.this.loadingFilename = "";
					}
					else if (filename.equals(AudioCacheService.this.loadingFilename))
					{
						// A load of a file that is no longer the current one ends here, so a later
						// load of that file is not skipped
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					// Broadcast our status
					AudioCacheService.this.broadcastCancelled(filename);
					// Clear our loadingFilename
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				// If this was a merge, mark this as not-found in shared preferences so we don't
				// bother to merge it again.
				if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false))
				{
					// Only merge sources are marked not found; a missing file for a normal load
					// just reports an error.
					markNotFound(AudioCacheService.this, filename);
				}
				// Otherwise this wasn't a merge, so it's our load and filename should match the
				// active loading file name
				else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					// Broadcast our status
					AudioCacheService.this.broadcastError();
					// Clear our loadingFilename
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
				// Errors of a merge and delete are ignored, since the file wasn't ours to begin with
				if (!intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)
						&& filename != null && filename.equals(AudioCacheService.this.loadingFilename))
				{
					// Broadcast our status
					AudioCacheService.this.broadcastError();
					// Clear our loadingFilename
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	/**
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get the notification manager
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create our notification channel (required for Android 8.0+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel that already exists only updates its name and keeps the user's
			// settings, so doing it on every onCreate does not reset them. IMPORTANCE_LOW shows
			// the notification without sound.
			final NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Set some attributes of our notification channel
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// Make sure we have a cache map of our own
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getDefaultCapacity(), this.cacheListener);
		}
		// Set the status callback on this cache map to us
		cache.statusCallback = this.statusListener;

		// Register receiver for file downloader broadcasts
		if (this.downloaderReceiver == null)
		{
			final IntentFilter downloaderIntentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				// Registered with LocalBroadcastManager, so only broadcasts sent through the same
				// local manager in this process reach these receivers.
				this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
			}
		}

		// Register receiver for audio cache saver broadcast intents
		if (this.saverReceiver == null)
		{
			final IntentFilter saverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
				this.savingFilename = "";
			}
		}

		// Register receiver for audio cache loader broadcast intents
		if (this.loaderReceiver == null)
		{
			final IntentFilter loaderIntentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
				this.loadingFilename = "";
			}
		}

		// Register receiver for audio cache updater broadcast intents
		if (this.updaterReceiver == null)
		{
			final IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updaterIntentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			updaterIntentFilter.addAction(UPDATER_BROADCAST_ERROR);
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Destroy the service
	 */
	@Override
	public void onDestroy()
	{
		// Unregister our receivers since we will no longer be handling or forwarding these messages
		if (this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFilename here lets the final saveIfChanged below start a save even
			// while an earlier save of the same file is still running. With the saver receiver
			// already unregistered, this instance never sees the result of that save.
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Save any pending changes in the cache
		saveIfChanged();
		// The registry still holds the map that startSaver registered, so dropping this.cache here
		// does not lose the map being saved.
		if (cache != null)
		{
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * AudioCacheService onStartCommand implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals(AUDIO_CACHE_ACTION_START))
		{
			// Nothing to do beyond starting the service
		}
		// Save the cache if we have unsaved changes
		else if (AUDIO_CACHE_ACTION_SAVE_CACHE.equals(action))
		{
			// Fetch the filename to which to save the cache, if provided
			String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
			// A missing or empty filename falls back to currentFilename, for example "a.cache". If
			// both are empty, startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			// See if we are checking for any changes before saving again
			final boolean onlyIfChanged = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save always starts, subject to the duplicate check in
			// startSaver.
			if (!onlyIfChanged || this.hasUnsavedChanges())
			{
				saveFile(filename);
			}
		}
		// Load the cache if we have a filename provided
		else if (AUDIO_CACHE_ACTION_LOAD_CACHE.equals(action))
		{
			// Fetch the filename from which to load the cache
			String filename = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME);
			// Same fallback as for saving. An empty result is ignored by loadCache.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
			{
				filename = this.currentFilename;
			}
			loadCache(filename);
		}
		else if (AUDIO_CACHE_ACTION_SET_ITEM.equals(action))
		{
			// Nothing to do for this action
		}
		else if (AUDIO_CACHE_ACTION_DOWNLOAD.equals(action))
		{
			// Fetch the cache key path from the intent
			final String fromUri = intent.getStringExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
			// See if we are overwriting an existing item in the cache
			final boolean overwrite = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_OVERWRITE, false);
			// See if we are dispatching playback intent on completion
			final boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
			// Fetch the pending intent to dispatch on download
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
			this.downloadCache(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (AUDIO_CACHE_ACTION_DELETE.equals(action))
		{
			// Fetch the cache key path from the intent
			final String fromUri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI);
			this.deleteCache(fromUri);
		}

		// Don't restart the service after it has been killed
		return Service.START_NOT_STICKY;
	}

	/**
	 * AudioCacheService onTaskRemoved implementation
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	static int getDefaultCapacity()
	/** Returns the default audio cache map maximum capacity */
	{
		return AUDIO_CACHE_CAPACITY_DEFAULT;
	}

	private boolean hasUnsavedChanges()
	/** Returns true if there are unsaved changes in the cache map */
	{
		// Both times are wall-clock milliseconds. Example: a change at 1000 and a save at 1000
		// count as saved; a change at 1001 counts as unsaved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void selectCache(String filename, boolean merge)
	/** Use the given cache for the provided filename */
	{
		// Try to retrieve the cache map from our registry
		final AudioCacheMap map = lookupCache(filename);
		// A missing registry entry starts from a new map, registers it, and asks the loader to
		// fill it. With merge, the old map's content is copied into the new one.
		if (map == null)
		{
			final AudioCacheMap previous = this.cache;
			// Create a new audio cache map
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.cacheListener);
			if (merge && previous != null)
			{
				this.cache.merge(previous);
			}
			// Set the status callback on this cache map to us
			this.cache.statusCallback = this.statusListener;
			// Register this new audio cache map with our AudioCacheService
			registerCache(filename, cache);
			// Load the cache from disk. This will generate the loaded broadcast either way, and the receiver
			// will no-op if it wasn't ours to merge.
			this.loadCache(filename);
		}
		else
		{
			// Copy the cache map listener
			map.deleteListener = this.cacheListener;
			// Set the status callback on this cache map to us
			map.statusCallback = this.statusListener;
			// Merge the loaded map with our current map
			if (merge && this.cache != null && map != this.cache)
			{
				map.merge(this.cache);
			}
			// Now expose this cache map as our current cache
			this.cache = map;
		}
		// Update our active filename immediately
		this.currentFilename = filename;
	}

	/**
	 * Mark the given audio cache file name as not found and not containing a valid cache map
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Mark this item as not-found in shared preferences so we don't
			// bother to load it again.
			final SharedPreferences preferences = context.getSharedPreferences(
					AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Key example: "notfound_" plus "b.cache" gives "notfound_b.cache". apply
					// writes to disk in the background.
					editor.putBoolean(AUDIO_CACHE_SHARED_PREF_NOTFOUND_PFX + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String filename)
	/** Returns true if the given audio cache filename was marked not found */
	{
		boolean result = false;
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences preferences = context.getSharedPreferences(
					AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				result = preferences.getBoolean(AUDIO_CACHE_SHARED_PREF_NOTFOUND_PFX + filename, false);
			}
		}
		return result;
	}

	/**
	 * Register the given audio cache map for our filename in a static map
	 */
	static public void registerCache(String filename, AudioCacheMap cache)
	{
		// Null or empty filenames are ignored; the registry map is created on first use.
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry == null)
			{
				// ConcurrentHashMap rejects null keys and values. For that reason a null cache is
				// turned into a removal below, and empty or null filenames are never stored.
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null)
			{
				// Store this cache in our registry map
				if (cache != null)
				{
					cacheRegistry.put(filename, cache);
				}
				// Otherwise remove this entry
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Look up the given audio cache map for our filename in our static map
	 */
	static public AudioCacheMap lookupCache(String filename)
	{
		AudioCacheMap cache = null;
		// Returns null for an empty name, an unknown name, or before anything was registered.
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry != null)
			{
				// Look up this cache in our registry
				cache = cacheRegistry.get(filename);
			}
		}
		return cache;
	}

	private void saveFile(String filename)
	/** Save the current audio cache to disk for the given file name */
	{
		this.startSaver(filename, this.cache);
	}

	private void saveCurrentCache()
	/** Register and save the current audio cache under the current file name */
	{
		// startSaver registers again under the same name, so the registry entry always matches the
		// map being saved.
		registerCache(this.currentFilename, this.cache);
		saveFile(this.currentFilename);
	}

	void loadCache(String filename)
	/** Load the audio cache from disk for the given file name */
	{
		// Ignore empty names and avoid repeating a load already in progress
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
		{
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
			// Set before the loader starts, so a repeated request for the same file is dropped
			// until a loader broadcast clears this name.
			this.loadingFilename = filename;
			startService(loader);
			// Clear the pending filename if it was this one
			if (filename.equals(this.pendingFilename))
			{
				this.pendingFilename = "";
			}
		}
	}

	/** Load the given cache file to merge it into the current cache and delete it afterwards */
	public final void mergeCache(String filename)
	{
		// filename must not be null. Empty names, names marked not found and the current file are
		// skipped. loadingFilename is left untouched here; the loader receiver tells merge results
		// apart by the MERGE_AND_DELETE extra on the broadcast.
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(this.currentFilename))
		{
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
			loader.putExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, true);
			startService(loader);
		}
	}

	/** Make the given file name the current one, saving the cache of the previous one */
	public final void selectFile(String filename)
	{
		// filename must not be null. An empty name is ignored, and selecting the current file
		// again is a no-op.
		if (filename.length() > 0)
		{
			if (this.cache != null)
			{
				if (filename.equals(this.currentFilename))
				{
					return;
				}
				// Without a current file the current content is merged into the selected cache
				if (this.currentFilename == null || this.currentFilename.length() <= 0)
				{
					// With no current file, the content gathered so far is merged into the
					// selected file's cache instead of being saved under a name.
					selectCache(filename, true);
					return;
				}
				// The old map is registered under the old name and saved before switching, so
				// lookupCache can return it when that file is selected again. The new file's map
				// is then used without merging.
				saveCurrentCache();
			}
			selectCache(filename, false);
		}
	}

	final void broadcastLoaded(String filename)
	/**
	 * Send a broadcast intent that the given cache file has loaded
	 */
	{
		// Put together our response intent
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add results to request extras
		intent.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
		// Widely broadcast this message
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	/** Send a broadcast intent that the given cache file has cancelled */
	{
		// Put together our response intent
		final Intent cancelled = new Intent();
		cancelled.setAction(AUDIO_CACHE_BROADCAST_CANCELLED);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		// Add results to request extras
		cancelled.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
		// Widely broadcast this message
		this.broadcastManager.sendBroadcast(cancelled);
	}

	void broadcastSaved(String filename)
	/** Send a broadcast intent that the given filename has saved */
	{
		// Put together our response intent
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.AUDIO_CACHE_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add results to request extras
		intent.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
		// Widely broadcast this message
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	/** Send a broadcast error message intent about the given audio cache error */
	{
		// Put together our response intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include the message and the affected item
		intent.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FILE, fromUri);
		// Widely broadcast this message
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	/** Send a broadcast error intent without information about the source */
	{
		// Put together our response intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FILE, "");
		// Widely broadcast this message
		this.broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	/**
	 * Send a broadcast intent that the given cache record/file is downloading
	 */
	{
		// Put together our status change intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH, toPath);
		// Broadcast this intent to notify all interested parties about the new status
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	/**
	 * Send a broadcast intent that the given cache record/file was downloaded
	 */
	{
		// Put together our status change intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH, toPath);
		// Broadcast this intent to notify all interested parties about the new status
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send a broadcast intent that the given cache record/file has changed status
	 */
	void broadcastStatusChange(String fromUri, final CacheItem.Status status)
	{
		// Put together our status change intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels by enum constant name, so renaming a CacheItem.Status constant
		// changes what receivers see.
		intent.putExtra(AUDIO_CACHE_EXTRA_STATUS, status.name());
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FILE, fromUri);
		// Broadcast this intent to notify all interested parties about the new status
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	/**
	 * Send a broadcast intent that the audio cache file at the given path was deleted
	 */
	{
		// Put together our status change intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH, toPath);
		// Broadcast this intent to notify all interested parties about the new status
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveIfChanged()
	/** Save the cache if it has un-saved changes */
	{
		// See if we have unsaved changes and should save them
		if (hasUnsavedChanges())
		{
			// With no current filename startSaver ignores the request and the changes stay marked
			// unsaved.
			saveFile(this.currentFilename);
		}
	}

	final boolean isPending(String fromUri)
	/** Returns true if the given record belonged to us and was pending */
	{
		// Ignore null parameter
		boolean result = false;
		// Return true if non-null and in the pending downloads
		if (this.pendingDownloads != null && fromUri != null)
		{
			result = this.pendingDownloads.contains(fromUri);
		}
		return result;
	}

	private void addPendingDownload(String fromUri)
	/**  Add to the set of pending downloads */
	{
		// Add this item to our list of pending downloads
		if (this.pendingDownloads == null)
		{
			// The set is created on first add and set back to null by the receivers when it
			// empties.
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(fromUri);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	/**
	 * Send a broadcast intent that the given cache record/file is already in the cache
	 */
	{
		// Put together our already in cache intent
		final Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
		intent.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH, toPath);
		// Broadcast this intent to notify all interested parties about the new status
		this.broadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	/** Returns the builder for the foreground service persistent notification */
	{
		if (this.notificationBuilder == null)
		{
			// Configure the notification
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/** Start a foreground-service saver task for the given cache  */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Don't allow duplicate saves of the current filename in progress
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename))
		{
			// Create a new saver task
			final Intent saver = new Intent(this
					, AudioCacheSaver.class);
			// Register the cache map we are saving against the given filename just before we save it,
			// so the saver finds it by the filename.
			registerCache(filename, cache);
			saver.putExtra(AudioCacheService.AUDIO_CACHE_BROADCAST_EXTRA_FILENAME, filename);
			this.savingFilename = filename;
			// The saver is started as a foreground service, so it is held to the same rule of
			// calling startForeground soon after starting.
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/** Download the given cache item  */
	public final boolean downloadCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key already pending returns true without a new notification or a second download.
		if (isPending(fromUri))
		{
			// No-op tell caller this is now queued/in progress
			return true;
		}
		else
		{
			// Make sure our cache map is valid
			if (this.cache != null && fromUri != null && fromUri.length() > 0)
			{
				// If we are not overwriting, see if this record is already in
				// the cache and with a file that exists
				if (!overwrite && cache.isDownloaded(fromUri))
				{
					// Fetch the full path of the file on disk
					final String fileName = cache.getPath(fromUri);
					final File file = new File(fileName);
					// A record flagged as downloaded whose file is gone falls through to a fresh
					// download.
					if (file.exists())
					{
						// Update our cache record to have this status
						cache.setStatus(fromUri, CacheItem.Status.READY);
						// Broadcast that this item already exists in the cache
						broadcastAlreadyInCache(fromUri, fileName);
						// No-op tell caller this is complete
						return true;
					}
				}
				// If we have a network connection, send out the intent
				if (NetworkUtils.isConnected())
				{
					// Mark this item as queued
					cache.setStatus(fromUri, CacheItem.Status.QUEUED);
					// Make sure the directory of the cache files exists
					final File path = new File(this.cache.getDirectory());
					// mkdirs returns false when the directory already exists, so its result is not
					// used as a failure signal.
					path.mkdirs();
					// Build the path of the file for this cache item
					final String filePath = this.cache.buildPath(fromUri);
					// Save this path for later matching
					this.cache.setPath(fromUri, filePath);
					// Generate an intent for the FileDownloader
					final Intent download = new Intent(this, FileDownloader.class);
					download.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
					download.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_TO_PATH, this.cache.getPath(fromUri));
					// The accept header asks only for audio content; text/html responses are also
					// listed as unacceptable below.
					download.putExtra(AUDIO_CACHE_EXTRA_ACCEPT_HEADER, AUDIO_CACHE_EXTRA_ACCEPT_AUDIO);
					// Add the autoplay and autoplay intent parameters
					download.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, autoplay);
					// Include the filename of the cache map that made this download request
					download.putExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
					download.putExtra(AUDIO_CACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null)
						download.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					// The downloader never overwrites an existing file
					download.putExtra(AUDIO_CACHE_EXTRA_OVERWRITE, false);
					// Add some safety by skipping these mime types
					final ArrayList<String> rejected = new ArrayList<String>();
					rejected.add("text/html");
					download.putStringArrayListExtra(AUDIO_CACHE_EXTRA_UNACCEPTABLE_MIME_TYPES, rejected);
					// Start our status update notification with an indeterminate progress
					final Notification progress = getNotificationBuilder()
							.setContentText("")
							.build();
					this.showForegroundNotification(progress);
					// Start the download
					this.startService(download);
					// Add this item to our pending downloads
					addPendingDownload(fromUri);
					// Tell caller that we started the transaction
					return true;
				}
			}
		}
		// Tell caller we were unable to proceed
		return false;
	}

	/** Delete the file of the given entry in the cache */
	public final boolean deleteCache(final String fromUri)
	{
		if (this.cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Only a record that is in the cache has a file to delete
			if (cache.isDownloaded(fromUri))
			{
				// Fetch the path of the file on disk
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0)
				{
					final File file = new File(path);
					// A file already gone is treated as deleted at once, without a DELETED
					// broadcast.
					if (file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public final void onDeleted(boolean success)
							{
								if (success)
								{
									AudioCacheService.this.cache.setDownloaded(fromUri, false);
									AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
									AudioCacheService.this.broadcastDeleted(fromUri, path);
								}
								else
								{
									AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else
					{
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				// true means the record was flagged as downloaded, not that a file was removed; an
				// empty path still returns true without any change.
				return true;
			}
		}
		return false;
	}

	/**
	 * Every call raises the count that the completion branches lower and clamp at zero.
	 */
	private void showForegroundNotification(Notification note)
	{
		this.activeDownloads++;
		this.startForeground(R.id.audio_download_notification, note);
	}

	/** Returns the CacheItem instance for the given key */
	public final CacheItem getItem(String path)
	{
		// With no cache map the accessors return empty or false values instead of failing.
		return (this.cache != null ?cache.getItem(path) :CacheItem.empty());
	}

	public final boolean containsItem(String fromUri)
	{
		return (this.cache != null ?cache.containsItem(fromUri) :false);
	}

	public final boolean isDownloaded(String path)
	{
		return (this.cache != null ?cache.isDownloaded(path) :false);
	}

	public final String getItemPath(String path)
	{
		return (this.cache != null ?cache.getPath(path) :"");
	}

	public final String getItemName(String path)
	{
		return (this.cache != null ?cache.getName(path) :"");
	}

	public final String getCacheDirectory()
	{
		return (this.cache != null ?cache.getDirectory() :"");
	}

	public final void setItemFlag(String fromUri, boolean flag)
	{
		if (this.cache != null)
		{
			cache.setDownloaded(fromUri, flag);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if (this.cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	public final void setItemProgress(String fromUri, int progress)
	{
		if (this.cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}

	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status)
	{
		if (this.cache != null)
		{
			cache.setProgress(fromUri, progress, status);
		}
	}

	public final void cancelDownload(String fromUri)
	{
		if (this.cache != null && fromUri != null && fromUri.length() > 0)
		{
			// If this item exists and is queued or downloading, send the cancel intent
			final CacheItem.Status status = cache.getStatus(fromUri);
			// Only queued or downloading items are cancelled; any other status is left alone.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				// Generate an intent for the FileDownloader
				final Intent cancel = new Intent(DOWNLOADER_ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				cancel.putExtra(AUDIO_CACHE_BROADCAST_EXTRA_FROM_URI, fromUri);
				cancel.putExtra(AUDIO_CACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
				// Also set the filename of our audio cache, so the CANCELLED broadcast can be matched to us
				cancel.putExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
				this.startService(cancel);
			}
		}
	}

	public final boolean download(String fromUri)
	{
		// Plain download: no overwrite, no autoplay, no playback intent.
		return this.downloadCache(fromUri, false, false, null);
	}
}
