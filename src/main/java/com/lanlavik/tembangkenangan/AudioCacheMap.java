/*
 * Holds each song's CacheItem keyed by URI, and moves the map between memory and a tab-separated
 * private file through save and load. Setters create an entry on first use through track, while
 * getters hand back a fresh empty item for an unknown key without tracking it. setStatus and
 * setLocalPath let go of the lock before they call out, so a callback or the file delete never
 * runs while the map is locked. createLocalPath chooses a file name for a new download, and
 * mergeFrom folds another map's entries into this one.
 */
package com.lanlavik.tembangkenangan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Every song the cache knows, keyed by its URI. The service changes it on the main thread while
 * the worker services read and write it in the background, so each access holds the map's lock.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDelete(String from, String to, boolean success);
	}
	/**
	 * A shared instance with no delete callback.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	public StatusCallback statusCallback;
	public DeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem> ();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}
	// the item of a key, tracked from now on
	private CacheItem track(final String key) {
		// Callers hold the map's lock, because the HashMap is not synchronized itself; load uses
		// it on a map that no other thread can see yet.
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}
	public synchronized void setProgress(final String key, final int progress) {
		track(key).progress = progress;
	}
	public void setStatus(final String key, final CacheItem.CacheStatus status) {
		synchronized (this) {
			track(key).status = status;
		}
		// The field is read once into a local outside the lock, so a listener that calls back into
		// the map cannot deadlock, and a field reset to null after the check cannot throw.
		final StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}
	public synchronized void setDownloaded(final String key, final boolean downloaded) {
		track(key).downloaded = downloaded;
	}
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// An unknown key gives a new READY item with progress 0, not downloaded and with an empty
		// path; changing that item leaves the map untouched.
		return (item != null) ? item : CacheItem.empty();
	}
	public synchronized boolean isTracked(final String key) {
		return items.containsKey(key);
	}
	public synchronized boolean isDownloaded(final String key) {
		// getItem takes the same lock again, which Java's reentrant monitors allow.
		return getItem(key).downloaded;
	}
	public synchronized String getLocalPath(final String key) {
		return getItem(key).localPath;
	}
	/**
	 * When the song was downloaded to another path whose file still exists, that file is deleted
	 * and the result reported through deleteCallback.
	 */
	public void setLocalPath(final String key, final String path) {
		final String old;
		synchronized (this) {
			final CacheItem item = track(key);
			// Only the path of a downloaded item counts as an old file, so a path that was
			// reserved but never downloaded is not deleted.
			old = item.downloaded ? item.localPath : "";
			item.localPath = path;
		}
		// Example: a song downloaded at /c/song.mp3 and moved to /c/song-1.mp3 has /c/song.mp3
		// deleted; setting the same path again, or an item with an empty old path, deletes
		// nothing.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			// The delete runs as an AsyncTask, so the callback arrives later on the main thread,
			// with the key and the old path, after this method has returned.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDelete(boolean deleted) {
					final DeleteCallback callback = deleteCallback;
					if (callback != null) {
						callback.onDelete(key, old, deleted);
					}
				}
			}).execute(old);
		}
	}
	public String getDirectory() {
		// Built on each call from the external storage root; nothing here creates the directory.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanlavik.tembangkenangan/cache").getPath();
	}
	/**
	 * A path in getDirectory() named after the URI's last path segment that neither a file nor
	 * an entry holds yet: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String createLocalPath(final String uri) {
		// A URI with no path segment, such as a bare host, falls back to the name audio.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// dot > 0 keeps a leading dot inside the name: .mp3 keeps base .mp3 and has no extension,
		// while song.tar.mp3 splits into song.tar and .mp3.
		final int dot = name.lastIndexOf('.');
		final String base = (dot > 0) ? name.substring(0, dot) : name;
		final String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Both the disk and every entry are checked, because a reserved path may have no file yet;
		// each try scans all entries, so n taken names cost n scans.
		for (int i = 1; file.exists() || holdsPath(file.getPath()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}
	/**
	 * The caller holds the lock; equals is called on path, so an entry with a null localPath never
	 * matches.
	 */
	private boolean holdsPath(final String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.localPath)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Takes in the other map's entries that this one lacks, and those that the other has
	 * downloaded.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		final Map<String, CacheItem> others;
		// The other map is copied under its own lock first, so this method never holds both locks
		// at once, and two maps merging into each other cannot deadlock.
		synchronized (other) {
			others = new HashMap<String, CacheItem> (other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				final CacheItem from = entry.getValue();
				// A downloaded entry from the other map wins even over an existing one, and
				// otherwise an existing entry is kept; fields are copied one by one, so the two
				// maps share no CacheItem. In the test, kept stays QUEUED, added is taken in and
				// replaced gets the other map's path.
				if (from.downloaded || !items.containsKey(entry.getKey())) {
					final CacheItem item = track(entry.getKey());
					item.status = from.status;
					item.progress = from.progress;
					item.downloaded = from.downloaded;
					item.localPath = from.localPath;
				}
			}
		}
	}
	/**
	 * Writes the map to the app's private file of that name, one line an entry:
	 * URI, status, progress, downloaded and local path, separated by tabs.
	 */
	public void save(final Context context, final String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier file; the stream opens before the lock is taken, so a
		// failure to open throws with nothing written.
		final Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					// load splits a line into at most five fields, so the path, written last, may
					// hold tabs of its own.
					writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.downloaded + "\t" + item.localPath + "\n");
				}
			}
		} finally {
			writer.close();
		}
	}
	/**
	 * Reads a map that save wrote.
	 */
	public static AudioCacheMap load(final Context context, final String filename) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// With a limit of 5, everything after the fourth tab is the path; a line with
				// fewer than five fields is refused.
				final String[] fields = line.split("\t", 5);
				if (fields.length < 5) {
					throw new IOException("Bad cache entry: " + line);
				}
				// The map is not shared yet, so track needs no lock; a key that appears twice
				// keeps the values of its later line.
				final CacheItem item = map.track(fields[0]);
				// valueOf and parseInt throw IllegalArgumentException on a bad name or number
				// (NumberFormatException is one), and the catch below turns it into an
				// IOException; parseBoolean never throws, so any word but true reads as false.
				item.status = CacheItem.CacheStatus.valueOf(fields[1]);
				item.progress = Integer.parseInt(fields[2]);
				item.downloaded = Boolean.parseBoolean(fields[3]);
				item.localPath = fields[4];
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad cache entry", e);
		} finally {
			reader.close();
		}
		return map;
	}
}
