/*
 * Handles one request at a time. It broadcasts DOWNLOADING, then skips the download if the target
 * exists and OVERWRITE is false. Otherwise it checks the HTTP code and content type, streams into
 * a .part file with throttled PROGRESS broadcasts, renames that file onto the target and
 * broadcasts DOWNLOADED. Any failure sends ERROR with a message. onDestroy sets a flag that the
 * copy loop checks, so the loop stops with CANCELLED.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread, one intent at a time, and reports each step
 * as a local broadcast that carries all the extras it was started with.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.";
	private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

	/**
	 * Set only in onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// a download still running stops at its next read and reports CANCELLED
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast(Intent request, String name, Intent extras) {
		// The request's extras go in first, so a step's own extras win on the same key.
		AudioCacheSaver.broadcast(this, BROADCAST + name, request, extras);
	}

	private void broadcastError(Intent request, String message) {
		broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		// Sent before any check, so receivers hear DOWNLOADING even for a request that then ends
		// at once in DOWNLOADED or ERROR.
		broadcast(request, "DOWNLOADING", null);
		File target = new File(to);
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			// the file is there and is not to be replaced
			broadcast(request, "DOWNLOADED", null);
			return;
		}
		// Bytes go to this sibling file first, so the target only ever changes to a complete
		// download.
		File partial = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only a 2xx code goes on. Example: a 404 sends ERROR reading "HTTP 404 for " plus the
			// URI, and the finally block still disconnects.
			if (code < 200 || code >= 300) {
				broadcastError(request, "HTTP " + code + " for " + from);
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null) {
				// Parameters after ';' are dropped, so "audio/mpeg; charset=x" becomes
				// "audio/mpeg", which is then matched ignoring case.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						broadcastError(request, "Unacceptable content type " + mimeType + " for " + from);
						return;
					}
				}
			}
			// -1 when the server sends no length.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always broadcast, because now minus 0 far
			// exceeds the interval.
			long lastProgress = 0;
			File directory = target.getParentFile();
			if (directory != null) {
				// If the folder cannot be made, opening the .part file throws and the catch
				// reports ERROR.
				directory.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1) {
					// Checked after a read and before the write, so the chunk just read is
					// dropped.
					if (cancelled) {
						break;
					}
					out.write(buffer, 0, read);
					progressBytes += read;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
						lastProgress = now;
						broadcastProgress(request, progressBytes, totalBytes);
					}
				}
			}
			if (cancelled) {
				partial.delete();
				broadcast(request, "CANCELLED", null);
				return;
			}
			// One last PROGRESS goes out regardless of the throttle. An unknown length of -1 is
			// replaced by the bytes received, so 300,000 bytes of unknown becomes 300,000 of
			// 300,000.
			broadcastProgress(request, progressBytes, totalBytes < 0 ? progressBytes : totalBytes);
			// Clears the target path before the rename, since OVERWRITE may have let an existing
			// file through.
			target.delete();
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to move the download to " + to);
			}
			broadcast(request, "DOWNLOADED", null);
		} catch (IOException e) {
			// The partial file is removed on any I/O error, including a failed rename.
			partial.delete();
			broadcastError(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		broadcast(request, "PROGRESS", new Intent()
				.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
				.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
	}
}
