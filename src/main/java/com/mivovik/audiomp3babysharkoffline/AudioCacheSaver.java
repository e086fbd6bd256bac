/*
 * Runs on the IntentService worker thread. It turns the parcelled map into one JSON object whose
 * "items" array holds one object per cache item, writes it in place of the named file, and
 * broadcasts the result inside this package with the file name.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to the app-private file FILENAME, then sends SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.mivovik.audiomp3babysharkoffline.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		// Starts as ERROR and becomes SAVED only after the write returns, so any exception leaves
		// ERROR.
		String result = "ERROR";
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			JSONArray items = new JSONArray();
			for (CacheItem item : cache.items.values()) {
				// The keys match what AudioCacheLoader reads. Status is stored by its enum name,
				// so renaming a Status constant makes older files fail to load.
				items.put(new JSONObject().put("uri", item.uri).put("status", item.status.name()).put("downloaded", item.downloaded)
						.put("tempPath", item.tempPath).put("progress", item.progress).put("position", item.position));
			}
			out.write(new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
			result = "SAVED";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
