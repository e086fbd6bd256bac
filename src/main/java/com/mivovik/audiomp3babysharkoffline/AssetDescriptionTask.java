package com.mivovik.audiomp3babysharkoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, given as its open descriptor, which the task closes. */
public class AssetDescriptionTask extends TaskBase<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetDescriptionTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		TrackInfo info = new TrackInfo();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try (AssetFileDescriptor afd = descriptors[0]) {
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			info.read(retriever);
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// An asset that cannot be read leaves the fields null.
			e.printStackTrace();
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
