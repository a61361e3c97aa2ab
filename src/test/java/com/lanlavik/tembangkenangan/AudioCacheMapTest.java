/*
 * Robolectric tests of AudioCacheMap alone: the merge rules, the choice of a free path, the
 * deletion of a replaced download and a save and load round trip, including a malformed file. They
 * use the application context for private files and idle the main looper so the AsyncTask's result
 * is delivered.
 */
package com.lanlavik.tembangkenangan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void mergeTakesMissingAndDownloadedEntries() {
		final AudioCacheMap map = new AudioCacheMap(null);
		// setStatus tracks both keys before the merge, so kept and replaced already exist here and
		// added does not.
		map.setStatus("kept", CacheItem.CacheStatus.QUEUED);
		map.setStatus("replaced", CacheItem.CacheStatus.ERROR);
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("kept", CacheItem.CacheStatus.CANCELLED);
		other.setStatus("added", CacheItem.CacheStatus.READY);
		// The path is set before the downloaded flag, so setLocalPath has no earlier download to
		// delete.
		other.setLocalPath("replaced", "/music/replaced.mp3");
		other.setDownloaded("replaced", true);
		map.mergeFrom(other);
		// kept is not downloaded in the other map, so this map's QUEUED survives; replaced is
		// taken in because the other map's copy is downloaded.
		assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("kept").status);
		assertTrue(map.isTracked("added"));
		assertTrue(map.isDownloaded("replaced"));
		assertEquals("/music/replaced.mp3", map.getLocalPath("replaced"));
	}

	@Test
	public void createLocalPathSkipsTakenPaths() throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		// createLocalPath only checks for existing files, so the directory must exist before the
		// test can create one there.
		new File(map.getDirectory()).mkdirs();
		final String uri = "http://127.0.0.1/songs/song.mp3";
		final String first = map.createLocalPath(uri);
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
		// Creating the file takes the first name on disk, so the next call gives song-1.
		new FileOutputStream(first).close();
		final String second = map.createLocalPath(uri);
		assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), second);
		// held by an entry, though no file stands there yet
		map.setLocalPath("other", second);
		assertEquals(new File(map.getDirectory(), "song-2.mp3").getPath(), map.createLocalPath(uri));
	}

	@Test
	public void setLocalPathDeletesOldDownloadedFile() throws Exception {
		final List<String> reported = new ArrayList<String> ();
		final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
			@Override
			public void onDelete(String from, String to, boolean success) {
				reported.add(from + " " + to + " " + success);
			}
		});
		final File old = new File(context.getCacheDir(), "old.mp3");
		new FileOutputStream(old).close();
		// The song is not downloaded yet, so this first setLocalPath deletes nothing.
		map.setLocalPath("song", old.getPath());
		map.setDownloaded("song", true);
		// Now downloaded at old.mp3, the song moves to new.mp3, which starts the delete of
		// old.mp3; new.mp3 itself is never created.
		map.setLocalPath("song", new File(context.getCacheDir(), "new.mp3").getPath());
		// The delete runs on a background thread and its result is posted to the main looper, so
		// the loop idles the looper every 5 ms until a report arrives or 10 seconds pass.
		for (long deadline = System.currentTimeMillis() + 10000; reported.isEmpty() && System.currentTimeMillis() < deadline; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("song " + old.getPath() + " true"), reported);
		assertFalse(old.exists());
	}

	@Test
	public void survivesSaveAndLoad() throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
		map.setDownloaded("http://127.0.0.1/a.mp3", true);
		// A path with a space checks that the last field is read back whole.
		map.setLocalPath("http://127.0.0.1/a.mp3", "/music/a song.mp3");
		// b is tracked only through its progress, so its status reads back as the default READY.
		map.setProgress("http://127.0.0.1/b.mp3", 42);
		map.save(context, "map.cache");
		final AudioCacheMap loaded = AudioCacheMap.load(context, "map.cache");
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getItem("http://127.0.0.1/a.mp3").status);
		assertTrue(loaded.isDownloaded("http://127.0.0.1/a.mp3"));
		assertEquals("/music/a song.mp3", loaded.getLocalPath("http://127.0.0.1/a.mp3"));
		assertEquals(42, loaded.getItem("http://127.0.0.1/b.mp3").progress);
		assertEquals(CacheItem.CacheStatus.READY, loaded.getItem("http://127.0.0.1/b.mp3").status);
		// a file in no form that save writes
		final FileOutputStream out = context.openFileOutput("bad.cache", Context.MODE_PRIVATE);
		// PLAYING is not a CacheStatus name, so valueOf throws and load reports an IOException.
		out.write("http://127.0.0.1/a.mp3\tPLAYING\t0\ttrue\t/music/a.mp3\n".getBytes("UTF-8"));
		out.close();
		try {
			AudioCacheMap.load(context, "bad.cache");
			fail("loaded a bad file");
		} catch (IOException expected) {
			// the loader turns it into ERROR
		}
	}
}
