/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch from the intent's action, and reports each outcome as a broadcast in the
 * default category that carries the file name, playlist id or status name. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static helpers
 * readStatus, isLoading, isSaving and isExpanding can check progress from any component with a
 * ContextWrapper. A successful load or expand stores its playlist in the static currentPlaylist,
 * which EXPAND uses as its source and SAVE writes out. CANCEL is handled on the main thread in
 * onStartCommand, while an earlier request may still be running: it sets the cancelled flag and
 * cancels the current storage and expander tasks, which the worker checks once its current step
 * returns.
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
 * Because this extends IntentService, onHandleIntent runs on one background thread and handles
 * queued intents in arrival order.
 */
public class Audio193552_PlaylistManager extends IntentService {
    /**
     * These action strings select the branch in onHandleIntent, except ACTION_CANCEL, which takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is read from request intents and echoed in result broadcasts, while PLAYLIST_ID and
     * STATUS are only ever written into broadcasts here; the other keys are request inputs for
     * LOAD and EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS";

    /**
     * Each broadcast is sent with Intent.CATEGORY_DEFAULT, so a receiver's filter must match both
     * the action and that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.ERROR";

    /**
     * writeStatus stores the enum constant's name under this key, and readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The field is static, so it outlives any one service instance; LOAD and EXPAND replace it
     * only when they succeed, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread and the main thread, which runs
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A CANCEL intent sets this flag; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * The current storage and expander tasks are kept in fields so that a cancel or onDestroy can
     * reach them while they run.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Audio193552_PlaylistManager() {
        super("Audio193552_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on every failure path; the reason is left in status. A load that is cancelled
     * also returns null but writes no status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistStorage();
        if (playlistFile != null) {
            // The clock is read before the load, so the age is measured from the moment the load
            // started.
            long now = System.currentTimeMillis();
            try {
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.lastModified;
                    
                    // A maxAgeMillis of zero or less turns off the age check. For example, with
                    // 86,400,000 a file that is 90,000,000 ms old is STALE and is not read, and a
                    // negative age, from a modification time later than now, is also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }  
        
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // Without the key the method returns UNKNOWN, and valueOf throws
                // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
                statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }         

        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The playlist is written to fileName and SAVED is broadcast with the name. A null playlist, a
     * null or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            writeStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistStorage(playlist);
            if (playlistFile != null) {
                try {       
                    playlistFile.write(this, fileName);
                    writeStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(intent);
                    // Returning here skips the error path below, which runs only when the write
                    // did not finish.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }        
        writeStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }
    
    // The status is persisted so that other components can query it through readStatus.
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                // commit writes synchronously, which is acceptable because every caller runs on
                // the worker thread.
                editor.commit();
            }
        }
    }
        
    /**
     * The broadcast carries the current status name; callers set that status first, so a receiver
     * can tell which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);        
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
        
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The storage task is cancelled by setting its state, and the expander is
                    // cancelled through its cancel method.
                    playlistFile.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Once the service stops, onDestroy cancels any storage or expander task that is
                // still pending or running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // The storage task is left alone while the status is SAVING, so a write in progress is not
        // cut short; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
            }        
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so isLoading is true for the
                // whole request; after a successful load the status stays FRESH.
                writeStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; passing 0 or
                // less accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
                if (fileName != null && !"".equals(fileName)) {
                    // Try to load from file
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Checked after the load, because a cancel can arrive while it runs. A storage
                    // task marked cancelled also counts as a cancel.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes current before the broadcast is sent, so
                            // a receiver that calls getCurrentPlaylist gets it.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }   
                } else {
                    // A null or empty file name fails without touching storage.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources named in the extras. Without a current playlist it fails at once with
                // ERROR_EXPANDING and a null id.
                writeStatus(PlaylistStatus.EXPANDING);
                
                Playlist original = currentPlaylist;
                Playlist newPlaylist = null;
                String originalId = null;
                if (original != null) {
                    originalId = original.id;
                    
                    // Each id must name a string array: a missing extra defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for an id with no such
                    // array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a name other than the empty string. A null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only before the build; a cancel that arrives during the
                    // build shows up through the expander's isCancelled below.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original != null ? original.id : null);
                        return;
                    } else if (original != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expanded playlist keeps the id and name of the original. The
                            // lines below copy its name, description, folder and owner as well.
                            playlistBuilder = new Playlist.PlaylistExpander(original.id, original.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistBuilder.name = original.name;
                                playlistBuilder.description = original.description;
                                playlistBuilder.folder = original.folder;
                                playlistBuilder.ownerClassName = original.ownerClassName;

                                newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }                            
                        }                        
                    }   

                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (newPlaylist != null) {
                        // On success the status moves to EXPANDED and then, if a save follows, to
                        // SAVING and then SAVED or ERROR_SAVING, with a separate broadcast for
                        // each outcome.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with LOAD, the playlist becomes current before the broadcast goes
                            // out.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }                       
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist. The save uses whichever
                // playlist is current at this moment, and a null one gives ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand
            } 
        }
    }
}
