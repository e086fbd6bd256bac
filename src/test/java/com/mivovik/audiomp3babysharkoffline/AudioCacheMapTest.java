/*
 * Robolectric unit tests of AudioCacheMap. Each test builds a fresh map and checks one of three
 * things: what its setters store and report to the listener, the cache paths it derives from a
 * URI, or a Parcel round trip.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Parcel;

import com.mivovik.audiomp3babysharkoffline.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final AudioCacheMap map = new AudioCacheMap();

	@Test
	public void settersMakeTheEntriesAndOnlyStatusChangesAreReported() {
		List<String> changes = new ArrayList<>();
		// The listener records "uri status" for each change it is told of.
		map.setListener((uri, status) -> changes.add(uri + " " + status));
		assertSame(CacheItem.empty(), map.getItem("a"));
		assertEquals(Status.NONE, map.getStatus("a"));

		map.setPosition("a", 3);
		map.setAvailable("b", true);
		map.setProgressAndStatus("c", 50, Status.DOWNLOADING);
		// Setting c to DOWNLOADING again must not be reported. setPosition and setAvailable report
		// nothing either, so only two changes appear.
		map.setStatus("c", Status.DOWNLOADING);
		map.setStatus("a", Status.QUEUED);

		assertTrue(map.contains("a"));
		assertFalse(map.isCached("a"));
		assertEquals(3, map.getItem("a").position);
		assertTrue(map.isCached("b"));
		assertEquals(Status.NONE, map.getStatus("b"));
		assertEquals(50, map.getItem("c").progress);
		assertEquals(Arrays.asList("c DOWNLOADING", "a QUEUED"), changes);
	}

	@Test
	public void aFileIsNamedByTheSha1OfItsUriPlusItsExtension() {
		String dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivovik.audiomp3babysharkoffline/files/audio-cache").getPath();
		String uri = "http://127.0.0.1:8000/dir/tone.ogg?x=1";

		assertEquals(dir, map.getCacheDirPath());
		// The name is the SHA-1 of the whole URI, query included, plus the extension of its path.
		// The temp path adds ".part".
		assertEquals(dir + "/85406e89c7356910285c15eac77c66ecde023c51.ogg", map.getPath(uri));
		assertEquals(map.getPath(uri) + ".part", map.getTempPath(uri));
		// A URI whose path has no extension gives just the 40-character hash.
		assertEquals(40, map.getFileName("http://127.0.0.1:8000/stream").length());
	}

	@Test
	public void aParcelCarriesEveryEntryButNotTheListener() {
		List<String> changes = new ArrayList<>();
		map.setListener((uri, status) -> changes.add(uri));
		map.setStatus("a", Status.DOWNLOADED);
		map.setAvailable("a", true);
		map.setTempPath("a", "/tmp/a.part");
		map.setProgress("a", 100);
		map.setPosition("b", 7);

		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The parcel is rewound to 0 before CREATOR reads the copy back.
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		CacheItem a = copy.getItem("a");
		assertEquals(Arrays.asList("a", Status.DOWNLOADED, true, "/tmp/a.part", 100), Arrays.asList(a.uri, a.status, a.downloaded, a.tempPath, a.progress));
		assertEquals(7, copy.getItem("b").position);
		// The copy has no listener, so this change adds nothing. changes still holds only the
		// original map's one status change, for a.
		copy.setStatus("b", Status.QUEUED);
		assertEquals(Arrays.asList("a"), changes);
	}
}
