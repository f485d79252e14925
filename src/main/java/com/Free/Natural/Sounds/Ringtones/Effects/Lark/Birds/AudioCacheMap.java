/*
 * Keeps CacheItem records in an access-ordered LinkedHashMap. Every setter goes through item,
 * which creates a missing entry with put, and put evicts the eldest entry once maxSize is reached.
 * Reads through get also move a key to the most recent end, while isLoaded does not. The status
 * listener runs after the lock is released, but the delete listener runs inside put, under the
 * lock.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by key (the audio's URI), at most maxSize of them: a new key beyond that drops
 * the least recently used item and deletes its downloaded file. Used from the main thread and from
 * the loader, saver and updater threads, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean status);
	}

	/**
	 * With maxSize 0, put evicts nothing from an empty map, so EMPTY can still hold one item, and
	 * a second key drops the first.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are read once into a local before use, so another thread can replace them at
	 * any time.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCacheApi.StatusListener statusListener;
	private final int maxSize;
	// access order: the first entry is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * items.get also marks the key as most recently used, so every setter refreshes the item's
	 * place in the eviction order.
	 */
	private synchronized CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private synchronized void put(String key, CacheItem item) {
		// A key already present replaces its item without any eviction. Example: with maxSize 2
		// holding a then b, putting c drops a, the first entry in access order.
		if (!items.containsKey(key) && items.size() >= maxSize && !items.isEmpty()) {
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());
			CacheItem dropped = eldest.getValue();
			if (dropped.flag && dropped.path.length() > 0) {
				File file = new File(dropped.path);
				// A file that is already gone counts as deleted, and that result is passed as
				// status. The listener runs on the calling thread while the map's lock is held.
				boolean deleted = file.delete() || !file.exists();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDelete(eldest.getKey(), dropped.path, deleted);
				}
			}
		}
		items.put(key, item);
	}

	private void statusChanged(String key, CacheItem.Status status) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// Called after the synchronized block, so a listener never runs while holding the map's
		// lock.
		statusChanged(key, status);
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}
		statusChanged(key, status);
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setPath(String key, String path) {
		// A null path is stored as "", the same value getPath returns for an unknown key.
		item(key).path = (path == null) ? "" : path;
	}

	public synchronized boolean isLoaded(String key) {
		// containsKey leaves the access order unchanged, unlike the getters that use get.
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flag;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return (item == null) ? "" : item.path;
	}

	public String getName(String key) {
		// An unknown key gives an empty path and so an empty name.
		return new File(getPath(key)).getName();
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A fresh placeholder on each call that is never stored, so changes made to it do not
		// reach the map.
		return (item == null) ? CacheItem.empty() : item;
	}

	/**
	 * The items in order, least recently used first, for writing them out.
	 */
	synchronized Map<String, CacheItem> getItems() {
		// A copy taken under the lock, so a writer can iterate it while other threads change the
		// map. The CacheItem objects themselves are shared, not copied.
		return new LinkedHashMap<>(items);
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the last segment of the key's path.
	 */
	public String createPath(String key) {
		// Example: a key ending in /lark.mp3 gives getDirectory()/lark.mp3. A key with no path
		// segment falls back to the hex form of its hash code.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = Integer.toHexString(key.hashCode());
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Puts the other map's items into this one; on the same key the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's lock is held only while copying, and each put then takes this map's
		// lock. The items are shared, so later changes through either map show in both. Putting
		// beyond maxSize evicts this map's least recently used items.
		for (Map.Entry<String, CacheItem> entry : other.getItems().entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
