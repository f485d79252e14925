/*
 * Parses a cache file on an IntentService worker thread, one intent at a time. read turns the
 * tab-separated lines into a fresh map, and onHandleIntent hands that map to
 * AudioCacheService.putCacheMap. The outcome is reported as LOADED, FILE_NOT_FOUND or ERROR
 * through AudioCacheSaver.broadcast. AudioCacheUpdater also calls read directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap and
 * registers it with AudioCacheService under that name. Its broadcasts carry the extras it was
 * started with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The new map has the default size and no delete listener. A file with more lines than
		// that size therefore keeps only its last ones, and a dropped item that was downloaded
		// still has its file deleted by the map.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.openFileInput(filename), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so a line missing its last value still
				// counts five fields and then fails in parseInt.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Not a cache line in " + filename + ": " + line);
				}
				try {
					// setPath comes first and creates the item. Each setter touches the key, so
					// reading least recently used first rebuilds the saved order.
					cacheMap.setPath(fields[0], fields[1]);
					cacheMap.setFlag(fields[0], Boolean.parseBoolean(fields[2]));
					cacheMap.setProgressStatus(fields[0], Integer.parseInt(fields[4]), CacheItem.Status.valueOf(fields[3]));
				} catch (IllegalArgumentException e) {
					throw new IOException("Not a cache line in " + filename + ": " + line, e);
				}
			}
		}
		return cacheMap;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The broadcast copies every extra of the starting intent.
		AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
	}
}
