/*
 * AudioCacheMap.setStatus calls this after releasing its lock, with the key and the new status.
 */
package com.lanlavik.tembangkenangan;

public interface StatusCallback {
	void onStatusChanged(String from, CacheItem.CacheStatus status);
}
