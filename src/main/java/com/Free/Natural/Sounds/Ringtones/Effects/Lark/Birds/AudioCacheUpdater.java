/*
 * Works on an IntentService worker thread. It finds or builds the target map, marks one key as
 * downloaded, and writes the whole map back with AudioCacheSaver.write. A map it builds itself is
 * only written; it is not registered with AudioCacheService.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a download made for a cache file other than AudioCacheService's current one: KEY is
 * marked downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered under that
 * name, or else the file itself), and the file is written.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and so is a null intent.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				// A file that exists but cannot be parsed throws here, and the catch below reports
				// ERROR without writing anything.
				cacheMap = getFileStreamPath(filename).exists()
						? AudioCacheLoader.read(this, filename)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// setPath creates the item if it is missing. setStatus comes last, so a status
			// listener already sees the path and the flag.
			cacheMap.setPath(key, path);
			cacheMap.setFlag(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cacheMap);
			// the intent already carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
			AudioCacheSaver.broadcast(this, BROADCAST + "SAVED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			// The error broadcast also carries every extra of the starting intent.
			AudioCacheSaver.broadcast(this, BROADCAST + "ERROR", intent);
		}
	}
}
