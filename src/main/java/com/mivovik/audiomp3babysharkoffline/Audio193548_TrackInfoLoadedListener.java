/*
 * Receives the tag read result for one item. It removes dialog 3, clears the pending task and
 * item, fills the activity's track info fields and then shows dialog 2 scrolled to the top.
 */
package com.mivovik.audiomp3babysharkoffline;

final class Audio193548_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548_TrackInfoLoadedListener(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the previous item's values are not kept.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
