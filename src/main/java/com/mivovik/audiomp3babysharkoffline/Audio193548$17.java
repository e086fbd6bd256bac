package com.mivovik.audiomp3babysharkoffline;

final class Audio193548$17 implements TrackInfoListener
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548$17(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio193548.access$5100(outer);
		outer.infoTitle = item.title;
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		Audio193548.access$4900(outer);
		outer.infoDialogPending = true;
		Audio193548.access$5300(outer);
		outer.showDialog(2);
	}
}
