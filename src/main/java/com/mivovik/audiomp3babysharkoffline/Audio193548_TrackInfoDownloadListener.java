package com.mivovik.audiomp3babysharkoffline;

final class Audio193548_TrackInfoDownloadListener implements HtmlTrackInfoTask.DownloadListener
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548_TrackInfoDownloadListener(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Only codes -3 and -1 store the url on outer. All other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				outer.lastBadHtmlUrl = url;
				break;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
}
