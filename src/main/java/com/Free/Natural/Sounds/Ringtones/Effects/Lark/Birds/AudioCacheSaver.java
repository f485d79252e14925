/*
 * Hosts the cache-file writer together with two helpers used across the cache services.
 * startForeground, which the updater reuses, moves the service to the foreground before any work
 * is queued. write copies the map's items under its lock and writes one line for each.
 * onHandleIntent looks up the registered map, writes it and broadcasts SAVED or ERROR. broadcast
 * sends the local broadcasts for the loader, the updater and the downloader.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder. A cache file holds a line an item: key, path, flag, status and progress, separated by
 * tabs, least recently used first. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.";
	private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so on Android O and later the service goes to the
	 * foreground on AudioCacheService's "audio_cache" channel until its work is done.
	 */
	static void startForeground(Service service, int id) {
		// Below O nothing is posted and the service runs in the background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.ic_menu_save)
					.setOngoing(true)
					.build());
		}
	}

	/**
	 * Sends a local broadcast with category DEFAULT and the extras of each intent given.
	 */
	static void broadcast(Context context, String action, Intent... extras) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		for (Intent source : extras) {
			if (source != null) {
				// putExtras merges, so where two intents share a key the later one wins.
				intent.putExtras(source);
			}
		}
		// Local broadcasts reach only receivers registered in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
			// getItems returns a snapshot, so the map can change while the file is written.
			for (Map.Entry<String, CacheItem> entry : cacheMap.getItems().entrySet()) {
				CacheItem item = entry.getValue();
				// Keys and paths must hold no tab or newline; otherwise the line no longer splits
				// into the five fields the loader expects.
				writer.write(entry.getKey() + "\t" + item.path + "\t" + item.flag + "\t"
						+ item.status.name() + "\t" + item.progress + "\n");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground on every start, before the intent is queued for the worker
		// thread.
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name or when the write throws.
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				write(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Unlike the loader's broadcast, this result carries only FILENAME and not the starting
		// intent's other extras.
		broadcast(this, BROADCAST + result, new Intent().putExtra(EXTRA + "FILENAME", filename));
	}
}
