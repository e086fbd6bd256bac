/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picks the work from the intent action, and reports each outcome by broadcast. The resulting
 * playlist is kept in a static field shared across the process. Each step's status is written both
 * to a field and to a private SharedPreferences file, so other components can poll it through
 * readStatus. LOAD reads a file and rejects it when it is older than a maximum age. EXPAND builds
 * a new playlist from four string-array resources plus the current playlist's metadata, and may
 * then save it; SAVE writes the current playlist. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which marks the running task so the worker drops its result.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193553_PlaylistManager extends IntentService
{
  /**
   * Process-wide playlist, set by a successful LOAD or EXPAND and read by EXPAND and SAVE; unlike
   * the fields below it is not volatile.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel the task that the
   * worker thread created.
   */
  private volatile Playlist.PlaylistStorage storage = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by a CANCEL and never cleared in this class, so it applies to every later request
   * this instance handles.
   */
  private volatile boolean cancelled = false;
  /**
   * In-memory copy of the status. Broadcasts read this field, while other components read the
   * persisted copy through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio193553_PlaylistManager()
  {
    super("Audio193553_PlaylistManager");
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Reads the persisted status, so it reflects the last status committed by any instance, even one
   * that has since stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus plStatus = readStatus(wrapper);
    return (plStatus == PlaylistStatus.LOADING) || (plStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus plStatus = readStatus(wrapper);
    return (plStatus == PlaylistStatus.SAVING) || (plStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when nothing is stored yet. PlaylistStatus.valueOf throws
   * IllegalArgumentException for a string that names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs == null) || (!prefs.contains("STATUS"))) {
      return result;
    }
    String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    return PlaylistStatus.valueOf(statusStr);
  }
  
  /**
   * The field is updated first so that broadcastError sees the new value. commit() writes
   * synchronously, so readStatus elsewhere sees the status before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor prefsEd = prefs.edit();
    if (prefsEd == null) {
      return;
    }
    prefsEd.putString("STATUS", newStatus.name());
    prefsEd.commit();
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist pl)
  {
    currentPlaylist = pl;
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, while a pending or running load or expansion is
    // cancelled.
    if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isRunning()) || (storage.isPending()))) {
      storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
      // The default 86400000 ms is 24 hours. A value of 0 or less turns off the age check in
      // loadPlaylist.
      long maxAgeMillis = intent.getLongExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty name fails before any storage task is created.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist pl = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load returns: a CANCEL received meanwhile, or a cancelled task,
      // discards the result.
      if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (pl == null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
      }
      else if (pl != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist get the new one.
        currentPlaylist = pl;
        broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
      }
    }
    else if ("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from whatever LOAD or an earlier EXPAND left in the static field; with
      // none there, it fails at once.
      Playlist pl = currentPlaylist;
      if (pl == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expanded = null;
      String plId = pl.id;
      // Each id names a string-array resource, and the four arrays are passed to expand in this
      // order.
      int resId_files = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int resId_titles = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int resId_descriptions = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int resId_trackTypes = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFileName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
      // This needs both the flag and a name other than "". A null name passes this test and then
      // ends in ERROR_SAVING inside savePlaylist.
      boolean saveFile = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pl.id);
        return;
      }
      else
      {
        Resources res = getResources();
        if (res != null)
        {
          expander = new Playlist.PlaylistExpander(pl.id, pl.name);
          if (expander != null)
          {
            String[] files = res.getStringArray(resId_files);
            String[] titles = res.getStringArray(resId_titles);
            String[] descriptions = res.getStringArray(resId_descriptions);
            String[] trackTypes = res.getStringArray(resId_trackTypes);
            expander.description = pl.description;
            expander.version = pl.version;
            expander.author = pl.author;
            expander.category = pl.category;
            // The metadata is copied from the current playlist onto the expander. build() produces
            // the separate playlist that replaces the static one only on success below.
            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancelled expander counts as cancelled, not as an error.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, plId);
        return;
      }
      if (expanded == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, plId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      if (expanded != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        sendBroadcast(broadcastIntent);
      }
      // The save runs after the EXPANDED broadcast on the same thread, so the status then moves on
      // to SAVING and then SAVED or ERROR_SAVING.
      if (saveFile) {
        savePlaylist(expanded, saveFileName);
      }
    }
    else if ("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.action.SAVE".equals(action))
    {
      // Writes the static playlist as it stands now; a null playlist or an empty name ends in
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String saveFileName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, saveFileName);
    }
    else if ("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  private void savePlaylist(Playlist pl, String fileName)
  {
    if ((pl == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Set again here because EXPAND arrives with EXPANDED as its status.
    setStatus(PlaylistStatus.SAVING);
    // Replacing storage makes it the task that a CANCEL marks; onDestroy leaves it alone while the
    // status is SAVING.
    storage = new Playlist.PlaylistStorage(pl);
    if (storage == null) {
      return;
    }
    try
    {
      storage.write(this, fileName);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", fileName);
    sendBroadcast(broadcastIntent);
  }
  
  /**
   * Returns null for a stale, missing or unreadable file, or when the load is cancelled or
   * failed. Status is set accordingly.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new storage is published in the field before load, so a CANCEL arriving during the load
    // can mark it.
    storage = new Playlist.PlaylistStorage();
    if (storage == null) {
      return null;
    }
    Playlist pl = null;
    try
    {
      // Taken before load, so the time spent loading does not count toward the file's age.
      long requestTime = System.currentTimeMillis();
      storage.load(this, fileName);
      if (storage.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((storage.isCancelled()) || (storage.hasFailed())) {
        return null;
      }
      long ageMillis = requestTime - storage.lastModified;
      // Example: with maxAgeMillis 86400000 and lastModified 90000000 ms before requestTime, age
      // 90000000 exceeds the limit, giving STALE. A negative age, from a timestamp after
      // requestTime, is also STALE.
      if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The file is read only after the age check passes. FRESH is set only once read returns; an
      // IOException from read leaves ERROR_LOADING.
      pl = storage.read(this);
      setStatus(PlaylistStatus.FRESH);
    }
    catch (FileNotFoundException ex)
    {
      // Caught before IOException, of which it is a subclass. pl stays null, so the caller
      // broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return pl;
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches a running task at once
   * instead of waiting behind it. The intent is still passed to super and queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Sends whatever the status field holds, so callers set the status first. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String plId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193553.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", fileName);
    }
    if (plId != null) {
      broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", plId);
    }
    sendBroadcast(broadcastIntent);
  }
}
