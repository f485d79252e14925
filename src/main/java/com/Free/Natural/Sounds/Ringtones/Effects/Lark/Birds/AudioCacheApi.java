/*
 * Declares the listener an AudioCacheMap calls, outside its lock, after each status it sets.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

/**
 * What the audio cache offers; AudioCacheService implements it.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
