/*
 * Runs download requests one after another on IntentService's worker thread. It refuses an
 * existing TO_PATH unless OVERWRITE is set, opens FROM_URI, checks the status code and MIME type,
 * streams the body into the file and broadcasts each stage. Every broadcast copies all of the
 * request's extras, so a receiver can match results to requests by FROM_URI or TO_PATH. A download
 * that does not complete has its file deleted.
 */
package com.lanlavik.tembangkenangan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request after another, and reports through local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
	/**
	 * Volatile because onDestroy writes it on the main thread while the copy loop reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}
	@Override
	public void onDestroy() {
		// stopped before the download ends: the transfer stops at its next chunk
		cancelled = true;
		super.onDestroy();
	}
	private void broadcast(final String action, final Intent request, final Intent result) {
		result.setAction("com.lanlavik.tembangkenangan.FileDownloader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are added after the result's own extras, so a request extra with the same
		// name would replace a result extra.
		result.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
	@Override
	protected void onHandleIntent(final Intent request) {
		final File file = new File(request.getStringExtra("com.lanlavik.tembangkenangan.extra.TO_PATH"));
		// This check comes before the DOWNLOADING broadcast, so a refused request reports only
		// ERROR and the existing file is kept.
		if (file.exists() && !request.getBooleanExtra("com.lanlavik.tembangkenangan.extra.OVERWRITE", false)) {
			broadcast("ERROR", request, new Intent().putExtra("com.lanlavik.tembangkenangan.extra.ERROR_MESSAGE", "File exists: " + file));
			return;
		}
		broadcast("DOWNLOADING", request, new Intent());
		boolean complete = false;
		String error = "";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.lanlavik.tembangkenangan.extra.FROM_URI")).openConnection();
			final String accept = request.getStringExtra("com.lanlavik.tembangkenangan.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Only codes 200 to 299 pass, so a 404 ends in ERROR with its code in the message.
			if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lanlavik.tembangkenangan.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased:
			// text/html; charset=utf-8 becomes text/html, so the list must hold lowercase types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable MIME type: " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES unchanged.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[16384];
				long done = 0;
				// cancelled is checked once per read of up to 16384 bytes, so a stop takes effect
				// only after a blocked read returns; every chunk broadcasts PROGRESS with the
				// running byte count.
				for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					done += count;
					broadcast("PROGRESS", request, new Intent()
						.putExtra("com.lanlavik.tembangkenangan.extra.PROGRESS_BYTES", done)
						.putExtra("com.lanlavik.tembangkenangan.extra.TOTAL_BYTES", total));
				}
			} finally {
				out.close();
				in.close();
			}
			// A loop ended by cancellation leaves complete false, even when every byte has
			// arrived.
			complete = !cancelled;
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (complete) {
			broadcast("DOWNLOADED", request, new Intent());
			return;
		}
		// leave no partial file
		file.delete();
		// Cancellation outranks an error: a stop that led to an IOException still reports
		// CANCELLED.
		if (cancelled) {
			broadcast("CANCELLED", request, new Intent());
		} else {
			broadcast("ERROR", request, new Intent().putExtra("com.lanlavik.tembangkenangan.extra.ERROR_MESSAGE", error));
		}
	}
}
