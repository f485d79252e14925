/*
 * Holds a playlist and its tracks. PlaylistFile stores one in a binary DataOutputStream layout and
 * reads it back field by field. PlaylistExpander builds a new one from parallel string arrays.
 * Both carry a volatile state that another thread can set to CANCELLED; it is checked between
 * tracks, so PlaylistManager can stop either one mid-run.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the settings the player takes from it, and its tracks. PlaylistFile
 * loads and saves one in the app's files folder; PlaylistExpander makes one from string arrays.
 */
public class Playlist {
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	public int flags;
	public int options;
	public int mode;
	public String settings;
	/**
	 * The reference is final but the list is mutable, filled in place by load, expand and the file
	 * constructor.
	 */
	public final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The full playlist made from a loaded file.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// contents must already be set, either by a finished load or by the other constructor. The
		// Track objects are shared with it, but the list is new.
		this(file.contents.id, file.contents.name);
		flags = file.contents.flags;
		options = file.contents.options;
		mode = file.contents.mode;
		settings = file.contents.settings;
		tracks.addAll(file.contents.tracks);
	}

	/**
	 * A playlist as kept in a file: the time it was saved, then the playlist itself.
	 */
	public static class PlaylistFile {
		public enum LoadState {
			NOT_STARTED, RUNNING, CANCELLED, FAILED, FINISHED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load that is running.
		 */
		public volatile LoadState state = LoadState.NOT_STARTED;
		public long timestamp;
		/**
		 * Set only by a finished load or the wrapping constructor, so it stays null after a
		 * cancelled or failed load on a fresh object.
		 */
		Playlist contents;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			contents = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// A presence flag before each string lets null survive the round trip. writeUTF throws
			// for a string over 65,535 encoded bytes.
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; stops, CANCELLED, at the next
		 * track once cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			// Opening sits in the resource list, so a missing file's FileNotFoundException also
			// passes through the catch below, which sets FAILED and rethrows.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				long savedTime = in.readLong();
				// Java evaluates arguments left to right, so id is read before name, matching the
				// write order.
				Playlist playlist = new Playlist(readString(in), readString(in));
				playlist.flags = in.readInt();
				playlist.options = in.readInt();
				playlist.mode = in.readInt();
				playlist.settings = readString(in);
				// The count written by save bounds the loop. A cancel between tracks returns
				// normally, with state CANCELLED and contents and timestamp left unchanged.
				for (int count = in.readInt(); count > 0; --count) {
					if (isCancelled()) {
						return;
					}
					playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				// Set only after every track is read, so a partial read never replaces contents.
				timestamp = savedTime;
				contents = playlist;
				state = LoadState.FINISHED;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist with the time now.
		 */
		public void save(Context context, String filename) throws IOException {
			// Stamped before writing, so timestamp changes even when the write fails.
			timestamp = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(timestamp);
				writeString(out, contents.id);
				writeString(out, contents.name);
				out.writeInt(contents.flags);
				out.writeInt(contents.options);
				out.writeInt(contents.mode);
				writeString(out, contents.settings);
				// The field order here must match load exactly.
				out.writeInt(contents.tracks.size());
				for (Track track : contents.tracks) {
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
			}
		}
	}

	/**
	 * Makes a playlist from parallel arrays: a track per file, with the title, description and
	 * track type at the same index.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			NOT_STARTED, RUNNING, CANCELLED, FINISHED
		}

		public volatile ExpandState state = ExpandState.NOT_STARTED;
		public int flags;
		public int options;
		public int mode;
		public String settings;
		private final String id;
		private final String name;
		private Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		private static String at(String[] values, int index) {
			// A null or shorter array yields null for that field instead of throwing.
			return (values != null && index < values.length) ? values[index] : null;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the start leaves playlist null.
			if (isCancelled()) {
				return this;
			}
			state = ExpandState.RUNNING;
			Playlist expanded = new Playlist(id, name);
			expanded.flags = flags;
			expanded.options = options;
			expanded.mode = mode;
			expanded.settings = settings;
			// files must not be null; its length alone sets the track count.
			for (int index = 0; index < files.length; ++index) {
				if (isCancelled()) {
					return this;
				}
				expanded.tracks.add(new Track(files[index], at(titles, index), at(descriptions, index), at(trackTypes, index)));
			}
			// Published only on a full run. A cancelled pass keeps any earlier result, and
			// getPlaylist then hides it anyway.
			playlist = expanded;
			state = ExpandState.FINISHED;
			return this;
		}

		/**
		 * The expanded playlist; null until expand has finished, and once cancelled.
		 */
		public Playlist getPlaylist() {
			return isCancelled() ? null : playlist;
		}
	}
}
