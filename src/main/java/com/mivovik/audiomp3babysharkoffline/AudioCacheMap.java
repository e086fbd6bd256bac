/*
 * Keeps the cache state for each uri and maps each uri to a file under the external audio-cache
 * folder. Lookups never add entries and give defaults for an unknown uri, while every write goes
 * through entry(). The map is passed between services as a parcelled intent extra, one entry at a
 * time in insertion order.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.audiomp3babysharkoffline.CacheItem.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per track uri. Every setter creates the entry of an unknown
 * uri, and every status change is passed to the listener. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Entries by uri, in the order they were made. AudioCacheSaver and AudioCacheLoader use it. */
	final Map<String, CacheItem> items = new LinkedHashMap<>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create, used by every setter and by CREATOR. A new entry starts as new
	 * CacheItem(uri).
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri returns CacheItem.empty() instead of null and adds no entry.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Only an existing entry with its downloaded flag set counts; its status is not checked.
		return item != null && item.downloaded;
	}

	@Override
	public Status getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : Status.NONE;
	}

	@Override
	public String getPath(String uri) {
		return getCacheDirPath() + "/" + getFileName(uri);
	}

	/** The hex SHA-1 of the uri, plus the extension of its path. */
	@Override
	public String getFileName(String uri) {
		StringBuilder name = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String path = Uri.parse(uri).getPath();
		String last = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		int dot = last.lastIndexOf('.');
		return name.append(dot >= 0 ? last.substring(dot) : "").toString();
	}

	@Override
	public String getTempPath(String uri) {
		// The temporary file sits beside the final file and differs only by its ".part" suffix.
		return getPath(uri) + ".part";
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivovik.audiomp3babysharkoffline/files/audio-cache").getPath();
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, Status status) {
		// Progress is stored before the status, so a listener told of the new status already sees
		// the new progress through getItem.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, Status status) {
		CacheItem item = entry(uri);
		// Setting the same status again does not notify the listener, but it still creates the
		// entry for a new uri.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setTempPath(String uri, String tempPath) {
		entry(uri).tempPath = tempPath;
	}

	@Override
	public void setAvailable(String uri, boolean available) {
		entry(uri).downloaded = available;
	}

	@Override
	public void setPosition(String uri, int position) {
		entry(uri).position = position;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the count and then, for each entry: uri, status name, downloaded as 1 or 0, temp
		// path, progress and position. CREATOR must read them in exactly this order.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.tempPath);
			dest.writeInt(item.progress);
			dest.writeInt(item.position);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Rebuilds the entries in the order they were written, so the restored map keeps the
			// original order. An unknown status name throws IllegalArgumentException.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.status = Status.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.tempPath = in.readString();
				item.progress = in.readInt();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
