package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and the shuffle and repeat modes. The
 * activities build it from their track arrays through PlaylistExpander, and the playlist managers
 * expand, load and save it through PlaylistExpander and PlaylistStorage.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** The list was built automatically from the resource arrays. */
	public enum Source { AUTOMATIC }

	/** Why next() is called: a user skip, or a completed track. */
	public enum Advance { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String id = "", name = "", description = "", version = "", author = "", category = "", folder = "", ownerClassName = "";
	public Source source = Source.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** Item indexes in play order; used while shuffleMode is SHUFFLE. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	/** True when any entry of the track arrays is a playlist to expand. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < files.length; i++) {
			if (trackType(i < types.length ? types[i] : "", files[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void prepareComparison() {
		// The comparisons need no preparation.
	}

	static AudioItem.TrackType trackType(String type, String file) {
		switch (type.toLowerCase()) {
			case "asset": return AudioItem.TrackType.ASSET;
			case "file": return AudioItem.TrackType.FILE;
			case "stream": return AudioItem.TrackType.STREAM;
			case "playlist": return AudioItem.TrackType.PLAYLIST;
			default: return isHttp(file) ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
		}
	}

	static boolean isHttp(String path) {
		return path.startsWith("http://") || path.startsWith("https://");
	}

	/** The same list, possibly another object. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** Draws a new random play order. Item indexes and the current item stay as they are. */
	public void shuffle() {
		Collections.shuffle(order, random);
	}

	/** Same items in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < order.size(); i++) {
			if (!AudioItem.areSame(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves along the play order. MANUAL always moves, wrapping at the end. AUTOMATIC stays on
	 * ONE_TRACK, wraps on ALL_TRACKS and stops at the end on OFF. Returns whether there is a track
	 * to play.
	 */
	public boolean next(Advance reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = orderPosition() + 1;
		if (position >= items.size()) {
			if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves back one in the play order, wrapping at the start. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = orderPosition() - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	/** Position of the current item in the play order, -1 when there is none. */
	private int orderPosition() {
		if (!isValidIndex(currentIndex)) {
			return -1;
		}
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	/**
	 * Builds a Playlist. The activities fill it from their track arrays with fromResources; the
	 * playlist managers run expand on their worker thread, which reads each "playlist" entry as
	 * an M3U list, and may cancel it from the main thread.
	 */
	public static class PlaylistExpander {
		private enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED }

		/** The asset M3U lists are read through the application that built the first expander. */
		private static Context appContext;

		public String id = "", name = "", description = "", version = "", author = "", category = "", folder = "", ownerClassName = "";
		public Source source = Source.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile TaskState state = TaskState.PENDING;

		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one item per file of the four arrays, without expanding. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], trackType(entry(types, i), files[i]), entry(titles, i), entry(descriptions, i)));
			}
			return this;
		}

		/** Adds the items like fromResources, replacing each "playlist" entry by the tracks it lists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			moveTo(TaskState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = trackType(entry(trackTypes, i), files[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], type, entry(titles, i), entry(descriptions, i)));
					continue;
				}
				try {
					readM3u(files[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			moveTo(TaskState.FINISHED);
			return this;
		}

		/** Every line that is not a # line is one entry; a preceding #EXTINF line gives its title. */
		private void readM3u(String path) throws IOException {
			InputStream in;
			if (isHttp(path)) {
				in = new URL(path).openConnection().getInputStream();
			} else {
				in = appContext.getAssets().open(path);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String title = "";
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(line, isHttp(line) ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET, title, ""));
						title = "";
					}
				}
			}
		}

		private static String entry(String[] array, int index) {
			return index < array.length && array[index] != null ? array[index] : "";
		}

		/** A new Playlist from the fields and the added items, or null when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.version = version;
			playlist.author = author;
			playlist.category = category;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			return playlist;
		}

		/** A cancel, which may come from the main thread, is final. */
		private synchronized void moveTo(TaskState next) {
			if (state != TaskState.CANCELLED) {
				state = next;
			}
		}

		public synchronized void cancel() {
			state = TaskState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}
	}

	/** Reads and writes a playlist as JSON in app-private storage. */
	public static class PlaylistStorage {
		public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile TaskState state = TaskState.PENDING;
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and parses it as JSON. A missing file throws FileNotFoundException; text
		 * that is not a playlist JSON object sets FAILED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = TaskState.RUNNING;
			File file = context.getFileStreamPath(fileName);
			if (!file.isFile()) {
				state = TaskState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			String text;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				state = TaskState.FAILED;
				throw e;
			}
			try {
				json = new JSONObject(text);
				if (!json.has("items")) {
					json = null;
				}
			} catch (JSONException e) {
				json = null;
			}
			if (state != TaskState.CANCELLED) {
				state = json != null ? TaskState.FINISHED : TaskState.FAILED;
			}
		}

		/** Builds the Playlist from the loaded JSON; missing keys take their defaults. */
		public Playlist read(Context context) throws IOException {
			if (json == null) {
				throw new IOException("No playlist loaded");
			}
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", "");
				result.name = json.optString("name", "");
				result.description = json.optString("description", "");
				result.version = json.optString("version", "");
				result.author = json.optString("author", "");
				result.category = json.optString("category", "");
				result.folder = json.optString("folder", "");
				result.ownerClassName = json.optString("ownerClassName", "");
				result.source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
				result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				result.state = AudioService.State.valueOf(json.optString("state", AudioService.State.Stopped.name()));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(item.optString("url"), AudioItem.TrackType.valueOf(item.optString("type", "ASSET")),
							item.optString("title"), item.optString("description"));
					audioItem.artist = item.optString("artist");
					audioItem.album = item.optString("album");
					audioItem.year = item.optString("year");
					result.add(audioItem);
				}
				JSONArray order = json.optJSONArray("order");
				if (order != null && order.length() == result.size()) {
					result.order.clear();
					for (int i = 0; i < order.length(); i++) {
						result.order.add(order.getInt(i));
					}
				}
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Serialises the playlist and writes it with openFileOutput. */
		public void write(Context context, String fileName) throws IOException {
			state = TaskState.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject result = new JSONObject();
				result.put("id", playlist.id);
				result.put("name", playlist.name);
				result.put("description", playlist.description);
				result.put("version", playlist.version);
				result.put("author", playlist.author);
				result.put("category", playlist.category);
				result.put("folder", playlist.folder);
				result.put("ownerClassName", playlist.ownerClassName);
				result.put("source", playlist.source.name());
				result.put("shuffleMode", playlist.shuffleMode.name());
				result.put("repeatMode", playlist.repeatMode.name());
				result.put("state", playlist.state.name());
				result.put("currentIndex", playlist.currentIndex);
				result.put("order", new JSONArray(playlist.order));
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject object = new JSONObject();
					object.put("url", item.url);
					object.put("type", item.type.name());
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					items.put(object);
				}
				result.put("items", items);
				out.write(result.toString().getBytes(StandardCharsets.UTF_8));
				state = TaskState.FINISHED;
			} catch (IOException | JSONException e) {
				state = TaskState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == TaskState.FAILED;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}
	}
}
