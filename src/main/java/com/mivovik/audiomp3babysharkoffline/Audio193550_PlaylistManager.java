/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step first writes a PlaylistStatus to private shared
 * preferences, so other components can poll progress through the static getStatus and is...
 * helpers without a reference to the service. A loaded or expanded playlist is kept in a static
 * field that callers read with getCurrentPlaylist, and expand works on whatever that field holds.
 * Cancel requests are handled in onStartCommand on the main thread, which sets a volatile flag and
 * marks the active loader or expander cancelled; the worker checks these after its step returns.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio193550_PlaylistManager extends IntentService {

	/**
	 * Matched by exact string equality in onHandleIntent, and CANCEL also in onStartCommand.
	 */
	private static final String ACTION_EXPAND = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status name
	 * current when they are sent.
	 */
	public static final String BROADCAST_ERROR = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Read as a long; zero or negative turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME";
	/**
	 * These four extras are int ids of string array resources; a missing one reads as 0, which is
	 * not a valid resource id.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds only the last status, under PREF_STATUS, so it can be read from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivovik.audiomp3babysharkoffline.Audio193550.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance; written by load and expand on the
	 * worker thread and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio193550_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio193550_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null when the load is cancelled, fails, is stale or is not found. On cancel the
	 * status is left as the caller set it; isFailed() sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long staleAfter) {
		Playlist newPlaylist = null;

		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the age is measured from when the request ran.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, now 1,000,000 and lastModified 900,000 gives 100,000 ms, which
					// is fresh under the 86,400,000 ms default; a negative age means the file is
					// dated in the future and counts as stale.
					long staleDuration = now - playlistLoader.lastModified;

					if (staleAfter > 0 && (staleDuration < 0 || staleDuration > staleAfter))
						setStatus(PlaylistStatus.STALE);
					else {
						// A stale file is never read, so STALE always leaves newPlaylist null.
						newPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Kept apart from other IO errors so NOT_FOUND reaches the caller in the
				// NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a
		// stored name that is not in the enum.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			ps = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return ps;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, for example a save with no current playlist, ends here as ERROR_SAVING
		// with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Published before the write so isSavingOrExpanding reports true during it and onDestroy
		// leaves the storage running.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistStorage(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows and receivers calling getStatus see it.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field as it is now, so every caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * All three helpers read the stored preference, not the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted on destroy; a pending or running load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long staleAfter = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 24 hours old

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, staleAfter);

				// Checked after the load returns; any of the three cancel signals wins over a
				// result, so a playlist read just before a cancel is dropped.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers of PLAYLIST_LOADED find the new playlist
						// through getCurrentPlaylist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Covers stale, not found and load error alike; receivers tell them apart by
					// the status extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources = null;
				Playlist newPlaylist = null;

				// Local copy so a setCurrentPlaylist call during expansion does not change the
				// source.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpand = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Checked before any resource work so a cancel already received skips the whole
				// expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							// Fetch the arrays of track files, titles, descriptions and track types
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Playlist-level metadata is carried over from the source unchanged.
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.version = playlist.version;

							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrived during expand() wins over any playlist it built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					// Runs on the same thread, so the status moves EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpand)
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its input checks; a null current playlist
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Not needed since cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work that is
		// already running; the CANCEL intent is still queued afterwards.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Ending the service runs onDestroy, which again cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
