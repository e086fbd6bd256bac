package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;

/**
 * The player settings of the screens.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** STREAM, the only player the app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
