package com.mivovik.audiomp3babysharkoffline;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache may be read, and written.
 */
public final class StorageState {
	private StorageState() {
	}

	/** Cached files can be read. */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** The storage is writable, so downloads and deletes may run. */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
