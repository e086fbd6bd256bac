package com.mivovik.audiomp3babysharkoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The strings are never null. url is the asset path (relative to the
 * playlist folder) or the http(s) address.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "");

	public String title, artist = "", album = "", year = "", description, url;
	public TrackType type;

	AudioItem(String url, TrackType type, String title, String description) {
		this.url = url != null ? url : "";
		this.type = type;
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
	}

	/** The "no current item" sentinel: empty fields, matches nothing. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(AudioItem other) {
		return other != null && url.length() > 0 && url.equals(other.url);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The url is a web address, so the share text appends it. */
	public boolean isUrl() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	/** A remote file that the cache may download. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(type.name());
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
