/*
 * An IntentService that loads a saved playlist, expands a playlist's metadata into a full playlist
 * from string-array resources, and saves playlists, handling one queued intent at a time on its
 * worker thread. The current playlist is a static field shared with callers: LOAD and EXPAND
 * replace it, SAVE writes it, and EXPAND needs it to be set first. Each status change is committed
 * to a private SharedPreferences file, so the static helpers can read progress from any context,
 * even after the service has stopped. Outcomes go out as broadcasts (loaded, not loaded, expanded,
 * saved, or an error carrying the status). CANCEL is caught in onStartCommand on the main thread
 * so it can interrupt work already running.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivovik.audiomp3babysharkoffline.Playlist.PlaylistExpander;
import com.mivovik.audiomp3babysharkoffline.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193548_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. getCurrentPlaylist and setCurrentPlaylist read
     * and write it from outside the worker thread.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once a CANCEL arrives, later LOAD and EXPAND intents on
     * the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the task in flight so onStartCommand and onDestroy can cancel it from another thread.
     * Each EXPAND replaces it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Each load and save replaces this, so a cancel reaches only the latest storage task.
     */
    private volatile PlaylistStorage storage;

    public Audio193548_PlaylistManager() {
        super("Audio193548_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
     * enough. Otherwise it returns null and sets NOT_FOUND, STALE or ERROR_LOADING. A cancelled
     * load that did not fail leaves the status the caller set (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;
        storage = new PlaylistStorage();

        if (storage != null) {
            try {
                // Captured before the load, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillis = now - storage.lastModified;

                    // Example: limit 86400000 (24 h), file written 2 h ago, so the age is 7200000
                    // and it passes as FRESH. A limit of zero or less disables the check. A
                    // negative age, meaning a timestamp later than now, counts as STALE.
                    if (maxCacheAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxCacheAgeMillis)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename, or a null playlist, fails before any write. In that case the
     * FILENAME extra is left off the error broadcast when the filename is null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this storage task alone. Only an
            // explicit CANCEL interrupts a write.
            storage = new PlaylistStorage(playlist);

            if (storage != null) {
                try {
                    storage.write(this, filename);
                    // SAVED is stored before the broadcast goes out, so receivers that query
                    // getStatus already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit() rather than apply(), so the value is on disk before the method returns and
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; every
     * call in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * These three helpers all go through getStatus, so they reflect the last committed status, not
     * what the worker thread is doing right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels by setting the task state directly, and only for a storage task that is running
        // or pending outside a save.
        if (status != PlaylistStatus.SAVING)
            if (storage != null)
                if (storage.isRunning() || storage.isPending())
                    storage.state = PlaylistStorage.TaskState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // handles the LOAD, EXPAND, SAVE and CANCEL actions
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                long maxCacheAgeMillis = intent.getLongExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);

                    // Checked after the load returns, so a CANCEL that arrived mid-load turns any
                    // result, even one already read, into CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            // The STATUS extra tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND as set in loadPlaylist.
                            broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                int filesArrayId;
                int titlesArrayId;
                int descriptionsArrayId;
                int trackTypesArrayId;
                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypesStr = null;
                final Resources resources = getResources();
                // Snapshot of the current playlist. Only its id, name, description, version,
                // author and category are used; the tracks come from the resource arrays.
                Playlist emptyPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = "";

                if (emptyPlaylist != null) {
                    playlistId = emptyPlaylist.id;
                    // The resource ids default to 0 when the intent omits them.
                    filesArrayId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesArrayId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsArrayId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesArrayId = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because only the empty string is excluded.
                    // With the flag set, savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This check comes before the resource arrays are read, so a CANCEL already
                    // received skips all expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    }
                    else if (resources != null) {
                        expander = new PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);

                        if (expander != null) {
                            filenames = resources.getStringArray(filesArrayId);
                            titles = resources.getStringArray(titlesArrayId);
                            descriptions = resources.getStringArray(descriptionsArrayId);
                            trackTypesStr = resources.getStringArray(trackTypesArrayId);
                            expander.description = emptyPlaylist.description;
                            expander.version = emptyPlaylist.version;
                            expander.author = emptyPlaylist.author;
                            expander.category = emptyPlaylist.category;
                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypesStr).build();
                        }
                    }

                    // Checked after expand returns, so a CANCEL delivered during expansion wins
                    // over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the current playlist is replaced before the broadcast
                            // so receivers see the expanded playlist.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The chained save then moves the status on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time this intent is handled. A null
                // playlist there results in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handles CANCEL immediately; every intent is still queued for onHandleIntent()
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread, unlike onHandleIntent, so it can flag and cancel the
            // storage or expander task while the worker thread is still busy.
            if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null)
                    storage.state = PlaylistStorage.TaskState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service triggers onDestroy, which repeats the cancellation for
                // tasks still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
