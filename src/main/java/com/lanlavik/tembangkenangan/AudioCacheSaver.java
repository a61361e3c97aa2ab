/*
 * Saves an already registered AudioCacheMap on IntentService's worker thread and reports SAVED,
 * ERROR or CANCELLED in a local broadcast that carries the FILENAME extra. It runs as a foreground
 * service, posting to the audio_cache channel. It writes only a map that AudioCacheService holds
 * under that name: an unregistered name creates no file and reports CANCELLED.
 */
package com.lanlavik.tembangkenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
	// apart from the download notification, which stopping this service must not take down
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started as a foreground service: enter the foreground at once
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		// The base class queues the intent for onHandleIntent and stops the service after its last
		// queued request is handled.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(final Intent request) {
		final String filename = request.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		final Intent intent = new Intent("com.lanlavik.tembangkenangan.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
