package com.mivovik.audiomp3babysharkoffline;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheItem.Status status);
}
