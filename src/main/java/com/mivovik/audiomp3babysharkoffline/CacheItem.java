package com.mivovik.audiomp3babysharkoffline;

/**
 * One entry of the audio cache map: a track uri, its download status and its stored position.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	private static final CacheItem EMPTY = new CacheItem("");

	public String uri;
	public Status status = Status.NONE;
	/** The file is in the cache folder; written through setAvailable. */
	public boolean downloaded;
	public String tempPath = "";
	/** Download progress. */
	public int progress;
	/** The stored playback position. */
	public int position;

	public CacheItem(String uri) {
		this.uri = uri;
	}

	/** The shared NONE, not-downloaded item returned for unknown uris. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
