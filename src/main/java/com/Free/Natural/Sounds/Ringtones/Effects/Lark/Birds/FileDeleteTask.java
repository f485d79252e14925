/*
 * doInBackground tries each path on the pool thread. onPostExecute then passes the combined result
 * to the callback on the main thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after one fails. No paths at
			// all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
