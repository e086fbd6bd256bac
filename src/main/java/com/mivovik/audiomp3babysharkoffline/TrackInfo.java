package com.mivovik.audiomp3babysharkoffline;

import android.media.MediaMetadataRetriever;

/** The tags of one track. A field is null when its tag is missing or the track cannot be read. */
public class TrackInfo {
	public String title, album, artist, year;

	/** Fills the four fields from a retriever whose data source is set. */
	void read(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
