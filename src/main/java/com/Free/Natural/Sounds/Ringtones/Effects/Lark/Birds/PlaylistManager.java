/*
 * Each action first records a running status, then does its work and ends with a final status and
 * one broadcast. LOAD reads a PlaylistFile and, if it is fresh, hands it to AudioService and
 * lastPlaylist. EXPAND builds a new playlist from four string-array resources, starting from
 * lastPlaylist, and may then save it. SAVE writes lastPlaylist. CANCEL does its work in
 * onStartCommand, which flags the running PlaylistFile or PlaylistExpander and stops the service.
 * The status field, its copy in preferences and the cancel flags are shared between the main
 * thread and the worker thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist on one worker thread, one intent at a
 * time. Results go out as local broadcasts, and each status change is also written to shared
 * preferences so other components can poll it.
 */
public class PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names start with this prefix, so senders and receivers must build
	 * them the same way. The extra keys use their own literal names instead.
	 */
	public static String getPrefix() {
		// The same text without its final dot names the preferences file used by readStatus and
		// writeStatus.
		return "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.Audioplayer_1600127103_882b2493b5.PlaylistManager.";
	}

	// intent messages
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Compared with equals in onHandleIntent and onStartCommand, so senders must use exactly these
	 * strings.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// extra keys and names for data
	private static final String
		EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//  broadcast messages
	private static final String
		MESSAGE_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		MESSAGE_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		MESSAGE_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
		MESSAGE_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		MESSAGE_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared by load, expand, save and
	 * getLoadedPlaylist callers.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set by a CANCEL and never cleared in this instance, so a later job on the same instance also
	 * reports that it was cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load or save replaces it. onDestroy and onStartCommand read it on the main thread to
	 * cancel the current load.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set only by EXPAND and kept after the run, so its CANCELLED state also turns a later LOAD in
	 * this instance into CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Create an Intent that you can, subsequently pass to startService, for
	 * loading a playlist from a file.
	 *
	 * @param context The context object to use for creating the intent
	 * @param filename Name of the file to load.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// An explicit intent naming this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or older than maxAge.
	 * Only a fresh load reaches AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// load the file object from the file
		playlistFile = new Playlist.PlaylistFile();
		LoadStatus errorStatus = null;
		try {
			// now is read before load, so time spent loading does not add to the age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);

			if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
				// A failed load reports ERROR_LOADING instead of staying LOADING.
				if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
				// On a cancel this returns null with the status still LOADING; onHandleIntent then
				// sets CANCELLED_LOADING.
				return playlist;
			}

			long savedTime = playlistFile.timestamp;
			// With maxAge 86,400,000 and a file saved two hours ago, age is 7,200,000 and the
			// file is fresh. A negative age (timestamp in the future) counts as stale unless
			// maxAge <= 0.
			long age = now - savedTime;
			// if not too old
			if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
				// create a fully-loaded playlist object from the file data
				playlist = new Playlist(playlistFile, this);
				// FRESH is stored before AudioService receives the playlist.
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				// if too old
				setStatus(LoadStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException so a missing file reports NOT_FOUND rather than
			// ERROR_LOADING.
			errorStatus = LoadStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = LoadStatus.ERROR_LOADING;
		}
		if (errorStatus != null) {
			// The error is recorded after the try, so one setStatus call covers both catches.
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been written. valueOf throws if the stored name no longer
	 * matches a LoadStatus constant, so renaming a constant breaks reading old values.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// Preference file name and the "STATUS" key must match writeStatus.
		SharedPreferences settings = context.getSharedPreferences(
				"com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.Audioplayer_1600127103_882b2493b5.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (settings != null) {
			String key = "STATUS";
			if (settings.contains(key)) {
				// The default passed here is never used, since contains was checked first.
				status = LoadStatus.valueOf(settings.getString(key, status.name()));
			}
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// Lets another component choose what SAVE writes and what EXPAND starts from. The field is
		// static, so no bound instance is needed.
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Stored before broadcastError, which reports ERROR_SAVING from the status field.
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// The new PlaylistFile wraps the same Playlist object, not a copy.
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				// save stamps the current time, which the next LOAD compares against maxAge.
				playlistFile.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status before any broadcastError call, because that broadcast reports the current
	 * field.
	 */
	private void setStatus(LoadStatus status) {
		// The field is set first, then preferences. The broadcasts read the field and readStatus
		// reads preferences, so both must move together.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(MESSAGE_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Carries only the filename. The saved playlist is the one getLoadedPlaylist returns.
		broadcastManager.sendBroadcast(intent);

	}

	private void writeStatus(String key, LoadStatus status) {
		// The name and key must match readStatus, which reads the same entry.
		SharedPreferences settings = getSharedPreferences(
				"com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.Audioplayer_1600127103_882b2493b5.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum's name, which readStatus turns back into a LoadStatus with
				// valueOf.
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(MESSAGE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Always carries the current status, which tells the failing step and its reason apart,
		// for example ERROR_EXPANDING from CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Get the last-loaded or last-expanded playlist
	 */
	static Playlist getLoadedPlaylist() {
		// Null until a load, an expand or setLoadedPlaylist has run in this process.
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Read from preferences, so it reflects the last status any instance wrote, even when no
		// job is running now.
		LoadStatus value = readStatus(context);
		return (value == LoadStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		LoadStatus value = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (value == LoadStatus.LOADING || value == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus value = readStatus(context);
		return (value == LoadStatus.SAVING || value == LoadStatus.EXPANDING);
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a load that has not started or is
		// running is marked CANCELLED, and an unfinished expansion is cancelled.
		boolean kill = (status != LoadStatus.SAVING);
		if (kill && playlistFile != null) {
			kill = (playlistFile.state == Playlist.PlaylistFile.LoadState.NOT_STARTED);
			if (kill) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			else {
				kill = (playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING);
				if (kill) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		// Only an expander that has not started or is still running is cancelled; a finished one
		// keeps its result.
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so a bad name moves straight
				// on to ERROR_LOADING.
				setStatus(LoadStatus.LOADING);
				Playlist playlist = null;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// extra is absent. newLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Blocks on the worker thread until the file is read or the load stops.
					playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns because a cancel arrives through
					// onStartCommand while loadPlaylist is running.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result here covers STALE, NOT_FOUND and ERROR_LOADING, each
						// already stored in status.
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(MESSAGE_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call
							// getLoadedPlaylist see this playlist.
							lastPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// The playlist itself is not in the intent; receivers take it from
							// getLoadedPlaylist.
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status so receivers can tell NOT_FOUND, STALE and
							// ERROR_LOADING apart.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, which isLoading and isSaving both report as busy.
				setStatus(LoadStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand. Without one it fails
				// at once.
				Playlist playlist = getLoadedPlaylist();
				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept for the error broadcasts below, which name the playlist being expanded.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// All four array ids must be supplied. 0 is what an absent extra yields.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived earlier in this instance stops the expansion before
					// any resource is read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned before the arrays are read, so onStartCommand and onDestroy
							// can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carries the loaded playlist's flags, options, mode and
							// settings over to the expanded one.
							playlistExpander.flags = playlist.flags;
							playlistExpander.options = playlist.options;
							playlistExpander.mode = playlist.mode;
							playlistExpander.settings = playlist.settings;
							// getPlaylist returns null if the expander was cancelled during the
							// run.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
					// Tested before the result, so a cancelled run reports CANCELLED_EXPANDING
					// even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService receives the playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes lastPlaylist, so a following SAVE or
						// EXPAND starts from it.
						lastPlaylist = expandedPlaylist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							// Runs on the same worker thread after EXPANDED is broadcast, so the
							// status then moves on to SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// Reached without a cancel when getResources returned null, which leaves
						// expandedPlaylist null.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded, expanded or set through
				// setLoadedPlaylist.
				setStatus(LoadStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no lastPlaylist or
				// no filename.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread. Queued in onHandleIntent, it would run only
		// after the current job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is set first, then the running objects are marked, so the worker stops
			// whether it is between jobs or inside a load or an expansion.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf ends the service; onDestroy then cancels anything that has not started or
			// is still running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
