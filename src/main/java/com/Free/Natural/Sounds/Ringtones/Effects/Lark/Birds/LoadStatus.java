/*
 * Names each phase of loading, expanding and saving: a running state and its possible outcomes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

/**
 * The playlist manager's status. Its name() is stored in preferences, so a renamed constant no
 * longer reads back.
 */
public enum LoadStatus {
	/**
	 * What readStatus returns before any status has been stored.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
