package com.mivovik.audiomp3babysharkoffline;

/**
 * The audio cache map as AudioCacheService and AudioCacheMap both offer it. Every setter creates
 * the entry of an unknown uri.
 */
public interface CacheSession {
	CacheItem getItem(String uri);

	boolean contains(String uri);

	/** The entry exists and its file is downloaded. */
	boolean isCached(String uri);

	CacheItem.Status getStatus(String uri);

	/** Where the file of uri is stored in the cache folder. */
	String getPath(String uri);

	String getFileName(String uri);

	/** Where the file of uri is written while it downloads. */
	String getTempPath(String uri);

	String getCacheDirPath();

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setTempPath(String uri, String tempPath);

	void setAvailable(String uri, boolean available);

	/** Stores the playback position of uri. */
	void setPosition(String uri, int position);

	void setListener(CacheListener listener);
}
