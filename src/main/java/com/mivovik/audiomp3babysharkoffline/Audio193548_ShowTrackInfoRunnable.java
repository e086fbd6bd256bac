/*
 * Removes dialog 3, clears the activity's pending track info task and item, and shows dialog 2 for
 * the item. Only the item's title and description fill the dialog, and the scroll position starts
 * at the top.
 */
package com.mivovik.audiomp3babysharkoffline;

final class Audio193548_ShowTrackInfoRunnable implements Runnable
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548_ShowTrackInfoRunnable(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that no earlier item's values show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
