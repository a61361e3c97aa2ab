/*
 * Drives AudioCacheService from system properties through ServiceHost. Each request sends one
 * intent, lets everything settle, then prints and clears the broadcasts heard, so each printed
 * group belongs to the request shown above it. Song URIs named by DOWNLOAD or DELETE are
 * remembered in order, and their cache items are printed last.
 */
package com.lanlavik.tembangkenangan;

import static com.lanlavik.tembangkenangan.ServiceHost.PREFIX;

import android.content.Intent;

import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the host's part for AudioCacheService under Robolectric, which stands in for
 * Android. It creates the service and starts it, makes -Dcache current if given, sends it the
 * intents of -Dintents one after another (DOWNLOAD:uri, DELETE:uri, SAVE_CACHE:file,
 * LOAD_CACHE:file), runs every service that it starts until all is quiet, and prints each
 * AudioCache.broadcast.* that the service sends. Songs go to target/storage.
 * Not a test: surefire's default patterns leave it out; run it with -Dtest=AudioCacheStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
	/**
	 * Broadcast names without the package prefix; ServiceHost adds PREFIX to each, so a name
	 * missing here is never heard or printed.
	 */
	private static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

	@Test
	public void start() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "storage").toAbsolutePath());
		final String[] actions = new String[BROADCASTS.length];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = "AudioCache.broadcast." + BROADCASTS[i];
		}
		final ServiceHost host = new ServiceHost(actions);
		host.send(new Intent(PREFIX + "AudioCache.action.START"));
		final String cache = System.getProperty("cache", "");
		if (cache.length() > 0) {
			// Called on the service between START and settle(), so whatever it broadcasts is
			// printed in the first group together with START's.
			host.service.selectCache(cache, true);
		}
		host.settle();
		print(host);
		final Set<String> songs = new LinkedHashSet<String> ();
		for (String request : System.getProperty("intents", "").trim().split("\\s+")) {
			final int colon = request.indexOf(':');
			if (colon < 0) {
				continue;
			}
			final String action = request.substring(0, colon);
			final String value = request.substring(colon + 1);
			// DOWNLOAD and DELETE carry their value as FROM_URI; every other action carries
			// FILENAME.
			final boolean song = action.equals("DOWNLOAD") || action.equals("DELETE");
			if (song) {
				// Keeps first-seen order and drops repeats, so a URI downloaded and then deleted
				// is reported once at the end.
				songs.add(value);
			}
			System.out.println("> " + request);
			host.send(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + (song ? "FROM_URI" : "FILENAME"), value));
			host.settle();
			print(host);
		}
		for (String uri : songs) {
			final CacheItem item = host.service.getItem(uri);
			System.out.println("item " + uri + " status=" + item.status + " downloaded=" + item.downloaded + " path=" + item.localPath);
		}
	}
	private static void print(ServiceHost host) {
		for (Intent intent : host.heard) {
			final StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
			// Keys are sorted so the output order is the same on every run, and each loses its
			// leading PREFIX + "extra." by length.
			for (String key : new TreeSet<String> (intent.getExtras().keySet())) {
				line.append(' ').append(key.substring((PREFIX + "extra.").length())).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
		// Cleared so the next request prints only the broadcasts it caused.
		host.heard.clear();
	}
}
