/*
 * Presents a playlist built from string-array resources in a RecyclerView and drives a bound
 * AudioService through start intents for play, pause, stop, previous and next. The seek bar, time
 * labels, play/pause buttons and shuffle and repeat indicators mirror the service's state.
 * Expandable playlists go through the playlist manager service, which hands its result back
 * through a static current playlist and broadcasts that PlaylistManagerReceiver handles. Receivers
 * and the service binding are set up in onStart and released in onStop. Per-track context menu
 * actions set sounds after permission checks, share a description, or show fetched track info.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio193555 extends AndromoActivity implements
                                                                   View.OnClickListener,
                                                                   AudioListAdapter.ItemClickListener,
                                                                   AudioListAdapter.ContextMenuListener
{
    /**
     * Actions broadcast by the audio service. onStart registers AudioServiceReceiver for all five,
     * and the receiver branches on them in this order: state, position, now-playing text, then
     * error.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivovik.audiomp3babysharkoffline.broadcast.ERROR";

    /**
     * Outcomes broadcast after a start intent to SetRingtoneService. SetRingtoneReceiver is
     * registered for both while the activity is started.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR";

    /**
     * Playlist manager outcomes. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion, SAVED is accepted without action, and ERROR stops the
     * refresh animation when its status is ERROR_EXPANDING.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.ERROR";

    /**
     * Key holding the ShuffleMode constant name in the shared preferences file read by
     * getShuffleMode. The stored text is parsed back with valueOf, so it must remain a valid
     * constant name.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";

    /**
     * Key holding the RepeatMode constant name, written by setRepeatMode and parsed back with
     * valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    /**
     * Key for the first fully visible row. savePlaybackState writes it and refreshPlaylistView
     * scrolls back to it. It lives in getPreferences, the activity's own file, not in the shared
     * file that holds the modes.
     */
    private static final String LIST_INDEX_PREF_NAME = "listIndex";

    private static boolean isFirstRun = true;

    /**
     * One static helper shared by every instance; isParentReachable asks it about the "material"
     * case.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Maximum age sent with a playlist load: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     * onCreate sends 0 instead while track info is showing or pending.
     */
    private static final long DEFAULT_PLAYLIST_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Single name passed to the playlist manager for LOAD, SAVE and expand-then-save, so all three
     * operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio193555_playlist.json";

    /**
     * Cache index that the cache service is told to load as soon as its connection is made.
     */
    private static final String CACHE_FILENAME = "Audio193555_cache.dat";

    /**
     * Managed dialog id. onPrepareDialog fills the track info view from the trackInfo fields each
     * time this dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog. Its prepare step, not its creation,
     * starts the fetch, so removing and showing it again restarts a lookup.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sentinel for pendingAction and pendingTrackIndex. onActivityResult resumes a sound request
     * only when neither equals it.
     */
    private static final int NO_ACTION = -1;

    /**
     * Sound action codes held in pendingAction. They also serve as the storage permission request
     * code, which lets onRequestPermissionsResult tell which sound to set. They are not
     * RingtoneManager types; requestRingtonePermission and onRequestPermissionsResult map them to
     * those.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Dark vibrant swatch colour from onToolbarSwatchReady, applied as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string when the service stops or reports empty text.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * control checks it for null first, because it stays null until the first bind completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Tracks whether the cache service connection is live; the disconnect callback clears it.
     */
    private boolean cacheBound;

    /**
     * Used directly for downloads, deletes and position resets when present. Otherwise download
     * and delete fall back to start intents to AudioCacheService, and cancel and position reset
     * are skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart and unregistered in onStop. Its null check keeps it from being
     * registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass over the playlist that syncs cache item status. onStop cancels it and drops
     * the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Content view created with DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info view. It is saved across recreation and reapplied once the
     * description is set, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings below are set by fillTrackInfo or the track info listener, saved in
     * the instance state, and rendered by onPrepareDialog. Each null or empty one hides its
     * heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a lookup can restart after
     * recreation, and cleared when info arrives or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy. When
     * this is null while pendingTrackItem is set, PlaylistManagerReceiver treats the lookup as
     * waiting and starts it.
     */
    TaskBase pendingTrackInfoTask;

    /**
     * Live stream URL whose metadata fetch last returned null; a repeat lookup of that URL skips
     * the fetch. Being volatile, a write from another thread is seen by later reads.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or playlist view refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    private boolean retainedForConfigChange;

    /**
     * List view of tracks. onCreate assigns it unconditionally, and later code calls getAdapter on
     * it without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null before the menu exists or when the item was
     * removed, and the animation helpers then record a pending start in refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts it then, and it survives recreation through the instance state.
     */
    private boolean refreshAnimating;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it, and it is
     * saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen lists. It may be a different instance from the service's playlist,
     * which is why actions first compare the two with isSamePlaylist.
     */
    private Playlist playlist;

    private CacheRequest cacheRequest;

    /**
     * Looked up again by updateSeekBar and resetSeekBar, and cleared in onStop so a stale view
     * from a previous layout is not reused.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it, and share text falls back to the app name it
     * identifies.
     */
    int appNameResId = -1;

    /**
     * Sound action awaiting a permission result, or NO_ACTION. It is set together with
     * pendingTrackIndex and both are always cleared together.
     */
    private int pendingAction = NO_ACTION;

    /**
     * Playlist index of the track the pending sound action applies to.
     */
    private int pendingTrackIndex = NO_ACTION;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created lazily by showToast on first use.
     */
    private Toast toast = null;

    /**
     * Tint for the transport controls, time labels and active indicators. applyThemeColors
     * replaces the initial value from the toolbar theme or a palette swatch.
     */
    private int activeColor = -536870913;

    /**
     * Tint for inactive shuffle and repeat indicators, derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and a disconnect or onStop. playTrackAt binds again when
     * this is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not bind twice
     * while the first bind is pending. onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches for the context menu sound and share entries and the options share item;
     * all start enabled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that creates the activity, the main thread, so fetch results posted
     * through it can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the seek bar, and starts blinking if
        // playback is paused. If the service has no playlist or an empty one, it gets this
        // screen's list. If it holds the same playlist, this screen adopts the service's instance
        // so indexes and state agree. A different playlist is left playing untouched. Either way
        // auto play is turned off and the retry count reset.
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder serviceBinder)
        {
            // The binder holds a reference to the service instance, read here through
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                // An empty service list (size 0) is treated the same as having none, so it is
                // replaced.
                boolean replacePlaylist = (otherPlaylist == null) || (0 == otherPlaylist.size());
                if (!replacePlaylist)
                {
                    if (playlist.isSamePlaylist(otherPlaylist))
                    {
                        // Adopting the service's own instance means later index and state changes
                        // made by the service show up in this list without copying.
                        playlist = otherPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != audioListAdapter)
                        {
                            audioListAdapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                else
                {
                    // The service takes this screen's list, but nothing is played here; only
                    // refreshPending below starts track 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that asked to start playing while the service was unbound is carried
                // out now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the persisted modes, not from the service.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference, which lets playTrackAt
        // rebind later.
        @Override
        public final void onServiceDisconnected(
                ComponentName name)
        {
            // playTrackAt checks this flag to decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. When connected it loads the cache index file before
     * anything else uses the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder serviceBinder)
        {
            // Same binder pattern as the audio service: the instance comes from serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name)
        {
            // Both values are reset so later actions fall back to start intents.
            cacheBound = false;

            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
                                                  {
                                                      // Runs on each BlinkTimer tick. It applies the
                                                      // pending visibility, then flips it, so successive
                                                      // ticks alternate shown and hidden.
                                                      @Override
                                                      public final void run()
                                                      {
                                                          // The label may not be looked up yet; ticks before
                                                          // that change nothing, not even the flag.
                                                          if (currentTimeView != null)
                                                          {
                                                              if (blinkVisible)
                                                              {
                                                                  currentTimeView.setVisibility(View.VISIBLE);
                                                              }
                                                              else
                                                              {
                                                                  currentTimeView.setVisibility(View.INVISIBLE);
                                                              }
                                                              blinkVisible = !blinkVisible;
                                                          }
                                                      }
                                                  }
    );

    /**
     * Self-rescheduling tick that copies the service position into the seek bar and current-time
     * label. It reposts itself after 1000 ms only while the service reports playing, so a pause or
     * stop ends the loop.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int curPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00 instead
                    // of a formatted time.
                    if (curPosition != -1)
                    {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    }
                    else
                    {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The check runs after the update, so the last position before a pause is
                    // still shown.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reads the persisted shuffle mode from the preferences file shared with other audio screens.
     * A missing key yields SEQUENTIAL through the default argument. The playlist, service and
     * SEQUENTIAL fallbacks below run only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity",
                                                             Context.MODE_PRIVATE);
        if (null != preferences)
        {
            String shuffleModeString = preferences.getString(PLAYLIST_MODE_PREF_NAME,
                                                             Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf needs the exact constant name; setShuffleMode always stores
            // shuffleMode.name().
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (null == shuffleMode)
        {
            if (null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode: the preferences value comes first, with
     * OFF when the key is missing. After that it falls back to this playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity",
                                                             Context.MODE_PRIVATE);
        if (null != preferences)
        {
            String repeatModeString = preferences.getString(REPEAT_MODE_PREF_NAME,
                                                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (null == repeatMode)
        {
            if (null != playlist)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gives "audio_event": "Audio" lower-cased, plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and their commas, then appends
     * the URL for items that are URLs, and wraps it all in the listening_to string. Example: title
     * "Song", artist "Band", year "2001" and no album give "Song (Band, 2001)". An item without a
     * title uses its URL alone. A null item, or one with neither title nor URL, gives an empty
     * string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackText = "";
        if (null != audioItem)
        {
            String title = audioItem.title;
            boolean trackHasTitle =
                    (null != title) && (title.length() > 0);
            if (trackHasTitle)
            {
                trackText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumValid = (null != album) && (album.length() > 0);
                boolean artistValid = (null != artist) && (artist.length() > 0);
                boolean yearValid = (null != year) && (year.length() > 0);
                if (albumValid || artistValid || yearValid)
                {
                    trackText += " (";
                    if (albumValid)
                    {
                        trackText += album;

                        // Second example: album "A", no artist and year "1999" give " (A, 1999)".
                        // The comma goes only between parts that are present.
                        if (artistValid)
                        {
                            trackText += ", " + artist;
                        }

                        if (yearValid)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if (artistValid)
                    {
                        trackText += artist;

                        if (yearValid)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if (yearValid)
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }

                // Only a titled item reaches this branch, so an untitled URL item is not listed
                // twice.
                boolean containsUrl = audioItem.isUrl();
                if (containsUrl)
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += audioItem.url;
                }
            }
            else
            {
                String trackUrl = audioItem.url;
                if ((null != trackUrl) && (trackUrl.length() > 0))
                {
                    trackText = audioItem.url;
                }
            }
        }

        // listening_to is a format string taking the text as its argument. An empty text returns
        // "" so callers can tell and substitute the app name.
        String listeningToText = (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
        return listeningToText;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so this is true. From
     * M on, Settings.System.canWrite reports whether the user has allowed this app on the system
     * screen.
     */
    private boolean canWriteSettings()
    {
        boolean shouldWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            shouldWrite = Settings.System.canWrite(this);
        }
        else
        {
            shouldWrite = true;
        }

        return shouldWrite;
    }

    /**
     * Reports whether the device has a phone radio. The ringtone menu entry and ringtone requests
     * depend on it.
     */
    private boolean hasTelephony()
    {
        boolean telephonyPresent = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm)
        {
            // PHONE_TYPE_NONE means no telephony hardware, as on many tablets. When the
            // TelephonyManager is unavailable the method assumes telephony is present.
            int phoneType = tm.getPhoneType();
            telephonyPresent = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephonyPresent;
    }

    /**
     * Shows an OK/Cancel dialog. One listener gets both buttons and tells them apart by the button
     * constant. Dismissing with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, clickListener)
                                            .setNegativeButton(android.R.string.cancel, clickListener)
                                            .setOnCancelListener(cancelListener)
                                            .create()
                                            .show();
    }

    /**
     * Records the action and track, then asks the user to allow writing system settings. OK opens
     * the system screen for this app with REQUEST_WRITE_SETTINGS, and onActivityResult continues
     * from there. Cancel, back and any other button clear the pending pair so nothing resumes
     * later.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex)
    {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn)
                    {
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                                // write-settings page for this app alone.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivovik.audiomp3babysharkoffline"));
                                Audio193555.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                Audio193555.this.pendingAction = NO_ACTION;
                                Audio193555.this.pendingTrackIndex = NO_ACTION;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    // Dismissing without a button is treated like Cancel.
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        Audio193555.this.pendingAction = NO_ACTION;
                        Audio193555.this.pendingTrackIndex = NO_ACTION;
                    }
                }
        );
    }

    /**
     * Second permission step after write settings. With storage permission already granted it sets
     * the sound at once. Without it, it explains first if the system says a rationale is due,
     * otherwise asks directly. The action code is the request code, and onRequestPermissionsResult
     * finishes the work with pendingTrackIndex.
     */
    private void requestRingtonePermission(int action, int trackIndex)
    {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed because SetRingtoneService is given the item and folder
        // to produce a sound from.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is due after an earlier denial, so the user sees the explanation before
            // the system prompt reappears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dlg, int btn)
                                      {
                                          switch (btn)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingAction, still holding the action code,
                                                  // doubles as the request code.
                                                  ActivityCompat.requestPermissions(Audio193555.this,
                                                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    Audio193555.this.pendingAction);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  Audio193555.this.pendingAction = NO_ACTION;
                                                  Audio193555.this.pendingTrackIndex = NO_ACTION;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dlg)
                                      {
                                          Audio193555.this.pendingAction = NO_ACTION;
                                          Audio193555.this.pendingTrackIndex = NO_ACTION;
                                      }
                                  });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  action);
            }
        }
        else
        {
            // Maps the action codes to RingtoneManager types. Example: NOTIFICATION_SOUND (2)
            // becomes TYPE_NOTIFICATION. Unknown codes do nothing.
            switch (action)
            {
                case RINGTONE:
                    setAsRingtoneOrSound(trackIndex,
                                         RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                                         RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                                         RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission result will arrive to clear it.
            pendingAction = NO_ACTION;
            pendingTrackIndex = NO_ACTION;
        }
    }

    /**
     * Checks in this order, each failure ending in a long toast: external storage mounted,
     * playlist present, index valid, item present, not a live stream, and telephony present for
     * ringtones. Only when all pass does it start SetRingtoneService with the item, playlist
     * folder and RingtoneManager type. The outcome comes back as a broadcast.
     */
    private void setAsRingtoneOrSound(int trackIndex,
                                      int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts; read-only or shared storage is refused.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            boolean playlistIsValid = (null != playlist);
            if (playlistIsValid)
            {
                AudioItem audioItem = null;
                boolean trackIndexIsValid = playlist.isValidIndex(trackIndex);
                if (trackIndexIsValid)
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                boolean audioItemIsValid = (null != audioItem);
                if (audioItemIsValid)
                {
                    // A live stream has no finite file to use as a sound, so it is refused for
                    // every sound type.
                    boolean canBeSet = !audioItem.type.isLiveStream();
                    if (!canBeSet)
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The work runs in the service. This method returns immediately, and
                        // success or error arrives as an ACTION_RINGTONE_SET or
                        // ACTION_SET_RINGTONE_ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            String cannotBeSetNoSDCard = getString(R.string.unable_to_set_no_external_storage,
                                                   getRingtoneTypeName(ringtoneType));
            Toast.makeText(this,
                           cannotBeSetNoSDCard,
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Localised name of a RingtoneManager type, used in toasts. Callers pass only the three types
     * handled here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            // Any other value is a programming error and throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Applies the mode to this list and to the service's list, updates the indicator, and persists
     * the mode with a synchronous commit. A toast follows only when text is given; the options
     * menu passes null, so it shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText)
    {
        // Set mode for this playlist
        if (null != playlist)
        {
            // Setting SHUFFLE both records the mode and reorders the list immediately.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set mode for service's playlist
        Playlist otherPlaylist = null;
        if (null != audioService)
        {
            otherPlaylist = audioService.getPlaylist();
        }
        if (null != otherPlaylist)
        {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it is not already in the same order
                // as this screen's list, so a pair already in agreement is not reordered again.
                boolean needToShuffle = (null == playlist) || !otherPlaylist.hasSameOrder(playlist);
                if (needToShuffle)
                {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved only after both lists are updated, so getShuffleMode agrees with them from here
        // on.
        SharedPreferences preferences = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity",
                                                             Context.MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(PLAYLIST_MODE_PREF_NAME,
                                 shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != toastText) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Like setShuffleMode, but the service gets the mode through its own setter while this list's
     * field is set directly. Nothing is reordered, because repeat mode only affects what plays
     * next.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        // Set mode on service
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set mode for this playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Indicator, preference and toast follow in the same order as in setShuffleMode.
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity",
                                                             Context.MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(REPEAT_MODE_PREF_NAME,
                                 repeatMode.name());
                editor.commit();
            }
        }

        if ((null != toastText) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the default icon in the inactive tint. SHUFFLE keeps the
     * current icon and gets the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                                                                       R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are drawn from the persisted modes via the getters.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());

        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its state name and current
     * index in the activity's own preferences. It runs in onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        int firstFullyVisibleIndex = 0;
        boolean canSave = (null != layoutManager);
        if (canSave)
        {
            firstFullyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
            // list, and is stored as 0.
            if (firstFullyVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstFullyVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt(LIST_INDEX_PREF_NAME,
                                  firstFullyVisibleIndex);

                    if (null != playlist)
                    {
                        editor.putString("playerState",
                                         playlist.state.name());

                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and plays the same playlist as this screen, judged by
     * isSamePlaylist. Seek, prev/next and the service receiver all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean thisListIsPlaying =
                (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return thisListIsPlaying;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resources and save the result.
     * An empty playlist carrying this screen's id, modes and owner class is placed in the
     * manager's static slot before the service starts. The outcome arrives as
     * ACTION_PLAYLIST_EXPANDED or ACTION_PLAYLIST_ERROR, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.EXPAND",
                            null,
                            getApplicationContext(),
                            Audio193555_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built in onCreate, so both routes produce a list under the same
        // identity.
        expander.id = "Audio193555/playlist_667219_245788_193555";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // Set before startService so the manager finds this shell when it handles the intent.
        Audio193555_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        // The four resource arrays supply files, titles, descriptions and track types; the manager
        // receives their ids, not their contents.
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio193555_track_files);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio193555_track_titles);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio193555_track_descriptions);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio193555_track_types);

        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // Saving right after expanding lets the next onCreate load the result instead of expanding
        // again.
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * PLAYLIST_FILENAME. Setting the slot first matters because the service reads it when it
     * handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.SAVE",
                            null,
                            this,
                            Audio193555_PlaylistManager.class);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        Audio193555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the index in this list, then, when the adapter has an item there and the service
     * exists, gives the service this list and sends a play intent for that index. Nothing is sent
     * before the first bind, since audioService is still null. After a disconnect audioService
     * remains set while serviceBound is false, and the intent is also used to rebind.
     */
    private void playTrackAt(int currentIndex)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(currentIndex);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter, so the index must match the row order the adapter
        // shows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (null != adapter)
        {
            audioItem = adapter.getItem(currentIndex);
        }
        if (null != audioItem)
        {
            if (null != audioService)
            {
                // Auto play is off and the retry count reset, so the request starts from a clean
                // state in the service.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX",
                                currentIndex);

                startService(intent);

                // Clearing titleView makes the next updateSeekBar call setTrackTitle with the
                // service's now-playing text.
                titleView = null;
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Null never counts as new; any other string is new when it differs from lastBadHtmlUrl.
     */
    private boolean isNewTrackInfoHtml(String url)
    {
        boolean sendNewRequest = false;
        if (url != null)
        {
            sendNewRequest = !url.equals(lastBadHtmlUrl);
        }

        return sendNewRequest;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * cache path the service gives for that URL.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return (audioCacheService != null) &&
               (url != null) &&
               (url.length() > 0) &&
               new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than
     * maxAgeMilliseconds. The reply is ACTION_PLAYLIST_LOADED, or ACTION_PLAYLIST_NOT_LOADED,
     * which makes the receiver expand instead.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio193555_PlaylistManager.class);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in refreshAnimating so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a recreated
     * menu does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, so a pause that ends mid-blink does not leave
     * the time hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets progress and time to zero, finding the seek bar first if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            // If the service has no playlist yet, the new list is handed over directly without
            // carrying any position.
            if (currentPlaylist != null)
            {
                Playlist.prepareComparison();
                // Index carrying happens only when the service's list is not equal to this
                // screen's list.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    // A list with a different identity keeps playing; the method returns without
                    // handing anything to the service.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URL. Example: the old list reports -1 while the service
                    // plays b; b is found at index 2 of [a, x, b] and 2 is selected.
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null)
                        {
                            index = newPlaylist.indexOf(selectedItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(selectedItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                newPlaylist.state = audioService.getState();
            }
            // The retry count is reset, but auto play is left as the service has it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Fills the track info dialog fields from the item and optional stream metadata
    private void fillTrackInfo(AudioItem audioItem,
                               StreamMetadata streamMetadata)
    {
        // Compared by reference with StreamMetadata.empty(), so only that value and null take the
        // no-metadata branch.
        if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0)
            {
                // The current song follows the item title after a blank line. Example: title
                // "Radio One" and song "Tune" give "Radio One", an empty line, then "Tune".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online.
            String serverStatus = (streamMetadata.status != 0)
                                  ? getString(R.string.metadata_status_online)
                                  : getString(R.string.metadata_status_offline);
            // Five lines separated by the platform line separator: status, current/unique
            // listeners, peak, maximum, and bitrate, each from a format string.
            trackInfoShoutcast = new StringBuilder().append(serverStatus)
                                                    .append(lineSeparator)
                                                    .append(getString(R.string.metadata_current_listeners,
                                                                      Integer.valueOf(streamMetadata.currentListeners),
                                                                      Integer.valueOf(streamMetadata.uniqueListeners)))
                                                    .append(lineSeparator)
                                                    .append(getString(R.string.metadata_peak_listeners,
                                                                      Integer.valueOf(streamMetadata.peakListeners)))
                                                    .append(lineSeparator)
                                                    .append(getString(R.string.metadata_max_listeners,
                                                                      Integer.valueOf(streamMetadata.maxListeners)))
                                                    .append(lineSeparator)
                                                    .append(getString(R.string.metadata_bitrate,
                                                                      Integer.valueOf(streamMetadata.bitrate)))
                                                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Neither the item nor stream metadata supply artist, album or year, so they are blanked
        // and onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata listener with or without metadata. The dialog work is posted to the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata streamMetadata)
    {
        // Clearing both first keeps PlaylistManagerReceiver from restarting a lookup that has
        // already finished.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                         {
                             @Override
                             public final void run()
                             {
                                 // The progress dialog is removed, not just dismissed, so the next
                                 // lookup creates and prepares a new one.
                                 removeDialog(DIALOG_GET_TRACK_INFO);

                                 fillTrackInfo(audioItem, streamMetadata);
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewTrackInfoHtml(audioItem.url);
                             }
                         }
            );
        }
    }

    /**
     * Share builds text from the service while it is prepared, otherwise from the selected track,
     * and otherwise from the app name. Refresh saves the scroll position and re-expands the
     * playlist. Repeat items count as handled only when a playlist exists. Anything not handled
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
            {
                String shareMessage = "";
                // isPrepared, rather than isPlaying, decides, so a paused track is still shared
                // from the service.
                boolean playingNow = (audioService != null) &&
                                     (audioService.isPrepared());
                if (playingNow)
                {
                    String status = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    boolean showStatus = (status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track));
                    if (showStatus)
                    {
                        shareMessage = getString(R.string.listening_to,
                                                 status);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // For a URL item the link follows the title text with one space between, or
                    // stands alone if there is no title.
                    boolean containsUrl = (null != currentItem) && currentItem.isUrl();
                    if (containsUrl)
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                }
                else
                {
                    // -1 means nothing is selected, and the app-name fallback below is used.
                    boolean trackSelected = (playlist != null) && (playlist.getCurrentIndex() != -1);
                    if (trackSelected)
                    {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Fall back to the app name
                if (shareMessage.length() == 0)
                {
                    String listeningToText = getString(R.string.listening_to,
                                                       AppInfo.getName(this, appNameResId));

                    shareMessage = listeningToText;
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareMessage);

                startActivity(sendIntent);
                handled = true;
            }
            break;

            // The stop request goes through a start intent; the options menu does not touch the
            // seek bar or buttons, and the service's state broadcast updates them.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is stored before the list is rebuilt, so refreshPlaylistView
                // can return to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                handled = false;
            }
            break;

            // Without a playlist the item is not consumed and goes on to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
            break;

            default:
                break;
        }

        // A false from the switch still gives the base class a chance to handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each context item carries the track index as its item id and the action as its group id.
     * Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 and 12 download, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
     * Listed groups return true, others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        // An item without an id is not one of this screen's track actions.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 share one sequence: write-settings permission first, through a
                // dialog and the system screen if needed, then storage permission, then
                // SetRingtoneService. Each is skipped when its feature flag is off.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // With write access already granted the write-settings dialog is skipped
                        // and the storage check starts at once.
                        boolean ready = canWriteSettings();
                        if (ready)
                        {
                            requestRingtonePermission(RINGTONE,
                                                      itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE,
                                                           itemId);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        boolean ready = canWriteSettings();
                        if (ready)
                        {
                            requestRingtonePermission(NOTIFICATION_SOUND,
                                                      itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND,
                                                           itemId);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        boolean ready = canWriteSettings();
                        if (ready)
                        {
                            requestRingtonePermission(ALARM_SOUND,
                                                      itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_SOUND,
                                                           itemId);
                        }
                    }
                    break;
                }

                // Shares the same description as describeTrack, or the app-name fallback, for the
                // chosen row rather than the playing track.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        AudioItem audioItem = null;
                        boolean playlistIsValid = (playlist != null);
                        if (playlistIsValid)
                        {
                            // A missing item shows an error toast, and the intent stays null so
                            // nothing is started.
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareMessage = describeTrack(audioItem);
                                if (shareMessage.length() == 0)
                                {
                                    String listeningToText = getString(R.string.listening_to,
                                                                       AppInfo.getName(this, appNameResId));

                                    shareMessage = listeningToText;
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);

                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                    shareMessage);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }

                        boolean haveActivityToShare = (null != sendIntent);
                        if (haveActivityToShare)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Records the item and shows the progress dialog. onPrepareDialog then starts the
                // metadata or tag fetch and replaces the dialog with the result.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Downloads a non-live item that allows downloading. Group 11 passes true as the
                // last downloadItem argument and AUTOPLAY true in the fallback intent; group 12
                // passes false in both places. Without a bound cache service the request goes as a
                // DOWNLOAD start intent.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(audioItem.url, false, true);
                            }
                            else
                            {
                                // The application context is used so the intent does not hold on
                                // to this activity.
                                Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
                                                audioItem.url);
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY",
                                                true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
                                                audioItem.url);
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                {
                    // The URL identifies the download to cancel.
                    if ((playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Same as group 14: selects and plays the row through playTrackAt.
                case 14:
                {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the chosen row is the current index of the list the service is
                // playing; any other row is ignored.
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean thisListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrackPlaying =
                                thisListIsPlaying &&
                                playlist.isCurrentIndex(itemId);
                        if (sameTrackPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                // Stops under the same rule as group 16: only the current row of the playing list.
                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean thisListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrackPlaying =
                                thisListIsPlaying &&
                                playlist.isCurrentIndex(itemId);
                        if (sameTrackPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                // Rewinds the chosen row. If it is the service's current track it seeks to 0 and
                // clears its stored cache position. Otherwise only the cache position is cleared,
                // and only when the cache service is bound. The list is redrawn whenever something
                // changed.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refresh = false;

                        boolean thisListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needSeekingService = thisListIsPlaying && playlist.isCurrentIndex(itemId);
                        if (needSeekingService)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // seekTo(0) acts on the playing track; the cache position is reset
                            // separately so a later start does not resume from the old spot.
                            audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                String url = playlist.getUrl(itemId);
                                audioCacheService.setPosition(url, 0);
                            }
                            refresh = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            String url = playlist.getUrl(itemId);
                            audioCacheService.setPosition(url, 0);
                            refresh = true;
                        }

                        // A full data-set change lets rows show the reset position.
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file for the row, through the bound service or a DELETE start
                // intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
                                                audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unlisted groups return the base class result directly, skipping handled = true.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Ignores null or empty text. Otherwise it replaces the text of the one toast and shows it.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Reuse a single toast so messages replace each other
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Transport and mode buttons. Play gives the service this list and the current index. Pause
     * and stop send their service intents. Prev and next go to the service only when it plays this
     * list; otherwise they just move the selection here. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this list on every play, so play always acts on what
                    // this screen shows.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE",
                                    0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            {
                if (viewId == R.id.pause)
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }
                else
                {
                    if (viewId == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    else
                    {
                        if (viewId == R.id.prev)
                        {
                            // When the service plays another list, prev and next must not change
                            // its track, so only the local selection moves.
                            boolean playingCurrentList = isPlayingCurrentPlaylist();
                            if (playingCurrentList)
                            {
                                startService(new Intent(audioService.getPreviousAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass()));
                            }
                            else if (playlist != null)
                            {
                                // Only the selection moves; nothing plays, and the redraw shows
                                // the new selected row.
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_no_playlist,
                                               Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            if (viewId == R.id.next)
                            {
                                boolean playingCurrentList = isPlayingCurrentPlaylist();
                                if (playingCurrentList)
                                {
                                    startService(new Intent(audioService.getNextAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
                                }
                                else if (playlist != null)
                                {
                                    // MANUAL marks a user step, as opposed to an automatic advance
                                    // at the end of a track.
                                    playlist.next(Playlist.Advance.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                                   R.string.error_no_playlist,
                                                   Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                            else
                            {
                                // The toggle reads the persisted mode, so it agrees with the
                                // indicator and menu checks.
                                if (viewId == R.id.indicator_shuffle)
                                {
                                    boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                                    if (sequential)
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                       getString(R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                       getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                {
                                    if (viewId == R.id.indicator_repeat)
                                    {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        // Example: from ONE_TRACK a tap sets ALL_TRACKS and shows
                                        // the repeating_all_songs toast.
                                        switch (repeatMode)
                                        {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                              getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                              getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                              getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Class names from the activity_000_classes array, handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio193555_activity_title);
        return title;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, and restores saved dialog
     * and refresh state. It then gets a playlist in one of three ways: wait for a manager load
     * already running, start a load for an expandable playlist, or build the list from resources
     * at once. Finally it loads the ad, records the rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio193555_activity_title);

        // The controls are inflated from a ViewStub; on later calls the stub is gone and
        // findViewById returns null, so the step is skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later calls to getAdapter assume it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the list's own size, so the RecyclerView can skip relayout on item
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name is resolved once; a value already set is kept.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A lookup interrupted by recreation counts as pending, which later forces a fresh
            // load instead of a day-old cache.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                                         0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores whether a refresh animation was running, so the new menu resumes it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        // Cleared on every creation, so an automatic start never carries over from a previous
        // instance.
        refreshPending = false;

        // When the manager is already loading, starting a second load is avoided and the running
        // one's broadcast is awaited.
        boolean mustWaitForPlaylistService = Audio193555_PlaylistManager.isLoading(this);
        if (!mustWaitForPlaylistService)
        {
            // Whether the resources need expansion is judged from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio193555_track_types,
                                                       R.array.Audio193555_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: on a fresh start both flags are false, so the maximum age is 86,400,000
                // ms. If the info dialog was open before recreation, 0 is sent instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DEFAULT_PLAYLIST_AGE : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, and
                // the list is shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio193555/playlist_667219_245788_193555";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                                                                                 R.array.Audio193555_track_files,
                                                                                 R.array.Audio193555_track_titles,
                                                                                 R.array.Audio193555_track_descriptions,
                                                                                 R.array.Audio193555_track_types);
                filledExpander.source = Playlist.Source.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // The persisted modes are applied while building, so the first draw already
                // matches the indicators.
                playlist = filledExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the flags restored from the bundle are kept; only a fresh start
            // computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio193555_track_types,
                                                           R.array.Audio193555_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running in the manager resumes the refresh animation on this new
            // instance.
            if (Audio193555_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, adLayout);

        // Rotation of the default display when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu and shows share as an always-visible action, or removes it. The
     * refresh item is kept only when the playlist is expandable, and a refresh animation requested
     * before the menu existed is started here. The false passed to the base method is a flag of
     * the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping the item reference is what lets the animation helpers expand and collapse it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cleared with the removal, so the animation helpers fall back to recording a pending
            // start.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeMenu)
        {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (null != subMenu)
            {
                // Only SEQUENTIAL maps to the off item; any other mode checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                        ? R.id.shuffle_mode_off
                                                        : R.id.shuffle_mode_on);
                if (null != checkedItem)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenu)
        {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (null != subMenu)
            {
                // Unknown repeat modes check the off item, matching the indicator's default.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (null != checkedItem)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu for a long-pressed row, using the row index as every item id so
     * onContextItemSelected knows the track. Group ids must match the cases there: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. An invalid index or missing playlist leaves the
     * menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                          int itemIndex)
    {
        boolean playlistIsValid = (playlist != null);
        if (playlistIsValid)
        {
            boolean trackIndexIsValid = playlist.isValidIndex(itemIndex);
            if (trackIndexIsValid)
            {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    // The info entry is added only when the item exists, and the menu header falls
                    // back to a generic title otherwise.
                    menu.add(6,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, which setAsRingtoneOrSound checks
                // again.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(1,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled)
                {
                    menu.add(2,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled)
                {
                    menu.add(3,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Cancels a running fetch so its result cannot show a dialog on a destroyed activity. It also
     * drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The request code is the sound action code. When permission is granted, the sound is set for
     * pendingTrackIndex. The pending pair is cleared afterwards in every case, including denial
     * and other codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // An empty result array, as after a cancelled request, counts as denied.
        switch (requestCode)
        {
            case RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        pendingAction = NO_ACTION;
        pendingTrackIndex = NO_ACTION;
    }

    /**
     * Returning from the write-settings screen, the result code does not tell whether access was
     * granted, so canWriteSettings is asked again. When allowed, the saved action continues to the
     * storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean ready = canWriteSettings();
                if (ready)
                {
                    // Both values must still be set; a cancelled dialog has already reset them.
                    if ((pendingAction != NO_ACTION) && (pendingTrackIndex != NO_ACTION))
                    {
                        requestRingtonePermission(pendingAction, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingAction = NO_ACTION;
                    pendingTrackIndex = NO_ACTION;
                }
                break;

            default:
                break;
        }

        // The base class sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog, so a dialog
     * reused after recreation still gets current data.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public final void onCancel(DialogInterface dlg)
                                                       {
                                                           // Cancelling cleans up only while a task runs; the
                                                           // progress dialog is then removed so the next lookup
                                                           // gets a new one.
                                                           if (pendingTrackInfoTask != null)
                                                           {
                                                               pendingTrackInfoTask.cancel(true);
                                                               pendingTrackInfoTask = null;
                                                               pendingTrackItem = null;

                                                               removeDialog(DIALOG_GET_TRACK_INFO);
                                                           }
                                                       }
                                                   });
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater dialogInflator = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies its own container.
                trackInfoView = dialogInflator.inflate(R.layout.audio_track_info,
                                                       null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public final void onClick(DialogInterface dlg,
                                                                 int which)
                                       {
                                           // OK and cancel both clear the flag, so a later
                                           // recreation does not show the dialog again.
                                           Audio193555.this.showingTrackInfo = false;
                                       }
                                   })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                   {
                                       @Override
                                       public final void onCancel(DialogInterface dlg)
                                       {
                                           Audio193555.this.showingTrackInfo = false;
                                       }
                                   })
                                .create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For TRACK_INFO it fills the view. For
     * GET_TRACK_INFO it starts the fetch suited to the item: stream metadata for live streams,
     * embedded tags for assets, or remote stream info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped once the dialog is being closed, so a re-show after dismissal does not
                // refill stale content.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = null;

                    View header;
                    View line;

                    // A missing title shows the track_has_no_title string rather than a blank
                    // line.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                        if (hasTitle)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section, artist here and album, year, stream status and
                    // description below, is shown with heading and divider only when its text is
                    // non-empty, and hidden entirely otherwise.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasValue = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasValue)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasValue = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasValue)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasValue = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasValue)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasValue = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasValue)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasValue = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasValue)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away would be limited by the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        scrollView.scrollTo(0, Audio193555.this.trackInfoScrollY);
                                                    }
                                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem audioItem = this.pendingTrackItem;
                // An asset item restored before the playlist has loaded has no folder to read
                // yet; the playlist receiver shows this dialog again once the list has arrived.
                if ((null != audioItem) && audioItem.isAsset() && (null == playlist))
                {
                    break;
                }
                // A null item means there is nothing to look up, and the progress dialog is
                // removed.
                if (null != audioItem)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream is queried only when its URL differs from
                        // lastBadHtmlUrl; otherwise the dialog opens with empty metadata.
                        boolean sendNewRequest = isNewTrackInfoHtml(audioItem.url);
                        if (sendNewRequest)
                        {
                            this.pendingTrackItem = audioItem;
                            // A null result marks the URL as bad, so a later lookup of the same
                            // stream skips the fetch. The dialog opens either way.
                            HtmlTrackInfoTask.DownloadListener metadataListener = new HtmlTrackInfoTask.DownloadListener()
                            {
                                @Override
                                public void onMetadata(StreamMetadata streamMetadata)
                                {
                                    if (null == streamMetadata)
                                    {
                                        lastBadHtmlUrl = audioItem.url;
                                    }
                                    // showTrackInfo handles null metadata by showing only the
                                    // item's own title and description.
                                    showTrackInfo(audioItem, streamMetadata);
                                }
                            };
                            HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(metadataListener);
                            pendingTrackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            // Without a fetch the dialog opens at once with the item's own fields.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = audioItem;
                        // Shared by the asset and remote tasks. It clears the pending state, then
                        // posts the result to the main thread, where the progress dialog is
                        // replaced by the info dialog.
                        TrackInfoListener trackInfoListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                                 {
                                                     @Override
                                                     public final void run()
                                                     {
                                                         removeDialog(DIALOG_GET_TRACK_INFO);

                                                         // An empty tag title falls back to the item title;
                                                         // album, artist and year are taken as given, and
                                                         // empty ones are hidden later.
                                                         trackInfoTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : audioItem.title;
                                                         trackInfoAlbum = info.album;
                                                         trackInfoArtist = info.artist;
                                                         trackInfoYear = info.year;
                                                         trackInfoShoutcast = "";
                                                         trackInfoDescription = audioItem.description;
                                                         trackInfoScrollY = 0;

                                                         showingTrackInfo = true;
                                                         showDialog(DIALOG_TRACK_INFO);
                                                     }
                                                 });
                                }
                            }
                        };
                        // Assets are read through an AssetFileDescriptor, so the path must be
                        // relative to the assets root.
                        if (audioItem.isAsset())
                        {
                            AssetDescriptionTask assetTask = new AssetDescriptionTask(trackInfoListener);
                            pendingTrackInfoTask = assetTask;
                            try
                            {
                                String filename = audioItem.url;
                                String audioFolder = playlist.folder;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = ((null != audioFolder) && !"".equals(audioFolder))
                                                   ? audioFolder + "/" + filename
                                                   : filename;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ioe)
                            {
                                // If the asset cannot be opened, no task runs and the info dialog
                                // opens with the item's own fields through fillTrackInfo.
                                ioe.printStackTrace();

                                pendingTrackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                                 {
                                                     @Override
                                                     public final void run()
                                                     {
                                                         removeDialog(DIALOG_GET_TRACK_INFO);

                                                         fillTrackInfo(audioItem, null);
                                                         trackInfoScrollY = 0;

                                                         showingTrackInfo = true;
                                                         showDialog(DIALOG_TRACK_INFO);
                                                     }
                                                 });
                                }
                            }
                        }
                        else
                        {
                            // Remote items are queried by URL in the background.
                            StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
                            pendingTrackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                                     {
                                         @Override
                                         public final void run()
                                         {
                                             removeDialog(DIALOG_GET_TRACK_INFO);
                                         }
                                     });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, reacts to the manager's last recorded status when the activity
     * returns from being stopped. EXPANDED re-expands and SAVED reloads with the one-day limit;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdController.refresh();

            // The status is recorded by the manager and may have changed while this activity was
            // stopped.
            PlaylistStatus status = Audio193555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DEFAULT_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * Reads the player type, binds the audio service unless a bind is live or pending, registers
     * the three receivers, then refreshes the seek bar. Everything registered here is released in
     * onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action and PLAYER_TYPE travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE",
                            0);

            bindService(intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            // CATEGORY_DEFAULT is added to each filter, so the broadcasts are expected to carry
            // it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver,
                                 intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver,
                                 intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver,
                                 intentFilter);
            }
        }

        // Shows the current service state at once if the binding survived from earlier; otherwise
        // onServiceConnected repeats this later.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * task, unbinds, unregisters the receivers, drops cached views, and stops the refresh
     * animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        boolean save = playlistExpandable && !Audio193555_PlaylistManager.isSaving(this);
        if (save)
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind requested but not yet connected is also released, which is why serviceStarting is
        // checked.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing titleView makes the next updateSeekBar write the now-playing text again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads back. The pending item goes in only when set, and the scroll
     * offset only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view so the exact scroll is restored.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The trackInfo fields are saved even while no dialog shows; onCreate simply restores
        // them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives palette colours from the base activity. -1 for the vibrant swatch means none was
     * found and the controls background is left alone; the muted swatch, or -1, goes on to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantSwatchRgb,
                                        int darkMutedSwatchRgb)
    {
        if (darkVibrantSwatchRgb != -1)
        {
            toolbarColor = darkVibrantSwatchRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkMutedSwatchRgb);
    }

    /**
     * Sets activeColor from the swatch, or from the toolbar theme when the swatch is -1, then
     * derives inactiveColor. Transport buttons and time and title labels get the active tint, and
     * the shuffle and repeat indicators the inactive one until their update methods run.
     */
    private void applyThemeColors(int foregroundRgb)
    {
        if (foregroundRgb == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            activeColor = foregroundRgb;
        }
        // Starts equal to the active colour and stays so when no toolbar theme resolves.
        inactiveColor = activeColor;

        // The inactive tint is the theme's secondary text colour relative to the active one.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Shows pause while the service plays this screen's list, and play otherwise, so exactly one
     * of the two is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of another list shows the play button, because pause here would not act on what
        // is listed.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up lazily; the cached view is kept across onStop.
     */
    private void setCurrentTimeText(String formattedTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved in the
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int currentIndex)
    {
        if (currentIndex >= 0)
        {
            playTrackAt(currentIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or gives the existing adapter the current playlist. Then it restores the saved scroll row
     * and, if refreshPending, starts track 0 when the service is stopped or paused on another
     * list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this,
                                                             this,
                                                             this,
                                                             playlist,
                                                             R.layout.audio_list_row_audio193555));
            }
            else
            {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (null != audioListAdapter)
                {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences)
            {
                int lastListIndex = preferences.getInt(LIST_INDEX_PREF_NAME,
                                                       0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean thisListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service paused on another list gives true, so track 0 starts;
                // paused on this list gives false, so the user's place is kept.
                boolean needToPlay =
                        audioService.isStopped() ||
                        (audioService.isPaused() && !thisListIsPlaying);
                if (needToPlay)
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Looks the seek bar up again, enables it only while the service plays this list, and fills
     * max, progress, times and title from a prepared service. It starts the one-second updater
     * when playing, installs the drag listener, and sets the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean enable = (audioService != null) && isPlayingCurrentPlaylist();
            if (enable)
            {
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so only progress is reset.
                if (audioService.isPrepared())
                {
                    // The maximum is the duration as the service reports it, in the unit positions
                    // use, so progress and max compare directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only after a clear, for example by playTrackAt or
                    // onStop.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPosition = audioService.getPosition();

                    if (curPosition != -1)
                    {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the self-rescheduling seekUpdater; it stops by itself when playback
                    // stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser)
                            {
                                // fromUser excludes the updater's own setProgress calls, so only
                                // drags seek.
                                if (fromUser && (audioService != null))
                                {
                                    boolean playingCurrentList = isPlayingCurrentPlaylist();
                                    // The label follows the drag even when the service plays
                                    // another list, but seeking happens only for this list.
                                    if (playingCurrentList)
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's static current
     * playlist with the persisted modes, sync it into the service, and redraw. NOT_LOADED falls
     * back to expansion, and an ERROR_EXPANDING status stops the animation. Afterwards any lookup
     * that waited for a playlist is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            boolean serviceTakesPlaylist = true;
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Decided before replacing the field: the service takes the new list only if it
                // holds none, or one with the same identity as the list being replaced.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceTakesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot, not through the
                // intent.
                Playlist latestPlaylist = Audio193555_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    // The persisted modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded list is written back so the save reflects the current modes.
                    savePlaylist();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No usable saved playlist, too old or absent, so it is rebuilt from the
                // resources.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceTakesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist latestPlaylist = Audio193555_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action))
            {
                // Only an ERROR carrying a STATUS extra is inspected; valueOf needs the exact
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

            // A track info lookup that waited for the playlist starts now.
            if ((null != pendingTrackItem) && (null == pendingTrackInfoTask) && (null != playlist))
            {
                removeDialog(DIALOG_GET_TRACK_INFO);
                showDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Mirrors audio service broadcasts in the UI, but only while the service plays this screen's
     * list; broadcasts about another list are ignored. State changes drive buttons, seek bar,
     * blinking and title. Position changes move the seek bar, and text and error broadcasts set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            boolean playingCurrentList = isPlayingCurrentPlaylist();

            if (playingCurrentList)
            {
                boolean stateChanged = ACTION_STATE_CHANGED.equals(action);
                if (stateChanged)
                {
                    String stateString = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.STATE");
                    intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE",
                                       0);

                    // valueOf needs the extra to hold an exact AudioService.State name.
                    AudioService.State state = AudioService.State.valueOf(stateString);

                    switch (state)
                    {
                        // A track being prepared gets its title, a pause button and a zeroed
                        // position before any sound plays.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                        }
                        break;

                        // Stopping resets the position and buttons, and blanks the title unless it
                        // already shows the no_track placeholder.
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            boolean clearTitle = (statusText != null);
                            if (clearTitle)
                            {
                                boolean titleEmpty = statusText.equals(getString(R.string.no_track));
                                if (!titleEmpty)
                                {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                        // updateSeekBar also restarts the one-second updater for the resumed
                        // track.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                        }
                        break;

                        // Pausing leaves the position as it is and makes the current time blink.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    boolean positionChanged = ACTION_POSITION_CHANGED.equals(action);
                    if (positionChanged)
                    {
                        if (null != seekBar)
                        {
                            int progress = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.SEEK_POSITION",
                                                              0);
                            // The SEEK_POSITION extra goes straight into the seek bar, defaulting
                            // to 0 when absent.
                            seekBar.setProgress(progress);
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                    else
                    {
                        boolean nowPlayingTextChanged = ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action);
                        if (nowPlayingTextChanged)
                        {
                            String nowPlayingText = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.NOW_PLAYING_TEXT");
                            boolean hasText = (nowPlayingText != null) && (nowPlayingText.length() != 0);
                            if (hasText)
                            {
                                // While stopped, new text is blanked unless the title already
                                // shows the placeholder. Example: stopped with title "Song" gives
                                // ""; stopped with title no_track keeps the new text.
                                boolean suppressText = (audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track));
                                if (suppressText)
                                {
                                    nowPlayingText = "";
                                }
                            }
                            else
                            {
                                // An empty or missing text becomes the no_track placeholder.
                                nowPlayingText = getString(R.string.no_track);
                            }

                            setTrackTitle(nowPlayingText);
                        }
                        else
                        {
                            boolean error = !ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action);
                            if (error)
                            {
                                String errorMessage = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. Downloaded
     * entries whose files are gone are marked unavailable, queued ones start downloading, and play
     * status is set on the playing track and cleared elsewhere. A redraw follows only if something
     * changed.
     */
    final class CacheRefreshTask
            extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Activity whose fields the task reads. It must be assigned before execute, because
         * doInBackground dereferences it without a check.
         */
        Audio193555 owner;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            boolean canDoWork = (owner.playlist != null) && (owner.audioCacheService != null);
            if (canDoWork)
            {
                boolean cachingAllowed = StorageState.isStorageAvailable();
                boolean downloadAllowed = StorageState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean thisListIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands for no playing track when the service plays another
                    // list.
                    AudioItem playingAudioItem = thisListIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    changed = false;
                    // The loop also stops between items once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.url;
                            boolean sameAsPlaying = audioItem.matches(playingAudioItem);
                            if (owner.audioCacheService.isCached(trackUrl))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUrl);
                                // A downloaded entry is marked unavailable when storage is
                                // unavailable or its file is missing.
                                if (cacheItem.downloaded && !(cachingAllowed && owner.isCachedFileAvailable(trackUrl)))
                                {
                                    owner.audioCacheService.setAvailable(trackUrl,
                                                                          false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a non-live downloadable track.
                                if (downloadAllowed && (status == CacheItem.Status.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadItem(audioItem.url, false, false);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                                         (!thisListIsPlaying || !sameAsPlaying))
                                {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused.
                            if (thisListIsPlaying && sameAsPlaying)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(trackUrl,
                                                                          CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(trackUrl,
                                                                          CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(trackUrl,
                                                                      CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only file availability is checked; play status is
                    // left alone.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.url;
                            if (owner.audioCacheService.isCached(trackUrl) &&
                                owner.audioCacheService.getItem(trackUrl).downloaded &&
                                !(cachingAllowed && owner.isCachedFileAvailable(trackUrl)))
                            {
                                owner.audioCacheService.setAvailable(trackUrl,
                                                                      false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            boolean updateView = !isCancelled() && changed && (owner.recyclerView != null);
            if (updateView)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
