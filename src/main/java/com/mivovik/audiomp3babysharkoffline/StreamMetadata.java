package com.mivovik.audiomp3babysharkoffline;

/**
 * What a stream's status page (7.html) tells: listener counts, server status, bitrate and the
 * current song title.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** status != 0 means the server is online. */
	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	private StreamMetadata() {
	}

	/** The shared "no metadata" instance; callers compare against it with ==. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The current song title, "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the page "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,
	 * songTitle" once its tags are stripped. The title may hold commas. Returns null when the page
	 * is not these seven fields.
	 */
	static StreamMetadata parse(String body) {
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6];
		return metadata;
	}
}
