package com.mivovik.audiomp3babysharkoffline;

final class Audio193548$16 implements Downloader.DownloadListener
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548$16(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Only codes -3 and -1 store the message on outer. All other codes are ignored.
	 */
	@Override
	public final void onStatus(String message, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				outer.downloadMessage = message;
				break;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		Audio193548.access$3100(outer, item, metadata);
	}
}
