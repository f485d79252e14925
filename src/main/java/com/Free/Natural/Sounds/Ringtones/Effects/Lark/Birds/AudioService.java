/*
 * Holds, in one static volatile field, the playlist that PlaylistManager last loaded fresh or
 * expanded. Either hook replaces it, and getPlaylist reads it from any thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

/**
 * Stand-in for the app's audio player, which is not part of these sources: only the two hooks
 * that the playlist manager calls. Each keeps the playlist it is given as the one to play.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * The playlist to play.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
}
