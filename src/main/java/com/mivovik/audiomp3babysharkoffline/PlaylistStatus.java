package com.mivovik.audiomp3babysharkoffline;

/**
 * Status of a playlist manager's last job. Stored by name() under "STATUS" in each manager's
 * preferences, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
