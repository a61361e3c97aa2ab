/*
 * Ends a download whose cache is no longer the current one. It takes the map registered under
 * AUDIO_CACHE_FILENAME, or else loads it from the app's file, sets KEY's path, downloaded flag and
 * DOWNLOADED status, then writes the file back. It answers by local broadcast with SAVED or ERROR,
 * or with CANCELLED when there is neither a registered map nor a file.
 */
package com.lanlavik.tembangkenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, which is no
 * longer the current one, and writes that cache's file.
 */
public class AudioCacheUpdater extends IntentService {
	// apart from the download notification, which stopping this service must not take down
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started as a foreground service: enter the foreground at once
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(final Intent request) {
		final String filename = request.getStringExtra("com.lanlavik.tembangkenangan.extra.AUDIO_CACHE_FILENAME");
		final String key = request.getStringExtra("com.lanlavik.tembangkenangan.extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A registered map comes first, so its unsaved entries in memory are written along
			// with this change.
			if (map == null && getFileStreamPath(filename).exists()) {
				map = AudioCacheMap.load(this, filename);
			}
			if (map != null) {
				// setLocalPath reads the downloaded flag as it was before this update, so it
				// deletes a file only when the song was already downloaded at another path.
				map.setLocalPath(key, request.getStringExtra("com.lanlavik.tembangkenangan.extra.PATH"));
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// KEY, PATH and the request's other extras go back with the result
		final Intent intent = new Intent("com.lanlavik.tembangkenangan.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
