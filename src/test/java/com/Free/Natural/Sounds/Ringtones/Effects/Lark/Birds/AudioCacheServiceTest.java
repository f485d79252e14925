/*
 * Exercises AudioCacheService both as a bound client and through start intents. The worker
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) are
 * driven one at a time by pulling their start intents from the shadow application. A loopback HTTP
 * server answers downloads, records each Accept header and can hold an answer halfway through the
 * gate latch. Results are checked through the local broadcasts that LocalBroadcasts captures, the
 * service's getters and the cache files written to app storage.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action, extra and broadcast names all share this package prefix, so the helpers build them
	 * from short suffixes such as "DOWNLOAD" or "FILE".
	 */
	private static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.";
	private static final String EXTRA = PACKAGE + "extra.";
	private static final String ACTION = PACKAGE + "AudioCache.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one entry per request the server receives, so its size counts how many downloads
	 * actually reached the network.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	// holds the second half of an answer until the test opens it
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private LocalBroadcasts broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Registered before the service is created, so every broadcast the service sends during a
		// test is recorded.
		broadcasts = new LocalBroadcasts(PACKAGE + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// a bound client reaches the service through the LocalBinder
		service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("sound of " + path).getBytes(StandardCharsets.UTF_8);
			// Serving an HTML content type on .html paths lets a test see the service refuse a 200
			// answer that is not audio.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// The first four bytes are flushed before the gate, so a waiting test sees a
					// download that has started but not finished. With the default gate count of
					// 0, the rest of the body follows at once.
					out.write(body, 0, 4);
					out.flush();
					gate.await(10, TimeUnit.SECONDS);
					out.write(body, 4, body.length - 4);
				} catch (InterruptedException e) {
					// An HTTP handler may throw only IOException, so an interrupt during the wait
					// is wrapped in one.
					throw new IOException(e);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Destroys the service, unregisters the receiver and stops the server with no delay, so
		// nothing from this test reaches the next setUp.
		controller.destroy();
		broadcasts.unregister();
		server.stop(0);
	}

	/**
	 * The intent the service last started for the given class; those started before it are skipped.
	 */
	private Intent started(Class<?> serviceClass) {
		Intent intent;
		// getNextStartedService removes each intent from the shadow's queue. Intents for other
		// classes read here are therefore gone for later calls, and the first match in start order
		// is the one returned.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
				return intent;
			}
		}
		fail(serviceClass.getSimpleName() + " was not started");
		return null;
	}

	/**
	 * Plays the host: starts the service the intent names (Robolectric runs its worker at once).
	 */
	private <T extends IntentService> void run(Class<T> serviceClass, Intent intent) {
		// startCommand on the built IntentService makes Robolectric run onHandleIntent on the
		// calling thread before it returns.
		Robolectric.buildIntentService(serviceClass, intent).create().startCommand(0, 1);
	}

	private void run(Class<? extends IntentService> serviceClass) {
		// Replays the intent the service actually started, so the worker receives exactly the
		// extras the service chose.
		run(serviceClass, started(serviceClass));
	}

	/**
	 * Extras come as name, value pairs, and each name gets the EXTRA prefix. Each value must be a
	 * Boolean, a PendingIntent or a String, since any other type fails the String cast. An odd
	 * count makes extras[index + 1] run past the end of the array.
	 */
	private void command(String action, Object... extras) {
		Intent intent = new Intent(ACTION + action);
		for (int index = 0; index < extras.length; index += 2) {
			Object value = extras[index + 1];
			if (value instanceof Boolean) {
				intent.putExtra(EXTRA + extras[index], (Boolean) value);
			} else if (value instanceof PendingIntent) {
				intent.putExtra(EXTRA + extras[index], (PendingIntent) value);
			} else {
				intent.putExtra(EXTRA + extras[index], (String) value);
			}
		}
		// Delivering through the same controller runs onStartCommand on the same service instance
		// the bound client uses.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Builds a map with one item that counts as downloaded (path set, flag true, status
	 * DOWNLOADED), sized to the service's default, with no removal listener.
	 */
	private static AudioCacheMap mapOf(String key, String path) {
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		cacheMap.setPath(key, path);
		cacheMap.setFlag(key, true);
		cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
		return cacheMap;
	}

	/**
	 * Items can be set through the binder alone, and each status change is broadcast with the key
	 * as FILE and the status name as STATUS. An unknown key yields an item with flag false rather
	 * than null, and an unset path or name reads as the empty string.
	 */
	@Test
	public void boundClientSetsAndReadsItems() {
		String key = "https://sounds.example.com/birds/lark.mp3";
		service.setItemStatus(key, CacheItem.Status.QUEUED);
		Intent change = broadcasts.take("STATUS_CHANGE");
		assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		service.setItemProgressStatus(key, 40, CacheItem.Status.DOWNLOADING);
		assertEquals("DOWNLOADING", broadcasts.take("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		service.setItemFlag(key, true);

		assertTrue(service.isItemLoaded(key));
		assertTrue(service.isCached(key));
		assertEquals(40, service.getItem(key).progress);
		assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(key).status);
		assertEquals("", service.getItemPath(key));
		assertEquals("", service.getItemName(key));
		assertFalse(service.isItemLoaded(key + "?other"));
		assertFalse(service.getItem(key + "?other").flag);
		assertTrue(service.getCacheDirectory().length() > 0);
	}

	/**
	 * Follows one download from the DOWNLOAD command to the saved file. Along the way it checks
	 * the status broadcasts QUEUED, DOWNLOADING and DOWNLOADED, the progress notification, the
	 * autoplay intent, and the save of the current cache file once nothing is left to fetch.
	 */
	@Test
	public void downloadActionFetchesTheFileAndReportsEachStep() throws Exception {
		service.switchCache("download.cache", false);
		String key = base + "/birds/lark.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		command("DOWNLOAD", "FROM_URI", key, "OVERWRITE", true, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
		// Set after the command and before the downloader runs, so the server holds back the rest
		// of the body until the notification has been seen.
		gate = new CountDownLatch(1);
		// the downloader on a worker thread of its own, so that the test sees it halfway
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		Intent request = started(FileDownloader.class);
		// onHandleIntent runs on its own thread because the server blocks it at the gate, while
		// this thread keeps idling the main looper inside await.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// the progress notification names the file while the download runs
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalBroadcasts.await(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress != null && "lark.mp3".equals(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		// Opening the gate lets the server finish the body. The join ensures every broadcast and
		// file write of the download has happened before the checks run.
		gate.countDown();
		worker.join();

		Intent downloaded = broadcasts.take("DOWNLOADED");
		String path = service.getItemPath(key);
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File(service.getCacheDirectory(), "lark.mp3").getPath(), path);
		assertEquals("lark.mp3", service.getItemName(key));
		assertEquals("sound of /birds/lark.mp3", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		// The downloader asks only for audio content.
		assertEquals("audio/*", acceptHeaders.get(0));
		assertNotNull(broadcasts.take("DOWNLOADING"));
		List<String> statuses = new ArrayList<>();
		for (Intent change : broadcasts.all("STATUS_CHANGE")) {
			statuses.add(change.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertTrue(service.isCached(key));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// the last download done, the current cache file is saved and the service leaves the foreground
		assertEquals("download.cache", started(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Without OVERWRITE, a cached key is not fetched again. ALREADY_IN_CACHE carries the
		// existing path, the status becomes READY and no worker service is started.
		command("DOWNLOAD", "FROM_URI", key, "OVERWRITE", false);
		assertEquals(path, broadcasts.take("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
		assertNull(shadowOf(app).getNextStartedService());
		// a request that downloads nothing leaves the service out of the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
		// with OVERWRITE the file is fetched again
		command("DOWNLOAD", "FROM_URI", key, "OVERWRITE", true);
		run(FileDownloader.class);
		broadcasts.take("DOWNLOADED");
		// The second Accept header proves the OVERWRITE request reached the server again. The gate
		// count is already 0, so nothing pauses.
		assertEquals(2, acceptHeaders.size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * Covers two failures: a 404 and a 200 answer with an HTML content type. Both end as ERROR,
	 * with a broadcast naming the file and no file left at the assigned path. An empty key is
	 * refused at once with false.
	 */
	@Test
	public void failedDownloadsEndInError() {
		for (String key : new String[] {base + "/missing.mp3", base + "/page.html"}) {
			assertTrue(service.download(key));
			run(FileDownloader.class);
			assertTrue(broadcasts.take("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
			assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
			assertFalse(new File(service.getItemPath(key)).exists());
		}
		assertFalse(service.download(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * download returns true and gives the item a path before any worker runs. The test writes
	 * bytes to that path itself, so no server is involved. DELETE then removes the file, clears
	 * the cached flag, resets the status to READY and broadcasts both the URI and the path.
	 */
	@Test
	public void deleteActionRemovesTheDownloadedFile() throws Exception {
		String key = "https://sounds.example.com/birds/lark.mp3";
		assertTrue(service.download(key));
		File file = new File(service.getItemPath(key));
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		service.setItemFlag(key, true);

		command("DELETE", "FROM_URI", key);
		Intent deleted = broadcasts.take("DELETED");
		assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
	}

	/**
	 * Saved items keep their status and progress when read back. With ONLY_IF_CHANGED, no saver is
	 * started until an item has changed since the last save.
	 */
	@Test
	public void saveCacheWritesTheItemsUnlessUnchanged() throws Exception {
		String key = "https://sounds.example.com/birds/save.mp3";
		service.setItemProgressStatus(key, 7, CacheItem.Status.DOWNLOADING);
		command("SAVE_CACHE", "FILENAME", "save.cache");
		run(AudioCacheSaver.class);
		assertEquals("save.cache", broadcasts.take("SAVED").getStringExtra(EXTRA + "FILENAME"));
		CacheItem saved = AudioCacheLoader.read(app, "save.cache").getItem(key);
		assertEquals(CacheItem.Status.DOWNLOADING, saved.status);
		assertEquals(7, saved.progress);

		command("SAVE_CACHE", "FILENAME", "save.cache", "ONLY_IF_CHANGED", true);
		assertNull(shadowOf(app).getNextStartedService());
		// The pause keeps the status change from falling in the same millisecond as the last save.
		Thread.sleep(2);
		service.setItemStatus(key, CacheItem.Status.ERROR);
		command("SAVE_CACHE", "FILENAME", "save.cache", "ONLY_IF_CHANGED", true);
		run(AudioCacheSaver.class);
		broadcasts.take("SAVED");
		assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.read(app, "save.cache").getItem(key).status);
	}

	/**
	 * switchCache starts a loader for the named file, and items set before the loader runs survive
	 * the load alongside the file's items. A reload with LOAD_CACHE also reports LOADED, while a
	 * missing file or an unreadable line ends in ERROR.
	 */
	@Test
	public void switchCacheLoadsTheFileAndKeepsItemsSetMeanwhile() throws Exception {
		String saved = "https://sounds.example.com/birds/saved.mp3";
		String meanwhile = "https://sounds.example.com/birds/meanwhile.mp3";
		AudioCacheSaver.write(app, "load.cache", mapOf(saved, "/music/saved.mp3"));
		service.switchCache("load.cache", false);
		service.setItemStatus(meanwhile, CacheItem.Status.QUEUED);
		run(AudioCacheLoader.class);
		assertEquals("load.cache", broadcasts.take("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(saved));
		assertEquals("/music/saved.mp3", service.getItemPath(saved));
		assertTrue(service.isItemLoaded(meanwhile));

		command("LOAD_CACHE");
		run(AudioCacheLoader.class);
		broadcasts.take("LOADED");

		service.switchCache("missing.cache", false);
		run(AudioCacheLoader.class);
		assertNotNull(broadcasts.take("ERROR"));
		// Writes a single tab-separated line straight into app storage, one the loader reports as
		// an ERROR.
		Files.write(app.getFileStreamPath("broken.cache").toPath(), "not\ta cache line".getBytes(StandardCharsets.UTF_8));
		service.switchCache("broken.cache", false);
		run(AudioCacheLoader.class);
		assertNotNull(broadcasts.take("ERROR"));
	}

	/**
	 * Loading an older file with MERGE_AND_DELETE adds its items both to the current map and to
	 * the static map kept for current.cache, and keeps the items already there. It then removes
	 * the older file and records notfound_ followed by the file's name in the AudioCacheService
	 * preferences.
	 */
	@Test
	public void mergeAndDeleteJoinsAnOlderCacheFile() throws Exception {
		String old = "https://sounds.example.com/birds/old.mp3";
		String current = "https://sounds.example.com/birds/current.mp3";
		AudioCacheSaver.write(app, "old.cache", mapOf(old, "/music/old.mp3"));
		service.switchCache("current.cache", false);
		service.setItemStatus(current, CacheItem.Status.QUEUED);
		run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertEquals("old.cache", broadcasts.take("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(old));
		assertTrue(service.isItemLoaded(current));
		assertTrue(AudioCacheService.getCacheMap("current.cache").isCached(old));
		// The file disappears some time after LOADED is broadcast, so the test polls for it.
		LocalBroadcasts.await(() -> !app.getFileStreamPath("old.cache").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
	}

	/**
	 * A download started while first.cache was current is written back to first.cache by
	 * AudioCacheUpdater, even though second.cache is current by the time it finishes. The current
	 * map does not gain the key.
	 */
	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		service.switchCache("first.cache", false);
		String key = base + "/birds/woodlark.mp3";
		assertTrue(service.download(key));
		String path = service.getItemPath(key);
		service.switchCache("second.cache", false);
		run(FileDownloader.class);
		run(AudioCacheUpdater.class);

		assertEquals(key, broadcasts.take("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap first = AudioCacheLoader.read(app, "first.cache");
		assertTrue(first.isCached(key));
		assertEquals(path, first.getPath(key));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
		assertFalse(service.isItemLoaded(key));
	}
}
