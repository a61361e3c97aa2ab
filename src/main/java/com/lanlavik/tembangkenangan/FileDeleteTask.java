/*
 * Deletes the given paths in doInBackground and passes one combined result to the callback in
 * onPostExecute, on the main thread.
 */
package com.lanlavik.tembangkenangan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDelete(boolean deleted);
	}
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after one fails; the result is true
			// only if all were deleted, and true when no paths are given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}
	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDelete(deleted);
		}
	}
}
