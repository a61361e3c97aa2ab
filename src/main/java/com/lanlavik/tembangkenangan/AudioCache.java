/*
 * Declares the per-song calls that a bound client makes on the audio cache, each keyed by the
 * song's URI string; the getters and setters carry the same names as AudioCacheMap's, and the
 * download and delete calls answer with a boolean.
 */
package com.lanlavik.tembangkenangan;

import android.app.PendingIntent;

/**
 * The public calls of AudioCacheService, handed to bound clients through LocalBinder.
 */
public interface AudioCache {
	void setProgress(String key, int progress);
	void setStatus(String key, CacheItem.CacheStatus status);
	void setDownloaded(String key, boolean downloaded);
	CacheItem getItem(String key);
	boolean isTracked(String key);
	boolean isDownloaded(String key);
	String getLocalPath(String key);
	boolean deleteCache(String uri);
	boolean downloadSimple(String uri);
	boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
}
