/*
 * Robolectric tests that drive AudioCacheService through ServiceHost against a local HTTP server,
 * checking broadcasts, cache state, files on disk and the foreground notification. The host is
 * built with the broadcast actions it should listen for, and the tests then read the extras of
 * what it heard, action by action.
 */
package com.lanlavik.tembangkenangan;

import static com.lanlavik.tembangkenangan.ServiceHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * 100000 bytes of a fixed, varying pattern, so a file comparison catches lost or reordered
	 * chunks; the song is larger than the downloader's 16384-byte buffer, so it takes several
	 * reads.
	 */
	private static final byte[] SONG = new byte[100000];
	static {
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) (i * 31);
		}
	}
	private HttpServer server;
	/**
	 * Stays closed until tearDown, so the stalled response blocks for the whole test; counting it
	 * down frees the server thread.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private String base;
	private ServiceHost host;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				final String path = exchange.getRequestURI().getPath();
				final boolean page = path.endsWith(".html");
				// Names ending in .html get a page type with a charset, which the downloader
				// strips before comparing against text/html.
				exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
				// Paths starting with /missing answer 404 but still send a body, so the failure
				// comes from the status code alone; every response declares the song's full
				// length.
				exchange.sendResponseHeaders(path.startsWith("/missing") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, SONG.length);
				final OutputStream body = exchange.getResponseBody();
				try {
					if (path.startsWith("/stalled")) {
						// half the song, then nothing until the test ends
						body.write(SONG, 0, SONG.length / 2);
						body.flush();
						release.await();
					}
					body.write(SONG);
				} catch (InterruptedException | IOException e) {
					// the client went away
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new ServiceHost("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
			"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
			"AudioCache.broadcast.LOADED", "AudioCache.broadcast.CANCELLED", "AudioCacheSaver.broadcast.CANCELLED");
	}
	@After
	public void tearDown() {
		// Releases any stalled handler before the server stops, so no handler thread stays blocked
		// after the test.
		release.countDown();
		server.stop(0);
	}
	private Intent intent(String action, String extra, String value) {
		// Both the action and the extra key take PREFIX, as in
		// intent("AudioCache.action.DOWNLOAD", "FROM_URI", uri).
		return new Intent(PREFIX + action).putExtra(PREFIX + "extra." + extra, value);
	}
	private void send(String action, String extra, String value) {
		host.send(intent("AudioCache.action." + action, extra, value));
		// Every send is followed by settle, so the assertions after it see the finished work.
		host.settle();
	}
	private static byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
	// a cache file of one song, downloaded
	private void writeCacheFile(String filename, String uri) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		// The path is only a name and no file is written there; the tests read back just the
		// entry.
		map.setLocalPath(uri, "/music/" + filename + ".mp3");
		map.setDownloaded(uri, true);
		map.save(host.application, filename);
	}

	@Test
	public void createsChannelAndHandsBoundClientTheService() {
		// Starting with START creates the audio_cache channel, named from the string resource.
		host.send(new Intent(PREFIX + "AudioCache.action.START"));
		final NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(host.application.getString(R.string.audio_manager_notification_channel), notifications.getNotificationChannel("audio_cache").getName());
		@SuppressWarnings("unchecked")
		final LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) host.service.onBind(new Intent());
		assertSame(host.service, binder.getService());
	}

	@Test
	public void downloadsSongIntoCache() throws IOException {
		final String uri = base + "song.mp3";
		host.service.selectCache("download.cache", false);
		host.settle();
		final Intent autoPlay = new Intent("test.PLAY");
		host.send(intent("AudioCache.action.DOWNLOAD", "FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
			.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.application, 0, autoPlay, PendingIntent.FLAG_IMMUTABLE)));
		host.settle();
		final String path = host.service.getLocalPath(uri);
		assertEquals(Arrays.asList(uri), host.heard("AudioCache.broadcast.DOWNLOADING", "FROM_URI"));
		assertEquals(Arrays.asList(path), host.heard("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
		// Three status changes in this order, each broadcast with STATUS.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.heard("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
		assertTrue(host.service.isDownloaded(uri));
		assertArrayEquals(SONG, read(path));
		// The service went into the foreground under the download notification's id and has left
		// it again.
		assertEquals(R.id.audio_download_notification, shadowOf(host.service).getLastForegroundNotificationId());
		assertTrue(shadowOf(host.service).isForegroundStopped());
		assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// the last download's end saved the map
		assertTrue(AudioCacheMap.load(host.application, "download.cache").isDownloaded(uri));
	}

	@Test
	public void cachedSongIsReadyUnlessOverwritten() throws IOException {
		final String uri = base + "song.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		final String old = host.service.getLocalPath(uri);
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(Arrays.asList(old), host.heard("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
		// A song already in the cache goes back to READY instead of downloading again, and
		// ALREADY_IN_CACHE names its file.
		assertEquals(CacheItem.CacheStatus.READY, host.service.getItem(uri).status);
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// OVERWRITE downloads to a new path, after which the old file is deleted and DELETED
		// reports it.
		host.send(intent("AudioCache.action.DOWNLOAD", "FROM_URI", uri).putExtra(PREFIX + "extra.OVERWRITE", true));
		host.settle();
		final String fresh = host.service.getLocalPath(uri);
		assertNotEquals(old, fresh);
		assertArrayEquals(SONG, read(fresh));
		assertFalse(new File(old).exists());
		assertEquals(Arrays.asList(old), host.heard("AudioCache.broadcast.DELETED", "TO_PATH"));
	}

	@Test
	public void failedDownloadLeavesNoFile() {
		// Two kinds of failure, a 404 and a rejected text/html type; both end in ERROR and leave
		// no file.
		for (String name : new String[] {"missing.mp3", "page.html"}) {
			final String uri = base + name;
			send("DOWNLOAD", "FROM_URI", uri);
			assertEquals(CacheItem.CacheStatus.ERROR, host.service.getItem(uri).status);
			assertFalse(new File(host.service.getLocalPath(uri)).exists());
		}
		final String messages = host.heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").toString();
		// The messages carry the HTTP code and the rejected type.
		assertTrue(messages, messages.contains("404") && messages.contains("text/html"));
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// An empty URI is refused and leaves the service out of the foreground.
		assertFalse(host.service.downloadSimple(""));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void stoppedDownloadIsCancelled() {
		final String uri = base + "stalled.mp3";
		host.send(intent("AudioCache.action.DOWNLOAD", "FROM_URI", uri));
		final NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the notification shows exactly half the song, all that the stalled server
		// sends before it blocks.
		host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == SONG.length / 2;
			}
		});
		final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The notification text is the URI's last segment, and its maximum is the length the
		// server declared.
		assertEquals("stalled.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Stopping FileDownloader sets its cancelled flag; releasing the server lets the blocked
		// read return so the loop can see that flag.
		host.stopService(FileDownloader.class);
		release.countDown();
		host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return host.service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED;
			}
		});
		// The partial file is gone and the service has left the foreground.
		assertFalse(new File(host.service.getLocalPath(uri)).exists());
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void savesCacheToAppFile() throws IOException {
		final String uri = base + "song.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		send("SAVE_CACHE", "FILENAME", "saved.cache");
		// SAVED names the file, and that file holds the download made just before.
		assertEquals(Arrays.asList("saved.cache"), host.heard("AudioCache.broadcast.SAVED", "FILENAME"));
		assertTrue(AudioCacheMap.load(host.application, "saved.cache").isDownloaded(uri));
	}

	@Test
	public void saverCancelsWithoutRegisteredMap() {
		// The saver is started directly with a name that no map is registered under.
		host.startService(intent("AudioCacheSaver", "FILENAME", "unregistered.cache").setClass(host.application, AudioCacheSaver.class));
		host.settle();
		assertEquals(Arrays.asList("unregistered.cache"), host.heard("AudioCacheSaver.broadcast.CANCELLED", "FILENAME"));
		assertFalse(host.application.getFileStreamPath("unregistered.cache").exists());
	}

	@Test
	public void selectsAndLoadsCacheFile() throws IOException {
		final String uri = base + "song.mp3";
		writeCacheFile("load.cache", uri);
		host.service.selectCache("load.cache", true);
		host.settle();
		assertEquals(Arrays.asList("load.cache"), host.heard("AudioCache.broadcast.LOADED", "FILENAME"));
		assertTrue(host.service.isDownloaded(uri));
		// The loaded map becomes the current cache and is registered under its file name.
		assertSame(host.service.cache, AudioCacheService.getCacheMap("load.cache"));
		send("LOAD_CACHE", "FILENAME", "missing.cache");
		// A missing file gives exactly one ERROR broadcast, which names it in FILE.
		assertEquals(1, host.heard("AudioCache.broadcast.ERROR", "FILE").size());
		// a file other than the current one loads each time it is asked for
		writeCacheFile("other.cache", uri);
		send("LOAD_CACHE", "FILENAME", "other.cache");
		send("LOAD_CACHE", "FILENAME", "other.cache");
		assertEquals(Arrays.asList("load.cache", "other.cache", "other.cache"), host.heard("AudioCache.broadcast.LOADED", "FILENAME"));
	}

	@Test
	public void mergesOldCacheFileAndDeletesIt() throws IOException {
		final String old = base + "old.mp3";
		final String uri = base + "song.mp3";
		writeCacheFile("old.cache", old);
		host.service.selectCache("current.cache", false);
		host.settle();
		// An entry that exists only in the current map, to check that the merge keeps it.
		host.service.setStatus(uri, CacheItem.CacheStatus.QUEUED);
		host.startService(intent("AudioCacheLoader", "FILENAME", "old.cache").setClass(host.application, AudioCacheLoader.class)
			.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
		host.settle();
		assertEquals(Arrays.asList("old.cache"), host.heard("AudioCache.broadcast.LOADED", "FILENAME"));
		assertTrue(host.service.isDownloaded(old));
		assertTrue(host.service.isTracked(uri));
		// current.cache stays the current map; the old file is merged into it, not switched to.
		assertSame(host.service.cache, AudioCacheService.getCacheMap("current.cache"));
		assertFalse(host.application.getFileStreamPath("old.cache").exists());
		// Once deleted, the old file's name counts as not found.
		assertTrue(AudioCacheService.isNotFound(host.application, "old.cache"));
	}

	@Test
	public void downloadEndingAfterCacheSwitchUpdatesItsOwnFile() throws IOException {
		final String uri = base + "song.mp3";
		host.service.selectCache("first.cache", false);
		host.settle();
		// the downloader is asked for, but runs only after the switch
		host.send(intent("AudioCache.action.DOWNLOAD", "FROM_URI", uri));
		// The switch comes before the download runs, so the finished download is written to
		// first.cache's file instead of the current map.
		host.service.selectCache("second.cache", false);
		host.settle();
		assertEquals(Arrays.asList(uri), host.heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
		final AudioCacheMap first = AudioCacheMap.load(host.application, "first.cache");
		assertTrue(first.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
		assertArrayEquals(SONG, read(first.getLocalPath(uri)));
		// second.cache never learns of the song, and the service still leaves the foreground.
		assertFalse(host.service.isTracked(uri));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void deletesDownloadedSong() {
		final String uri = base + "song.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		final String path = host.service.getLocalPath(uri);
		// DELETE removes the file, clears the downloaded flag and sets the status to READY.
		send("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(host.service.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.READY, host.service.getItem(uri).status);
		assertEquals(Arrays.asList(path), host.heard("AudioCache.broadcast.DELETED", "TO_PATH"));
		// a delete that ends after the service is destroyed
		send("DOWNLOAD", "FROM_URI", uri);
		final String again = host.service.getLocalPath(uri);
		host.service.deleteCache(uri);
		// The service is destroyed before the delete reports back, yet the file is still deleted
		// and DELETED is still broadcast.
		host.controller.destroy();
		host.settle();
		assertFalse(new File(again).exists());
		assertEquals(Arrays.asList(path, again), host.heard("AudioCache.broadcast.DELETED", "TO_PATH"));
	}

	@Test
	public void readsAndSetsItemsThroughBinder() {
		@SuppressWarnings("unchecked")
		final AudioCache cache = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
		final String uri = base + "song.mp3";
		assertFalse(cache.isTracked(uri));
		assertFalse(cache.isDownloaded(uri));
		// An untracked key reads as the empty item: not downloaded and with an empty path.
		assertEquals("", cache.getLocalPath(uri));
		cache.setProgress(uri, 40);
		cache.setDownloaded(uri, true);
		// Only setStatus broadcasts STATUS_CHANGE; the progress and downloaded changes send
		// nothing.
		cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
		host.settle();
		assertTrue(cache.isTracked(uri));
		assertEquals(40, cache.getItem(uri).progress);
		assertTrue(cache.isDownloaded(uri));
		assertEquals(Arrays.asList("DOWNLOADING"), host.heard("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
		// The changed key goes out in the FILE extra.
		assertEquals(Arrays.asList(uri), host.heard("AudioCache.broadcast.STATUS_CHANGE", "FILE"));
	}

	@Test
	public void savesUnsavedChangesOnDestroy() throws IOException {
		final String uri = base + "song.mp3";
		host.service.selectCache("stop.cache", false);
		host.settle();
		// A change made after the cache was selected and not saved since.
		host.service.setStatus(uri, CacheItem.CacheStatus.QUEUED);
		// Destroying the service writes the current map to stop.cache.
		host.controller.destroy();
		host.settle();
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.load(host.application, "stop.cache").getItem(uri).status);
	}
}
