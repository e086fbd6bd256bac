package com.mivovik.audiomp3babysharkoffline;

/** Hears the tags that AssetDescriptionTask or StreamInfoTask read. */
public interface TrackInfoListener {
	/** Called once on the main thread; info is never null, its fields may be. */
	void onTrackInfo(TrackInfo info);
}
