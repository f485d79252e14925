/*
 * Tests AudioCacheMap, a size-bounded map from cache keys to CacheItem entries. The tests cover
 * three things: eviction of the least recently used entry together with its file and a call to the
 * removal listener, merging another map into this one, and deriving a file path from a download
 * URI. Each test builds its own map, so no state passes between tests.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * Traced with capacity 2: a is added, then b, then a is read again. When c arrives, b is the
	 * least recent entry and goes without a listener call. Adding d then pushes out a, whose file
	 * is deleted and whose key, path and "true" reach the listener exactly once.
	 */
	@Test
	public void oneItemTooManyDropsTheLeastRecentlyUsedAndItsFile() throws Exception {
		List<String> deletions = new ArrayList<>();
		// The listener records one line per removal, so the test can check both that it fired and
		// what it was given.
		AudioCacheMap cacheMap = new AudioCacheMap(2, (key, path, status) -> deletions.add(key + " " + path + " " + status));
		File file = File.createTempFile("lark", ".mp3");
		cacheMap.setPath("a", file.getPath());
		cacheMap.setFlag("a", true);
		cacheMap.setStatus("b", CacheItem.Status.QUEUED);
		// Reading a marks it as recently used; without this read, a rather than b would be evicted
		// first.
		cacheMap.getItem("a");
		cacheMap.setStatus("c", CacheItem.Status.QUEUED);
		assertFalse(cacheMap.isLoaded("b"));
		assertTrue(deletions.isEmpty());

		cacheMap.setStatus("d", CacheItem.Status.QUEUED);
		assertFalse(cacheMap.isLoaded("a"));
		assertFalse(file.exists());
		assertEquals(List.of("a " + file.getPath() + " true"), deletions);
		assertTrue(cacheMap.isLoaded("c") && cacheMap.isLoaded("d"));
	}

	/**
	 * Entries found on only one side survive the merge. For a key on both sides, the other map's
	 * DOWNLOADED status and flag replace this map's ERROR.
	 */
	@Test
	public void mergeKeepsBothSidesAndTheOtherWins() {
		AudioCacheMap cacheMap = new AudioCacheMap(10, null);
		cacheMap.setPath("a", "/music/a.mp3");
		cacheMap.setStatus("b", CacheItem.Status.ERROR);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("b", CacheItem.Status.DOWNLOADED);
		other.setFlag("b", true);
		other.setStatus("c", CacheItem.Status.QUEUED);
		cacheMap.merge(other);
		assertEquals("/music/a.mp3", cacheMap.getPath("a"));
		assertEquals(CacheItem.Status.DOWNLOADED, cacheMap.getItem("b").status);
		assertTrue(cacheMap.isCached("b"));
		assertTrue(cacheMap.isLoaded("c"));
	}

	/**
	 * Only the URI's last path segment names the file, so the query string after it is dropped and
	 * the file goes in the map's directory.
	 */
	@Test
	public void createPathNamesTheFileAfterTheUrisLastSegment() {
		AudioCacheMap cacheMap = new AudioCacheMap(10, null);
		assertEquals(new File(cacheMap.getDirectory(), "lark.mp3").getPath(),
				cacheMap.createPath("https://sounds.example.com/birds/lark.mp3?quality=high"));
	}
}
