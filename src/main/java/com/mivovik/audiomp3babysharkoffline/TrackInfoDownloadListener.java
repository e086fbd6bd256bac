package com.mivovik.audiomp3babysharkoffline;

/* package */ final class TrackInfoDownloadListener implements HtmlTrackInfoTask.DownloadListener {

	final Audio193552 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio193552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL on the owner. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtmlUrl = url;
				break;
			default:
				break;
		}
	}

}
