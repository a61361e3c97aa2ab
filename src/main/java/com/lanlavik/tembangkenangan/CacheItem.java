/*
 * A mutable record of one song's status, progress, downloaded flag and local path; a new item is
 * READY, 0, false and an empty path, never null.
 */
package com.lanlavik.tembangkenangan;

/**
 * A song's entry in the cache map.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean downloaded;
	public String localPath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
