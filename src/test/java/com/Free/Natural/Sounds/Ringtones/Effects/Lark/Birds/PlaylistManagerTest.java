/*
 * Tests the playlist manager service under Robolectric by sending it load, expand, save and cancel
 * requests. Each test then checks the broadcast the service sends back, the playlist it leaves
 * loaded, the playlist the audio service holds and the stored load status. Requests come either
 * from the public load-intent factory or are built by hand from the action prefix and the extra
 * keys. The loaded playlist is static state that outlives each start, so tests set it before
 * expanding or saving.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key is this prefix plus a name, for example EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Receives the five result broadcasts named under the manager's prefix plus "broadcast.". A
	 * new receiver comes with each test instance, which is why tearDown unregisters it.
	 */
	private final LocalBroadcasts broadcasts = new LocalBroadcasts(PlaylistManager.getPrefix() + "broadcast.",
			"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR");

	@After
	public void tearDown() {
		broadcasts.unregister();
	}

	/**
	 * The mode and settings differ from plain values, so a save and load that dropped them would
	 * fail the comparisons.
	 */
	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist(id, "Larks");
		playlist.mode = 2;
		playlist.settings = "shuffle";
		playlist.tracks.add(new Playlist.Track("https://sounds.example.com/birds/lark.mp3", "Lark", "At dawn", "ringtone"));
		return playlist;
	}

	/**
	 * Flattens each track to "file|title|description|type", so a single list comparison checks all
	 * four fields and their order.
	 */
	private static List<String> tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<>();
		for (Playlist.Track track : playlist.tracks) {
			tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
		}
		return tracks;
	}

	/**
	 * Used where the factory cannot express the case, such as an extra max age, an empty filename
	 * or the null filename of a cancel.
	 */
	private Intent intent(String action, String filename) {
		return new Intent(PlaylistManager.getPrefix() + "action." + action, null, app,
				PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Starts the manager as the host does; Robolectric runs its worker at once.
	 */
	private void start(Intent intent) {
		// Start flags 0 and start id 1.
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().startCommand(0, 1);
	}

	private String status(String broadcast) {
		// Reads the STATUS extra from the next broadcast taken under that name.
		return broadcasts.take(broadcast).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadReadsASavedPlaylist() throws Exception {
		new Playlist.PlaylistFile(playlist("larks")).save(app, "larks.playlist");
		start(PlaylistManager.newLoadIntent(app, "larks.playlist"));

		Intent loaded = broadcasts.take("PLAYLIST_LOADED");
		assertEquals("larks.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("larks", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getLoadedPlaylist();
		assertEquals(tracks(playlist("larks")), tracks(playlist));
		assertEquals("shuffle", playlist.settings);
		assertEquals(2, playlist.mode);
		// The loaded playlist must be the very object the audio service holds, not an equal one.
		assertSame(playlist, AudioService.getPlaylist());
		assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
		start(PlaylistManager.newLoadIntent(app, "absent.playlist"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

		new Playlist.PlaylistFile(playlist("old")).save(app, "old.playlist");
		// The file is then at least 20 ms old, past the 10 ms limit given below, so the load
		// reports STALE.
		Thread.sleep(20);
		start(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

		// Three bytes that do not form a saved playlist give ERROR_LOADING on PLAYLIST_NOT_LOADED.
		// An empty filename instead reports on the ERROR broadcast.
		Files.write(app.getFileStreamPath("broken.playlist").toPath(), new byte[] {0, 0, 1});
		start(intent("LOAD", "broken.playlist"));
		assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

		start(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", status("ERROR"));
	}

	@Test
	public void expandMakesTheTracksOfTheArraysAndSavesThem() {
		// Expanding works on the loaded playlist. The null case near the end shows that without
		// one the result is ERROR_EXPANDING.
		PlaylistManager.setLoadedPlaylist(playlist("larks"));
		start(intent("EXPAND", "expanded.playlist")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals("larks", broadcasts.take("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getLoadedPlaylist();
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
		String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
		List<String> expected = new ArrayList<>();
		// Pairs the four arrays index by index, so they are expected to be the same length.
		for (int index = 0; index < files.length; ++index) {
			expected.add(files[index] + "|" + titles[index] + "|" + descriptions[index] + "|" + types[index]);
		}
		assertEquals(expected, tracks(expanded));
		assertEquals("shuffle", expanded.settings);
		assertSame(expanded, AudioService.getPlaylist());

		assertEquals("expanded.playlist", broadcasts.take("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reloading from disk shows that the saved file holds the expanded tracks, not the
		// original single track.
		start(PlaylistManager.newLoadIntent(app, "expanded.playlist"));
		broadcasts.take("PLAYLIST_LOADED");
		assertEquals(expected, tracks(PlaylistManager.getLoadedPlaylist()));

		PlaylistManager.setLoadedPlaylist(null);
		start(intent("EXPAND", "expanded.playlist"));
		assertEquals("ERROR_EXPANDING", status("ERROR"));
	}

	@Test
	public void saveWritesTheLoadedPlaylist() {
		PlaylistManager.setLoadedPlaylist(playlist("saved"));
		start(intent("SAVE", "saved.playlist"));
		assertEquals("saved.playlist", broadcasts.take("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(LoadStatus.SAVED, PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath("saved.playlist").length() > 0);

		// An empty filename makes saving fail with ERROR_SAVING on the ERROR broadcast.
		start(intent("SAVE", ""));
		assertEquals("ERROR_SAVING", status("ERROR"));
	}

	@Test
	public void cancelEndsARunningLoad() throws Exception {
		new Playlist.PlaylistFile(playlist("cancel")).save(app, "source.playlist");
		byte[] contents = Files.readAllBytes(app.getFileStreamPath("source.playlist").toPath());
		// a named pipe: the load waits, running, until the test writes the playlist into it
		File pipe = app.getFileStreamPath("cancel.playlist");
		// mkfifo needs a POSIX system, and its exit code must be 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// Created but not started, so the load can run on a worker thread while the cancel arrives
		// on this one.
		PlaylistManager manager =
				Robolectric.buildIntentService(PlaylistManager.class).create().get();
		Thread worker = new Thread(() -> manager.onHandleIntent(
				PlaylistManager.newLoadIntent(app, "cancel.playlist")));
		worker.start();
		// Waits for the loading status first, because a cancel sent before the load starts would
		// not find a running load to end.
		LocalBroadcasts.await(() -> PlaylistManager.isLoading(app));

		manager.onStartCommand(intent("CANCEL", null), 0, 2);
		// Writing the contents lets the blocked load go on, so it can see the cancel and finish.
		try (OutputStream out = new FileOutputStream(pipe)) {
			out.write(contents);
		}
		// The 10 second bound keeps a stuck worker from hanging the test, and the assertions then
		// fail instead.
		worker.join(10000);
		assertEquals("CANCELLED_LOADING", status("ERROR"));
		assertEquals(LoadStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
	}
}
