/*
 * Runs on the IntentService worker thread. It reads the named app-private file whole, parses its
 * JSON "items" array into an AudioCacheMap keyed by uri, and broadcasts the result inside this
 * package. The broadcast always carries the file name.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map that AudioCacheSaver wrote to FILENAME and sends it with LOADED. A missing
 * file gives an empty map; an unreadable or corrupt one sends ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.";
	private static final String EXTRA = "com.mivovik.audiomp3babysharkoffline.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		boolean loaded = true;
		try (InputStream in = openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies 8 KB chunks until the end of the stream. Decoding as UTF-8 only after the
			// whole file is collected keeps a multi-byte character intact when it is split across
			// two chunks.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				CacheItem item = new CacheItem(object.getString("uri"));
				// uri and status are required, because getString throws when they are missing. An
				// unknown status name makes valueOf throw IllegalArgumentException, which ends in
				// ERROR. A missing downloaded, tempPath, progress or position defaults to false,
				// "" or 0.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.downloaded = object.optBoolean("downloaded");
				item.tempPath = object.optString("tempPath");
				item.progress = object.optInt("progress");
				item.position = object.optInt("position");
				// A repeated uri replaces the earlier entry's value and keeps that entry's first
				// position in the order.
				cache.items.put(item.uri, item);
			}
		} catch (FileNotFoundException e) {
			// Nothing saved yet: the empty map stands.
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			// A partly parsed map is dropped, so the ERROR broadcast carries no AUDIO_CACHE extra.
			loaded = false;
		}
		Intent broadcast = new Intent(BROADCAST + (loaded ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		if (loaded) {
			broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
