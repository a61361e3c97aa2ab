/*
 * Keeps a live AudioCacheMap tying remote audio URIs to local files, and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intents. It
 * reacts to their local broadcasts through inner receivers that onCreate registers and onDestroy
 * unregisters. A static registry keyed by cache filename hands maps to and from the saver and
 * loader, so a map can outlive the service. Each started download raises activeDownloads and keeps
 * the service in the foreground; when the count returns to zero, unsaved changes are saved and the
 * notification is removed. savingFile and loadingFile block a repeated save or load of one file
 * until its result arrives.
 */
package com.lanlavik.tembangkenangan;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public wrappers, deleteCache and download all check cache for null, so after onDestroy they
 * return defaults or false instead of touching a map.
 */
public class AudioCacheService extends Service implements AudioCache {
	// cache maps registered by filename
	private static Map<String, AudioCacheMap> cacheRegistry;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the save now running, or empty; startSave refuses that same name again, and the
	 * saver receiver acts only on results whose FILENAME equals it, clearing it afterwards.
	 */
	private String savingFile;
    /**
     * Filename of the load now running, or empty; loadCache skips that name while it is set, and
     * the loader receiver clears it as that load's result is handled.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// timestamps used to determine if saving is necessary
	private long lastChangeTime;
	/**
	 * Set when the saver confirms the file in savingFile; hasUnsavedChanges compares it with
	 * lastChangeTime, and both start at 0, so nothing counts as unsaved until a status change
	 * happens.
	 */
	private long lastSaveTime;
	// set of file URIs that are in the process of being downloaded
	private Set<String> pendingDownloads;
	// track number of downloads separately
	private int activeDownloads; // number of active downloads
	private FileDownloaderReceiver downloaderReceiver;
	// notification
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	// reflect changes in UI
	android.support.v4.content.LocalBroadcastManager localBroadcast;
	// track cache file
	String currentFile = "";
	/**
	 * A filename to load once no save is running: each save result (SAVED, CANCELLED, ERROR) loads
	 * and clears it, and loadCache or a matching LOADED also clears it.
	 */
	private String queuedFile = "";
	// deletion result listener
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(final String from, final String to, final boolean success) {
			// The map reports a delete result with the source URI and local path; success becomes
			// a DELETED broadcast, failure an ERROR broadcast whose message names the path.
			if (success) {
				broadcastDeleted(from, to);
			} else {
				broadcastFileError(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};
	/**
	 * Built as a field initializer, which runs after deleteCallback's initializer above it, so the
	 * map gets a non-null delete callback; statusCallback is declared later and is therefore
	 * attached in onCreate instead.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	// status change listener
	private StatusCallback statusCallback = new StatusCallback() {
		@Override
		public void onStatusChanged(final String from, final CacheItem.CacheStatus status) {
			// Any status change makes hasUnsavedChanges true, so the next saveIfChanged writes the
			// map.
			lastChangeTime = System.currentTimeMillis(); // update for all modifications
			// local broadcast
			Intent intent = new Intent();
			// Listeners get the status as its enum name, for example DOWNLOADING, together with
			// the URI under FILE.
			intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lanlavik.tembangkenangan.extra.STATUS", status.name()); // status (string)
			intent.putExtra("com.lanlavik.tembangkenangan.extra.FILE", from);
			localBroadcast.sendBroadcast(intent);
			// The optional listener runs after the broadcast, with the same arguments.
			if (statusListener != null) {
				statusListener.onStatusChanged(from, status);
			}
		}
	};
	private StatusCallback statusListener;
	// constants
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	// service connection
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	// service creation/destruction
	@Override
	public void onCreate() {
		super.onCreate();
        // set up local broadcasts
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// set up notification
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; on older versions the channel id given
		// to the builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// create notification channel
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// set channel parameters
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			// Low importance with no badge, lights or vibration, and hidden on the lock screen,
			// keeps the download notification quiet.
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			// register channel
			notificationManager.createNotificationChannel(channel);
		}
		// default cache map
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			// create new instance
			cache = new AudioCacheMap(deleteCallback);
		}
		// statusCallback is still null when the field initializer builds the map, so attaching it
		// here is what makes status changes broadcast and mark the map as changed.
		cache.statusCallback = statusCallback; // always init the callback
		// set up broadcast listeners
		IntentFilter filter;
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
		// inside this app process arrive; onDestroy unregisters each one and nulls its field.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.lanlavik.tembangkenangan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanlavik.tembangkenangan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanlavik.tembangkenangan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanlavik.tembangkenangan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanlavik.tembangkenangan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcast.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			filter = new IntentFilter("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
		if (updaterReceiver == null) {
			filter = new IntentFilter("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFile is cleared before saveIfChanged below, so the final save is never blocked
			// by an earlier one still in flight, though its SAVED result will no longer be heard.
			savingFile = "";
		}
		if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save hands the map through the static registry, so the saver can still reach it
		// after cache is dropped below.
		saveIfChanged();
		// Detaching the callbacks stops a map kept in the registry from calling back into this
		// destroyed service.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent must carry an action; the supported ones are compared in turn, and
		// START and SET_ITEM are accepted but do nothing.
		String action = intent.getAction();
		if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.START")) {
			// ignored
		} else if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.SAVE_CACHE")) {
			// get filename
			String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile; if both are empty, startSave
			// returns without saving.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// save immediately (if applicable)
			boolean onlyIfChanged = intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless a status changed after the last
			// confirmed save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.LOAD_CACHE")) {
			// get filename
			String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
			// Same fallback as for saving; loadCache then ignores an empty name or the file
			// already being loaded.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// load immediately
			loadCache(filename);
		} else if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.SET_ITEM")) {
			// ignored
		} else if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.DOWNLOAD")) {
			// download a cached file
			String download_uri = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
			// OVERWRITE lets download fetch an item that is already marked downloaded; the
			// FileDownloader itself is always told not to overwrite.
			boolean overwrite = intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY_INTENT");
			// A missing FROM_URI reaches download as null, which then returns false without
			// starting anything.
			download(download_uri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.lanlavik.tembangkenangan.AudioCache.action.DELETE")) {
			// delete a cached file
			String delete_uri = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
			// deleteCache reports only through broadcasts here; its boolean result is not used.
			deleteCache(delete_uri);
		}
		// The system will not recreate the service with a null intent after killing it.
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	// static cache appender
	public static void registerCache(String filename, AudioCacheMap cache) {
		// An empty or null filename is ignored; a null map removes the entry, otherwise the map
		// replaces whatever was stored under that name.
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (AudioCacheService.cacheRegistry == null) {
			// The registry is static and shared by every instance, and other components read it by
			// filename, so it is a concurrent map created on first use.
			AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap> ();
		}
		if (AudioCacheService.cacheRegistry != null) {
			if (cache != null) {
				AudioCacheService.cacheRegistry.put(filename, cache);
			} else {
				AudioCacheService.cacheRegistry.remove(filename);
			}
		}
	}
	// cache not found marker
    static boolean isNotFound(final Context context, final String filename) {
		// only check if there is a filename
		if (filename.length() > 0) {
			// global shared preferences
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			// check for not found flag
			if (prefs != null) {
				// Reads the flag that markNotFound writes under "notfound_" plus the filename;
				// filename must be non-null, and an empty one always gives false.
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		// not found
		return false;
	}
	// save helpers
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// Writes to currentFile; with no file selected, startSave returns and the change stays
			// unsaved.
			startSave(currentFile, cache); // save to current filename
		}
	}
	private void startSave(final String filename, final AudioCacheMap map) {
		// validate input
		if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFile)) {
			return;
		}

		// save cache map in background service
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(filename, map); // the saver picks the map up from the registry
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
		savingFile = filename; // remember which file is being saved
		// Started as a foreground service, so on Android O and later the saver must call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, intent);
	}
	// map accessor
	public static AudioCacheMap getCacheMap(final String filename) {
		// Null when the name is empty, the registry was never created, or no map exists under that
		// name.
		if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
			return AudioCacheService.cacheRegistry.get(filename);
		}
		return null;
	}
	// cache not found marker
	private static void markNotFound(final Context context, final String filename) {
		// validate input
		if (filename == null || filename.length() == 0) {
			return;
		}
		// global shared preferences
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			// set not found flag
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// apply writes the preference in the background and does not report failure.
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}
	// save checker
	private boolean hasUnsavedChanges() {
		// For example, a status change at t=1000 ms after a save confirmed at t=800 gives true;
		// after the next confirmation at t=1500 it gives false until another change.
		return lastChangeTime > lastSaveTime;
	}
	// notification
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once and reused by download and the progress handler, so values
		// such as the progress bar stay set until a later call changes them.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	// public API wrapper
	public final void setProgress(final String key, final int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	public final void setStatus(final String key, final CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}
	public final void setDownloaded(final String key, final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}
	public final CacheItem getItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean isTracked(final String key) {
		if (cache != null) {
			return cache.isTracked(key);
		}
		return false;
	}
	public final boolean isDownloaded(final String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}
	public final String getLocalPath(final String key) {
		if (cache != null) {
			return cache.getLocalPath(key);
		}
		return "";
	}
	// pending downloads
	private void addPending(final String key) {
		// Created on first use and set back to null whenever the last key is removed, so a null
		// set means no pending downloads.
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String> ();
		}
		pendingDownloads.add(key);
	}
	final boolean isPending(final String key) {
		// A null key or an absent set both mean not pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	// broadcasts
	final void broadcastLoaded(final String filename) {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
	}
	final void broadcastCancelled(final String filename) {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
	}
	/**
	 * Uses the same ERROR action as broadcastFileError but with an empty FILE and no
	 * ERROR_MESSAGE, which is how listeners tell a general cache error from a failed file.
	 */
	final void broadcastError() {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILE", ""); // no file
        localBroadcast.sendBroadcast(intent);
	}
	final void broadcastFileError(final String from, final String message) {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.ERROR_MESSAGE", message); // error message
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILE", from);
        localBroadcast.sendBroadcast(intent);
	}
	final void broadcastDownloaded(final String from, final String to) {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FROM_URI", from);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
	}
	final void broadcastDeleted(final String from, final String to) {
		// local broadcast
		Intent intent = new Intent();
        intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FROM_URI", from);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
	}
    // cache API
	final void selectCache(final String filename, final boolean merge) {
		// Looks for a map already registered under filename, for example one left by a finished
		// load.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			// No map yet: an empty map becomes live at once, is registered under filename and a
			// load is started; when LOADED for this file returns, selectCache runs again and
			// merges this map into whatever map is then registered under the name, if that is a
			// different one.
			cache = new AudioCacheMap(deleteCallback);
			cache.statusCallback = statusCallback;
			AudioCacheService.registerCache(filename, cache);
			loadCache(filename);
		} else {
			// switch to new cache and merge data from current cache (if applicable)
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusCallback;
			// Merging runs from the current map into the selected one, and only when they differ;
			// with merge false the current entries are left out of the new live map.
			if (merge && cache != null && map != cache) {
				map.mergeFrom(cache);
			}
			cache = map;
		}
		// currentFile is set last, so downloads started after this call carry the new name to
		// FileDownloader.
		currentFile = filename;
	}
	final void saveCache(final String filename) {
		startSave(filename, cache);
	}
	final void loadCache(final String filename) {
		// validate input
		if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
			return;
		}

		// load cache map in background service
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
		// Set before the loader starts, so its result can be matched against this name.
		loadingFile = filename; // remember which file is being loaded
		startService(intent);

		// Starting the queued file clears it so a later save result does not load it again.
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}
    public final boolean deleteCache(final String uri) {
        // Deletion needs a live map, a non-empty URI marked as downloaded and ConnectivityChecker
        // reporting online; if any check fails the method returns false and nothing changes.
        if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isOnline() && cache.isDownloaded(uri)) {
            final String path = cache.getLocalPath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// the map the file belongs to, still there if the service is destroyed meanwhile
					final AudioCacheMap map = cache;
					// The delete runs in a FileDeleteTask and its outcome arrives later in this
					// callback, so the true returned below does not mean the file is already gone.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDelete(boolean deleted) {
							if (deleted) {
								// Success clears the downloaded flag and sets READY, so a later
								// download fetches the file again.
								map.setDownloaded(uri, false);
								map.setStatus(uri, CacheItem.CacheStatus.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// A file already gone only has its flags reset, with no DELETED broadcast.
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheItem.CacheStatus.READY);
				}
			}
            // True also when the stored path is empty, in which case nothing is changed.
            return true;
        }
        return false;
    }
	public final boolean downloadSimple(final String uri) {
		// simple wrapper for download (no options)
		return download(uri, false, false, null);
	}
	/**
	 * Returns true at once for a URI that is already pending, without counting it again. Every
	 * other call increments activeDownloads and enters the foreground before the input is checked,
	 * and undoes both when no download starts.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
		if (isPending(uri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// count active downloads and switch to foreground mode
		activeDownloads++;
		// Uses the shared builder with empty text; R.id.audio_download_notification is the one id
		// used for this foreground notification and its progress updates.
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && uri != null && uri.length() > 0) {
			// skip download if the file is already in the cache (unless overwriting)
			if (!overwrite && cache.isDownloaded(uri)) {
				final String local = cache.getLocalPath(uri);
				if (new File(local).exists()) {
					cache.setStatus(uri, CacheItem.CacheStatus.READY);
					// notify listeners
					Intent intent = new Intent();
					intent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lanlavik.tembangkenangan.extra.FROM_URI", uri);
					intent.putExtra("com.lanlavik.tembangkenangan.extra.TO_PATH", local);
					localBroadcast.sendBroadcast(intent);
					// The count raised above is taken back, since no download started.
					endForeground();
					return true;
				}
			}
			// start download process in background
			if (ConnectivityChecker.isOnline()) {
				cache.setStatus(uri, CacheItem.CacheStatus.QUEUED); // tentative
				// make sure directory exists
				new File(cache.getDirectory()).mkdirs();
				// save local path
				String local = cache.createLocalPath(uri);
				cache.setLocalPath(uri, local);
				// create service intent
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanlavik.tembangkenangan.extra.FROM_URI", uri);
				intent.putExtra("com.lanlavik.tembangkenangan.extra.TO_PATH", cache.getLocalPath(uri));
				intent.putExtra("com.lanlavik.tembangkenangan.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.lanlavik.tembangkenangan.extra.AUDIO_CACHE_FILENAME", currentFile); // cache the item belongs to
				intent.putExtra("com.lanlavik.tembangkenangan.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.lanlavik.tembangkenangan.extra.OVERWRITE", false); // never overwrite file if it exists
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String> ();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.lanlavik.tembangkenangan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The URI is marked pending once the downloader is started; its DOWNLOADED,
				// CANCELLED or ERROR result later removes it and counts activeDownloads down.
				addPending(uri);
				return true;
			}
		}
		endForeground();
		return false;
	}
	// undoes the count and foreground of a download that does not start
	private void endForeground() {
		// Clamped at zero, so an extra call cannot drive the count negative; stopForeground(true)
		// also removes the notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}
	// downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.AUDIO_CACHE_FILENAME");  // for updating cache other than current one
			// A result counts as current when its AUDIO_CACHE_FILENAME equals currentFile; a
			// result for another cache file is applied to the live map only if that map tracks the
			// URI.
			boolean isCurrent = (filename != null && filename.equals(currentFile));
			// downloading (update status)
			if ("com.lanlavik.tembangkenangan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
					String value = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.TO_PATH");
					cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Adding again is harmless because pendingDownloads is a set.
					addPending(key);
					// notify listeners
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.lanlavik.tembangkenangan.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.lanlavik.tembangkenangan.extra.TO_PATH", value);
					localBroadcast.sendBroadcast(downloadingIntent);
				}
			}

			// finished (downloaded file)
			if ("com.lanlavik.tembangkenangan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
				if (key != null && key.length() > 0) {

					// save downloaded status and broadcast results
					if (isCurrent || cache.isTracked(key)) {
						String value = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// check if there is an autoplay intent
						if (intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// check if download was pending
						boolean pending = (isCurrent || isPending(key));

						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// broadcast download complete
						broadcastDownloaded(key, value);

						// decrement downloader count
						if (pending) {
							// For example, with two downloads running, the first result leaves
							// activeDownloads at 1 and the notification in place; the second
							// brings it to 0, saves changes and removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save updated map
								saveIfChanged();
								// hide notification
								stopForeground(true);
							}
						}
					}

					// start an update task for a cache other than the current one
					if (!isCurrent) {
						// The result belongs to another cache file, so AudioCacheUpdater is
						// started with the original extras plus filename, key and path. If the
						// live map also tracks the key, it was already removed from
						// pendingDownloads above, so the updater's SAVED result only broadcasts;
						// otherwise that result does the count-down.
						String path = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.lanlavik.tembangkenangan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// pass other extras
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							// specify files
							updateIntent.putExtra("com.lanlavik.tembangkenangan.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.lanlavik.tembangkenangan.extra.KEY", key);
							updateIntent.putExtra("com.lanlavik.tembangkenangan.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			// progress update
			if ("com.lanlavik.tembangkenangan.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key))) {
					// Missing byte counts default to 0, and setProgress(0, 0, false) shows no
					// progress bar.
					long progress = intent.getLongExtra("com.lanlavik.tembangkenangan.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.lanlavik.tembangkenangan.extra.TOTAL_BYTES", 0);
					// update notification with latest progress
					String path = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.TO_PATH");
                    String title = "";
                    if (path != null) {
                        // The title is the last path segment, split on '/' or else on a backslash;
                        // for example /music/cache/song.mp3 gives song.mp3, and a path with
                        // neither separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            title = path.substring(pos + 1);
						} else {
                        	title = path;
						}
                    }
					Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int)max, (int)progress, false)
						.build();
					// Notifying under the foreground id replaces the notification that download
					// started.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// cancelled
			if ("com.lanlavik.tembangkenangan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
				// a pending download still ends when the current map does not track it
				if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key) || isPending(key))) {
					// update status because download was cancelled
					if (isCurrent || cache.isTracked(key)) {
						// Only a map that has the item gets the CANCELLED status; the count-down
						// below depends on pending state instead.
						cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					}
					// Only a current or pending download counts down, so a cancel for an item this
					// service never started leaves activeDownloads unchanged.
					if (isCurrent || isPending(key)) {
						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// update downloader count
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save updated map
							saveIfChanged();
							// hide notification
							stopForeground(true);
						}
					}
				}
			}

			// error
			if ("com.lanlavik.tembangkenangan.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrent || cache.isTracked(key) || isPending(key))) {
					// mark as failed
					if (isCurrent || cache.isTracked(key)) {
						cache.setStatus(key, CacheItem.CacheStatus.ERROR);
					}

					// A non-empty ERROR_MESSAGE is reported with the URI; otherwise a general
					// error without a file is broadcast.
					String error_msg = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.ERROR_MESSAGE");
					if (error_msg != null && error_msg.length() > 0) {
						// download error
						broadcastFileError(key, error_msg);
					} else {
						// cache error
						broadcastError();
					}
					if (isCurrent|| isPending(key)) {
						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// update downloader count
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

        }
    }
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// cache updated
			if ("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				// Results for any file other than the one this service is saving are ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Changes stamped before this moment now count as saved.
					lastSaveTime = System.currentTimeMillis();
					// notify UI and clear
					Intent update = new Intent();
					update.setAction("com.lanlavik.tembangkenangan.AudioCache.broadcast.SAVED");
					update.addCategory(Intent.CATEGORY_DEFAULT);
					update.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
					localBroadcast.sendBroadcast(update);
					savingFile = "";
					// load queued filename (if queued)
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			// cache saver cancelled
			if ("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// notify UI and clear
					broadcastCancelled(filename);
					savingFile = "";
					// load queued filename (if queued)
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			// cache saver error
			if ("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// notify UI and clear
					broadcastError();
					savingFile = "";
					// load queued filename (if queued)
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
        }
	}
	/**
	 * Handles results from AudioCacheLoader. With MERGE_AND_DELETE, the current map is merged into
	 * the loaded one, which becomes the live cache under currentFile, and the loaded file is
	 * removed. Otherwise the result is adopted only when it is for currentFile; a load of another
	 * file is only reported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // cache loaded (update merge map)
            if ("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				// Set only when a MERGE_AND_DELETE load was merged, to trigger the change stamp
				// and LOADED broadcast after the branches.
				boolean removePath = false;
                if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded map into the current one and then delete its file
						AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
						// Ignored when the loaded file is currentFile itself or no map is
						// registered under its name.
						if (!filename.equals(currentFile) && newCache != null) {
							// replace current cache with the loaded cache
							if (newCache != null) {
								newCache.deleteCallback = deleteCallback;
								newCache.statusCallback = statusCallback;
								if (newCache != cache && cache != null) {
									newCache.mergeFrom(cache);
								}
								// The loaded map, now holding the current entries, becomes the
								// live cache.
								cache = newCache;
								// start tracking new cache
								AudioCacheService.registerCache(currentFile, cache);
							}
							// delete the loaded file if it still exists
							File temp = getFileStreamPath(filename);
							final String tempPath = temp.getAbsolutePath();
							if (temp.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDelete(boolean deleted) {
										// nothing to report
									}
								}).execute(tempPath);
							}
							// The file is flagged as not found and dropped from the registry, so
							// isNotFound reports true for it from now on.
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if (AudioCacheService.cacheRegistry != null) {
								AudioCacheService.cacheRegistry.remove(filename);
							}
							removePath = true;
						}
					} else if (filename.equals(currentFile)) {
						// switch to the loaded map, merging the current one
						selectCache(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis(); // make sure hasUnsavedChanges() returns positive to prompt save
						// notify UI and clear
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						// the loaded map stays registered for a later selectCache; notify UI and clear
						broadcastLoaded(filename);
						loadingFile = "";
					}
                }
				if (removePath) {
					lastChangeTime = System.currentTimeMillis(); // make sure hasUnsavedChanges() returns positive to prompt save
					// notify UI and clear
					broadcastLoaded(filename);
				}
            }
            // cache loader cancelled
            if ("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
                // Cancellation is matched only against loadingFile, with no MERGE_AND_DELETE
                // check.
                if (filename != null && filename.equals(loadingFile)) {
                    // notify UI and clear
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // cache loader error
            if ("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				// Errors from MERGE_AND_DELETE loads are not reported.
				if (!intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						// notify UI and clear
						broadcastError();
						loadingFile = "";
					}
				}
            }
            // cache file not found
            if ("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
				// For MERGE_AND_DELETE a missing file is only flagged; otherwise it is reported as
				// an error for the load in flight.
				if (intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						// notify UI and clear
						broadcastError();
						loadingFile = "";
					}
				}
            }
        }
    }
	/**
	 * Handles results of AudioCacheUpdater runs, which are started for downloads that belong to a
	 * cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.KEY");
				if (key != null && key.length() > 0) {
					String value = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.PATH");
					// check if there is an autoplay intent
					if (intent.getBooleanExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.lanlavik.tembangkenangan.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// check if download was pending
					if (isPending(key)) {
						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// broadcast download complete
						broadcastDownloaded(key, value);
						// decrement downloader count
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save updated map
							saveIfChanged();
							// hide notification
							stopForeground(true);
						}
					} else {
						// just notify UI
						broadcastDownloaded(key, value);
					}
				}
			} else if ("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.KEY");
				// Cancelled updates count down a pending key but send no broadcast.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (isPending(key)) {
						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// update downloader count
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save updated map
							saveIfChanged();
							// hide notification
							stopForeground(true);
						}
					}
				}
			} else if ("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Errors are handled like cancellations, with no broadcast of their own.
				String key = intent.getStringExtra("com.lanlavik.tembangkenangan.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (isPending(key)) {
						// remove from pending queue
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// update downloader count
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save updated map
							saveIfChanged();
							// hide notification
							stopForeground(true);
						}
					}
				}
			}
        }
    }
}
