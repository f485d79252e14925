/*
 * A mutable record that AudioCacheMap changes under its own lock and AudioCacheSaver writes out as
 * one tab-separated line.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

/**
 * One cached audio file: where it is kept, whether it has been downloaded, its status and its
 * download progress.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	/**
	 * True once the file is downloaded; eviction deletes the file only when this is true and the
	 * path is set.
	 */
	public boolean flag;
	public Status status = Status.READY;
	public int progress;

	/**
	 * An item with nothing set: no path, not downloaded, READY, no progress.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
