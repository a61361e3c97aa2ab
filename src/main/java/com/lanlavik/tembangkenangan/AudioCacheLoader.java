/*
 * Loads a saved cache file on IntentService's worker thread, one request at a time, reading the
 * file named by the FILENAME extra into a fresh AudioCacheMap and registering it with
 * AudioCacheService. It answers with a local broadcast whose action ends in FILE_NOT_FOUND,
 * CANCELLED, LOADED or ERROR, so the service learns the outcome without waiting on the load.
 */
package com.lanlavik.tembangkenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's file FILENAME into a map and registers it under that name. MERGE_AND_DELETE is
 * handed back on every broadcast: AudioCacheService then merges and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile; a
	 * load that ends after destroy is never registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent request) {
		final String filename = request.getStringExtra("com.lanlavik.tembangkenangan.extra.FILENAME");
		String result;
		if (AudioCacheService.isNotFound(this, filename) || !getFileStreamPath(filename).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				final AudioCacheMap map = AudioCacheMap.load(this, filename);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
					result = "LOADED";
				}
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		final Intent intent = new Intent("com.lanlavik.tembangkenangan.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanlavik.tembangkenangan.extra.FILENAME", filename);
		// A request without the extra passes false on.
		intent.putExtra("com.lanlavik.tembangkenangan.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.lanlavik.tembangkenangan.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
