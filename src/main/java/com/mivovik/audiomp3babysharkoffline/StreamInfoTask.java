package com.mivovik.audiomp3babysharkoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file (an http or https URL) or of a local path. */
public class StreamInfoTask extends TaskBase<String, TrackInfo> {
	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		TrackInfo info = new TrackInfo();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (Playlist.isHttp(urls[0])) {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(urls[0]);
			}
			info.read(retriever);
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// A file that cannot be read leaves the fields null.
			e.printStackTrace();
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
