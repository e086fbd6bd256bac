/*
 * Runs playlist load, expand and save requests one at a time on a background service, reporting
 * progress through a status persisted in shared preferences and through broadcasts. The current
 * playlist sits in a static field shared across service instances, so EXPAND and SAVE act on
 * whatever the last successful LOAD or EXPAND stored there. A CANCEL intent is caught in
 * onStartCommand on the main thread, which marks the current loader or expander cancelled while
 * onHandleIntent is still busy. The static status helpers let other components poll progress
 * without binding to the service.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193547_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to writeStatus; broadcasts read this field, so callers write a
	 * status before broadcasting it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the task in progress so onStartCommand and onDestroy, which run on the main thread,
	 * can cancel it.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any one service instance; setLoadedPlaylist and LOAD or EXPAND
	 * replace it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set only by a CANCEL intent and reset nowhere here, so once set it also marks later LOAD and
	 * EXPAND requests in this instance as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio193547_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio193547_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. A loader cancel writes no
	 * status, so LOADING from the caller remains; a loader failure writes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null on every exception path, which the caller reads as not loaded.
		Playlist playlist = null;

		loader = new Playlist.PlaylistStorage();
		if (loader == null)
			return null;

		try
		{
			// Taken before the load, so elapsed time is measured from when loading began.
			long currentTime = System.currentTimeMillis();
			loader.load(Audio193547_PlaylistManager.this, filename);
			if (loader.hasFailed())
				writeStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			long fileTime = loader.lastModified;
			// With the LOAD default of 86400000 and a file modified 90000000 ms earlier, elapsed
			// exceeds the limit and STALE is written; a file time in the future gives a negative
			// elapsed and is also stale.
			long elapsed = currentTime - fileTime;
			// A non-positive maximum age accepts any stored playlist
			if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis)))
			{
				writeStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.read(Audio193547_PlaylistManager.this);

			writeStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			writeStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and key that writeStatus uses; valueOf throws if the stored text
		// is not a PlaylistStatus name.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null)
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, which SAVE passes when nothing is loaded, or a null or empty name ends
		// here.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Written before the write starts, so isSavingOrExpanding reports true and onDestroy
		// leaves the loader running during the write.
		writeStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a CANCEL from now on targets this save task.
		loader = new Playlist.PlaylistStorage(playlist);
		if (loader == null)
			return;

		try
		{
			loader.write(Audio193547_PlaylistManager.this, filename);
			writeStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void writeStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs == null)
			return;

		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null)
			return;

		editor.putString("STATUS", status.name());
		// commit writes synchronously, so a readStatus call after this returns sees the new value.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was written just before this call.
		broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is left alone on destroy; in any other state a pending or
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.LOAD".equals(action))
		{
			writeStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, one day; zero or a negative value disables the age check in
			// loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist writes FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or nothing when
			// the loader was cancelled.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked before the null result, so a cancelled load reports CANCELLED_LOADING
			// instead of PLAYLIST_NOT_LOADED.
			if (cancelled ||
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled()))
			{
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				return;
			}

			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast is sent, so receivers can fetch it through
				// getLoadedPlaylist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.EXPAND".equals(action))
		{
			writeStatus(PlaylistStatus.EXPANDING);

			Playlist playlist;

			boolean saveAfterExpanding = false;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String saveFilename = null;

			// Read once so the whole expansion works from one playlist even if the static field
			// changes meanwhile.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null)
			{
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = sourcePlaylist.id;

			// Each resource id defaults to 0 when the extra is absent.
			filesResId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			saveFilename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
			// A missing filename is null, not empty, so the save flag is still read; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(saveFilename))
				saveAfterExpanding = intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Only a cancel that arrived before expansion starts is caught here; a later one is
			// seen through the expander.
			if (cancelled)
			{
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
				return;
			}
			else if (sourcePlaylist == null)
				playlist = null;
			else
			{
				Resources resources = getResources();
				if (resources == null)
					playlist = null;
				else
				{
					// Stored in the field before expanding, so a CANCEL can reach it while expand
					// runs.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander == null)
						playlist = null;
					else
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Metadata not passed to the constructor is copied across so the expanded
						// playlist keeps it.
						expander.description = sourcePlaylist.description;
						expander.version = sourcePlaylist.version;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked ahead of the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if ((expander != null) && expander.isCancelled())
			{
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist == null)
			{
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			writeStatus(PlaylistStatus.EXPANDED);

			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The expanded playlist replaces the source as the shared one, so a later SAVE
				// writes the expanded version.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				sendBroadcast(broadcastIntent);
			}

			// savePlaylist then overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
				savePlaylist(playlist, saveFilename);
		}
		else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist writes SAVING again on success, or ERROR_SAVING if nothing is loaded or
			// the name is missing.
			writeStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		}
		else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, while onHandleIntent may still be
		// busy with earlier work, so cancellation takes effect at once; the CANCEL intent is still
		// queued by super, where onHandleIntent ignores it.
		if (intent != null)
			if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop once the queued work finishes; onDestroy then cancels
				// any task still pending or running.
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}
}
