/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, with per-track
 * context actions for sound settings, sharing, track info and the download cache. onCreate either
 * builds the playlist from resource arrays or asks Audio193548_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver installs the result. onStart binds the service and registers
 * three receivers, and onStop undoes both. The activity's playlist is compared with the service's
 * through isSamePlaylist to decide whether controls and broadcasts apply to this screen. Track
 * info runs through DIALOG_BUSY, a background task, a handler post, then DIALOG_EXTENDED_INFO.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.Manifest;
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

/**
 * The activity acts as its own click listener for the control buttons and as both adapter
 * listeners; refreshList passes this three times to the AudioListAdapter constructor.
 */
public class Audio193548 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * These three values are at once context menu group ids, keys for pendingRequestType and
     * request codes for the storage permission request, so onRequestPermissionsResult can switch
     * on them directly.
     */
    protected static final int AUDIO_RINGTONE = 1;
    protected static final int AUDIO_NOTIFICATION_SOUND = 2;
    protected static final int AUDIO_ALARM_SOUND = 3;
    /**
     * Context menu group ids; the item id of each entry is the row position, which
     * onContextItemSelected reads back as the playlist index.
     */
    private static final int MENU_GROUP_SHARE_AUDIO_ITEM = 4;
    private static final int MENU_GROUP_TRACK_INFO_ITEM = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY_ITEM = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_ITEM = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_ITEM = 13;
    private static final int MENU_GROUP_PLAY_AUDIO_ITEM = 14;
    private static final int MENU_GROUP_PAUSED_SEEK_AUDIO_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_MUSIC_ITEM = 16;
    private static final int MENU_GROUP_STOP_MUSIC_ITEM = 17;
    private static final int MENU_GROUP_RESTART_MUSIC_ITEM = 18;
    private static final int MENU_GROUP_CACHE_DELETE_ITEM = 19;
    /**
     * Sent as the PLAYER_TYPE extra with play and start intents to the audio service.
     */
    private static final int TYPE_STREAM = 0x00;
    /**
     * Request code for the system write-settings page, matched in onActivityResult.
     */
    private static final int RC_SAVE_SETTINGS_PERMISSION = 0x32;
    /**
     * Ids for the deprecated showDialog mechanism: onCreateDialog builds each dialog once and
     * onPrepareDialog runs on every show.
     */
    private static final int DIALOG_EXTENDED_INFO = 0x02;
    private static final int DIALOG_BUSY = 0x03;
    /**
     * Delay between seek bar updates while a track plays.
     */
    private static final int SHOW_PROGRESS_INTERVAL = 1000; // milliseconds
    private static final long HOUR_MILLISECS = 60L * 60 * 1000;
    /**
     * Name under which the playlist manager saves and loads the expanded playlist; the load,
     * expand and save intents all carry it.
     */
    private static final String KEY_EXPANDED_FILENAME = "Audio193548_playlist.json";
    /**
     * 24 × 3,600,000 = 86,400,000 ms, the oldest saved playlist accepted on a normal load.
     */
    private static final long KEY_EXPANDED_SAVED_MAX_AGE_MILLISECS = 24 * HOUR_MILLISECS;
    /**
     * The first element of each of these three arrays is joined into the playlist id, giving
     * "Audio193548/playlist_667219_245788_193548".
     */
    private static final int[] FILE_HASHES = {667219};
    private static final int[] LINE_HASHES = {245788};
    private static final int[] ID_HASHES = {193548};
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate resolves it through AppInfo.
     */
    int appNameResId = -1;
    /**
     * The trackInfo fields hold the text for DIALOG_EXTENDED_INFO; they are filled before the
     * dialog is shown and kept in the saved instance state so the dialog survives a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a query is pending or running, and
     * saved as a Parcelable so onCreate knows a query must resume.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task; cancelled when the busy dialog is cancelled and in onDestroy, cleared
     * when a result arrives.
     */
    TaskBase trackInfoTask;
    /**
     * Set by the metadata listener when a live stream URL returned no metadata, so later queries
     * for that URL skip the network call; declared volatile.
     */
    volatile String lastBadHtmlUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the extended info dialog is meant to be visible; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it.
     */
    private boolean refreshPending;
    /**
     * Remembers that the refresh spinner should start once onCreateOptionsMenu has found the
     * refresh item.
     */
    private boolean showProgressOnReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Together with pendingItemIndex this carries a sound request across the permission dialogs
     * and the settings page; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private CacheRequest cacheRequest;
    /**
     * Tracks the cache service connection; cacheService itself stays set after a disconnect.
     */
    private boolean cacheBound;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white until applyTheme works out theme colors.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback; serviceBindPending marks a bind that has
     * been requested, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkOn = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * The last text given to setTrackTitle; saved in the instance state and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Created with the activity on the main thread, so background callbacks post their view and
     * dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Runs when the bind from onStart or playTrack completes; it copies the service reference,
     * refreshes the seek bar and reconciles the two playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its reference is dereferenced immediately, so
            // the service object has to be alive when the connection arrives.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused gets the blinking time display straight away,
            // matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles playlists: an empty service list receives this one, a matching one
            // replaces this one so that index and state follow what the service is actually
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service playlist is empty - carry over current playlist
                    audioService.setPlaylist(playlist);
                    // Each time a playlist is handed over, retryCount is reset and autoplay turned
                    // off, here and in the next branch alike.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist - use service playlist
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must show the service's object too, or row highlights would
                    // follow the old copy.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service now starts the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed from the preferences, which take priority over the
            // service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service loads its state file "Audio193548_cache.dat"; on disconnect
     * the pending cache request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio193548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Runs while playback is paused, toggling the current-time view on each tick; the Preparing,
     * Stopped and Playing states stop it and force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, then reschedules itself every
     * 1000 ms only while the service reports playing, so it ends by itself once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SHOW_PROGRESS_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * This builds the share text for an item. Example: title "Song", artist "Band", year "1999"
     * and no album give "Song (Band, 1999)". A shareable item then has a space and its URL
     * appended. With no title, the URL alone is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String title;
                // With an album present, title "Song", album "Hits" and year "1999" give "Song
                // (Hits, 1999)"; artist and year follow the album in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = item.title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                else {
                    title = item.title;
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                itemDescription = title;
            }
            else {
                // Without a title only a non-empty URL is used; with neither the result stays
                // empty.
                if (item.url != null && item.url.length() > 0) {
                    itemDescription = item.url;
                }
            }
        }
        // An empty result returns "" rather than a wrapped string, so callers can detect it and
        // substitute the app name.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Second step of setting a sound: checks the storage write permission, then calls setSound or
     * asks for the permission, parking the request in the pending fields until an answer arrives.
     */
    private void requestSound(int type, int position) {
        // Stored before any dialog appears because the answers come back through callbacks that
        // only have these fields to go on.
        pendingRequestType = type;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains first and only
            // its OK button leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request dialog
                                        ActivityCompat.requestPermissions(
                                                Audio193548.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The Cancel button and any other button discard the
                                        // parked request.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also discards
                                // the request.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed: the system dialog is shown directly with the sound type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held: each AUDIO_* value maps to its RingtoneManager type; any
            // other value does nothing.
            switch (type) {
                case AUDIO_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_NOTIFICATION_SOUND:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_ALARM_SOUND:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so the pending state is cleared here rather than
            // in a callback.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved expanded playlist; the answer arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.LOAD", null, Audio193548.this, Audio193548_PlaylistManager.class);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", KEY_EXPANDED_FILENAME);
        // maxAgeMillis is either 0 or KEY_EXPANDED_SAVED_MAX_AGE_MILLISECS in the calls shown.
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path for live stream queries: the task fields are cleared at once, and the dialog
     * work is posted to the main thread because the listener may be called from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The busy dialog is removed, not just dismissed, so the next DIALOG_BUSY is
                    // built anew.
                    removeDialog(DIALOG_BUSY);

                    // StreamMetadata.empty() is compared by identity; it is what onPrepareDialog
                    // passes when a URL is known to have failed.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        // Not a streaming station or could not get metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Streaming station and got metadata
                        String newline = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();
                        // With station "Radio One" and song "Tune", the title becomes "Radio One",
                        // two line separators, then "Tune"; an empty song title leaves just the
                        // station.
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status text has six lines: online or offline depending on
                        // whether status is non-zero, then current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream results carry no artist, album or year, so these are blanked to keep
                    // values from an earlier track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the trackInfo fields into
                    // the views.
                    showDialog(DIALOG_EXTENDED_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode on the
                // list.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled on its own only when hasSameOrder reports false
                // against the activity's freshly shuffled list, or when there is no activity list.
                boolean samePlaylist;
                if (playlist == null) {
                    samePlaylist = false;
                }
                else {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save the current playlist mode in Preferences
        final SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only recolors with the active color and keeps whatever drawable is already
            // set; the other modes reset the shuffle icon and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and any unlisted mode show the plain repeat icon inactive; ONE_TRACK switches to
            // the repeat-one icon; ALL_TRACKS shows the plain icon in the active color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's list, updates the indicator, stores
     * it under REPEAT_MODE and shows the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the current repeat mode in Preferences
        final SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart through its which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; in every other case the play button shows, so another screen's playback never
     * flips these controls.
     */
    private void updatePlayPause(boolean playing) {
        boolean togglePlayPause = false;
        if (playing) {
            if (isPlaylistPlaying()) {
                togglePlayPause = true;
            }
        }
        // The buttons are looked up lazily and kept, since onCreate may run before the control
        // layout has been inflated.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtmlUrl.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Returns false when the cache service is not connected or the name is null or empty;
     * otherwise checks the file at the service's path for that name.
     */
    private boolean cacheFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getPath(file)).exists();
    }

    /**
     * First step of setting a sound on devices that need it: a confirm dialog leads to the system
     * write-settings page, whose result reaches onActivityResult with RC_SAVE_SETTINGS_PERMISSION
     * while the request stays parked in the pending fields.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showConfirm(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings page for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:" + "com.mivovik.audiomp3babysharkoffline"));
                                startActivityForResult(intent, RC_SAVE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the parked request, so a later onActivityResult
                                // cannot replay it.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Installs a newly loaded or expanded playlist on the service while trying to keep the playing
     * track selected; callers have already assigned it to the playlist field, which the comparison
     * below reads.
     */
    private void updateServicePlaylist(Playlist instance) {
        if (audioService != null && instance != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before isEqualTo on every call.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Transferring to a new playlist - try to match the current track
                    if (!servicePlaylist.isSamePlaylist(instance)) {
                        return;
                    }
                    // Step one: keep the service's index if the item there is still the one the
                    // service reports as current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    AudioItem trackItem = null;
                    if (trackIndex != -1) {
                        // Something was playing
                        trackItem = servicePlaylist.getItem(trackIndex);
                        if (!AudioItem.areSame(trackItem, audioService.getCurrentItem())) {
                            // No or wrong item was playing
                            trackIndex = -1;
                        }
                    }
                    // Step two: look for the current item in the new list, first as an item, then
                    // by URL; e.g. a service playing "b.mp3" at index 1 where the new list has it
                    // at 4 ends with index 4.
                    if (trackIndex == -1) {
                        // Try harder - get the currently playing item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = instance.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Match by URL
                                trackIndex = instance.indexOfUrl(currentItem.url);
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (instance.isValidIndex(trackIndex)) {
                        // Moved to the new list
                        instance.setCurrentIndex(trackIndex);
                    }
                }
                // Update the playing status
                instance.state = audioService.getState();
            }
            audioService.setPlaylist(instance);
            // The new list is set and retryCount reset even when the service had no playlist
            // before.
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast object is created and reused, with its text replaced and shown again; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's foreground when color is
     * -1, derives inactiveColor from that theme's secondary text color, then tints the playback
     * controls, time texts and both indicators.
     */
    private void applyTheme(int color) {
        // Find the color to use for our widgets
        if (color != -1) {
            activeColor = color;
        }
        else {
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, colorId));
            }
        }
        // If the toolbar theme attribute does not resolve, both colors stay equal and the
        // indicators look the same on and off.
        inactiveColor = activeColor; // default to the same color

        int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, colorId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them for their current mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Last step of setting a sound: validates storage, item and device, then hands item, folder
     * and type to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setSound(int itemIndex, int type) {
        // External storage must be mounted
        String state = Environment.getExternalStorageState();
        // External storage has to be mounted; otherwise a toast naming the sound type is shown and
        // nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An index outside the playlist leaves item null, which leads to the
            // could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                // Live streams cannot become a sound and are refused with a toast.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds work on any device; a ringtone needs a phone
                    // radio as reported by hasPhoneService.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look the view up on first use and cache it; a missing view makes them do
     * nothing.
     */
    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Makes position the current track, pushes the playlist to the service and sends the play
     * action with TRACK_INDEX; without an adapter item or a service nothing is sent.
     */
    private void playTrack(int position) {
        // Update the current track index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter rather than the playlist, so the adapter has to exist
        // before this is called.
        AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // Make sure our playlist is the one on the audio service before playing a track
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar read the now-playing
                // text from the service again.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and the connection
                // callback then updates the seek bar.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event"; the lowercase is applied to the fixed word "Audio".
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; callers pass only the ringtone, notification and
     * alarm types, and any other value throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTrackTitle(String text) {
        // Remember the text so it can be restored with the instance state
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion: a template playlist with id, modes and owner is handed to the
     * manager through its static current-playlist slot, then the EXPAND intent names the four
     * resource arrays that hold the tracks; the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193548_PlaylistManager.class);
        String id = "Audio193548" + "/" + "playlist_" + FILE_HASHES[0] + "_" + LINE_HASHES[0] + "_" + ID_HASHES[0];
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = id;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist must run before startService so the manager finds the template when
        // the intent is handled.
        Audio193548_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193548_track_files);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193548_track_titles);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193548_track_descriptions);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193548_track_types);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", KEY_EXPANDED_FILENAME);

        // The expanded list is also saved, so a later startPlaylistLoad can use it without
        // expanding again.
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or marks it to start once the menu exists.
        startRefresh();
    }

    /**
     * Shows the playlist field in the list, restores the scroll position from savePosition, and
     * starts track 0 if a refresh was pending.
     */
    private void refreshList() {
        // Set the adapter in the AudioList view to our playlist
        if (recyclerView != null) {
            // The adapter is built once with this activity as all three listeners and the row
            // layout; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193548));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex defaults to 0 when savePosition has never run.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the current track
            if (refreshPending && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A pending refresh starts track 0 only if the service is stopped, or paused on
                // another playlist; a paused copy of this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; because getString returns that default, mode is null
     * only when prefs itself is null, so the playlist and service fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First check the preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Not in the preferences, try the playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                // Playlist not yet loaded, try the audio service
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    // Default
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, over PLAYLIST_MODE with SEQUENTIAL as default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // First check the preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // Not in the preferences, try the playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                // Playlist not yet loaded, try the audio service
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    // Default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshList to scroll back to, with the list's state
     * and current index; without a layout manager nothing is written.
     */
    private void savePosition() {
        // Save the position of the first visible item in the list
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. one taller than the screen, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as the activity's, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Below API 23 the manifest grant suffices, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        // From Android 6.0 the user grants write_settings on a system settings page
        boolean writeAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        else {
            writeAllowed = true;
        }
        return writeAllowed;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE, e.g. a
        // Wi-Fi-only tablet, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet, the flag
     * defers it to onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgressOnReady = false;
        }
        else {
            showProgressOnReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not restart the spinner.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showProgressOnReady = false;
    }

    /**
     * Finds the seek bar again on each call, enables it only when the service holds this playlist,
     * and then fills in max, position, times, title and play/pause state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Until the service is prepared only the progress is reset; duration and position
                // are read only once prepared.
                if (audioService.isPrepared()) {
                    final int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);

                    // Get the current song title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // check if playing right now
                    if (audioService.isPlaying()) {
                        // Move the seekbar forward
                        seekBar.postDelayed(progressUpdater, SHOW_PROGRESS_INTERVAL);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls are ignored, so the
                        // updater does not feed back into seekTo.
                        if (fromUser) {
                            // Move the audio to the new position and update the current time
                            if (audioService != null) {
                                // A drag while another playlist plays only changes the time text
                                // and does not seek.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the activity's playlist through the manager, handing it over in the static slot before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.action.SAVE", null, this, Audio193548_PlaylistManager.class);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", KEY_EXPANDED_FILENAME);
        Audio193548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the list, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO_ITEM, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the remaining entries, under a generic header and without
                // track info.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio, matching the check in
            // setSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(AUDIO_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE_AUDIO_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio193548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings page returns, a granted permission resumes the parked request
     * through requestSound, which then deals with storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the write settings page returns; continue setting the sound if allowed
        switch (requestCode) {
            case RC_SAVE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both pending values must be set; requestWriteSettings always sets them
                    // together.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        requestSound(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    // Saving permission no longer pending
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play pushes the playlist to the service and starts at its current index, or 0
            // without a playlist, using the stream player type.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", TYPE_STREAM);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn to show the new
                // selection.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switch the mode
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Shuffle toggles between the two modes starting from the stored mode, not from
                // the button's look.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Switch the mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case AUDIO_RINGTONE:
                    // Sound entries go through write-settings first; when it is already granted
                    // the flow continues at the storage permission step in requestSound.
                    if (ringtoneAllowed) {
                        // Ringtones require permission to change system settings
                        if (canWriteSettings()) {
                            requestSound(AUDIO_RINGTONE, itemIndex);
                        }
                        else {
                            // Asks the user for permission; onActivityResult follows
                            requestWriteSettings(AUDIO_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSound(AUDIO_NOTIFICATION_SOUND, itemIndex);
                        }
                        else {
                            // Asks the user for permission; onActivityResult follows
                            requestWriteSettings(AUDIO_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSound(AUDIO_ALARM_SOUND, itemIndex);
                        }
                        else {
                            // Asks the user for permission; onActivityResult follows
                            requestWriteSettings(AUDIO_ALARM_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE_AUDIO_ITEM: {
                    Intent intent = null;
                    // The share text comes from describeItem, or the app name in listening_to when
                    // the item yields nothing.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Info is fetched in onPrepareDialog of the busy dialog; recording the item first
                // lets that method, and a restart, know what to query.
                case MENU_GROUP_TRACK_INFO_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_BUSY);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD_PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams are fetched;
                            // AUTOPLAY asks the cache to play once the file arrives.
                            boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (canDownload) {
                                // Download and autoplay the item
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.url, false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (canDownload) {
                                // Download without autoplay
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.url, false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CACHE_CANCEL_ITEM:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                // Both the play entry and the paused-seek entry simply play the row through
                // playTrack.
                case MENU_GROUP_PLAY_AUDIO_ITEM:
                    playTrack(itemIndex);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_PAUSED_SEEK_AUDIO_ITEM:
                    playTrack(itemIndex);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current index of the playlist the
                // service holds; otherwise the entry does nothing but is still handled.
                case MENU_GROUP_PAUSE_MUSIC_ITEM:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isIndexOfCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                            if (isIndexOfCurrentPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP_MUSIC_ITEM:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isIndexOfCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                            if (isIndexOfCurrentPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Restart rewinds the service and the cached position for the current row; any
                // other row only gets its cached position reset, and only when the cache service
                // is connected.
                case MENU_GROUP_RESTART_MUSIC_ITEM:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isIndexOfCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                            boolean restart = false;
                            if (isIndexOfCurrentPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getUrl(itemIndex), 0);
                                }
                                restart = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getUrl(itemIndex), 0);
                                    restart = true;
                                }
                            }
                            // Rows are redrawn only when something was reset.
                            if (restart) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the service is
                // not connected.
                case MENU_GROUP_CACHE_DELETE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivovik.audiomp3babysharkoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved fields, then gets the playlist: it asks the
     * manager to load an expandable list, builds a manual list from resources right away, or waits
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio193548_activity_title);

        // The control bar is inflated from a stub; a null inflation result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View actionBarView = viewStub.inflate();
            if (actionBarView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list is marked fixed-size so adapter updates do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean queryTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState, including the literal key "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved query item means the busy dialog was up, so the load below uses a max age of
            // 0.
            queryTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restart never replays a pending refresh.
        refreshPending = false;

        // When the manager is idle this activity decides how to get the playlist; when it is busy
        // its broadcast will deliver the result.
        if (!Audio193548_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decide if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193548_track_types, R.array.Audio193548_track_files);
            if (playlistExpandable) {
                // Load the expanded playlist
                needRefresh = true;
                // Max age is 24 hours normally and 0 while a track-info dialog is showing or a
                // query is pending.
                long maxAge = !showingTrackInfo && !queryTrackInfo ? KEY_EXPANDED_SAVED_MAX_AGE_MILLISECS : 0;
                startPlaylistLoad(maxAge);
            }
            else {
                // Manual playlist
                String id = "Audio193548" + "/" + "playlist_" + FILE_HASHES[0] + "_" + LINE_HASHES[0] + "_" + ID_HASHES[0];
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = id;
                // A manual playlist is built from the files, titles, descriptions and types arrays
                // and shown at once without the manager.
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio193548_track_files, R.array.Audio193548_track_titles, R.array.Audio193548_track_descriptions, R.array.Audio193548_track_types);
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a restored state already holds the
            // values.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193548_track_types, R.array.Audio193548_track_files);
            }
            if (Audio193548_PlaylistManager.isExpanding(this)) {
                // Still expanding it
                startRefresh();
            }
        }

        // Volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_EXTENDED_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_BUSY:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the busy dialog cancels the running task and forgets the query; when
                // no task is set, nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressOnReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater with false to the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info task is cancelled and the service reference dropped so late callbacks
        // find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds the share text from the service's now-playing text and the item's URL when
            // prepared, or from the current playlist item otherwise, then falls back to the app
            // name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (!(trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            // With title "Song" and a URL item, the text is the listening_to
                            // string for "Song", a space, then the URL.
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeItem(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can return to it.
                savePosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries work only with a loaded playlist; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are written on every pause.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info dialog: the title falls back to a no-title string, and each optional
            // section shows its heading, divider and text only when its text is non-empty.
            case DIALOG_EXTENDED_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View artistHeading = null, artistLine = null, albumHeading = null, albumLine = null;
                    View yearHeading = null, yearLine = null, shoutcastHeading = null, shoutcastLine = null;
                    View descriptionHeading = null, descriptionLine = null;
                    TextView titleText = null, artistText = null, albumText = null, yearText = null, shoutcastText = null, descriptionText = null;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // the saved offset would be cut short before that.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_BUSY:
                final AudioItem queryItem = gettingTrackInfo;
                // An asset item restored before the playlist has loaded has no folder to read yet;
                // the playlist receiver shows this dialog again once the list has arrived.
                if (queryItem != null && queryItem.isAsset() && playlist == null) {
                    break;
                }
                // The query is chosen by item type: live streams go to HtmlTrackInfoTask, assets
                // to AssetDescriptionTask, everything else to StreamInfoTask.
                if (queryItem != null) {
                    if (queryItem.type.isLiveStream()) {
                        // Allow a retry unless the last attempt for this URL failed
                        if (isNewHtml(queryItem.url)) {
                            gettingTrackInfo = queryItem;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new HtmlTrackInfoTask.DownloadListener() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    // No metadata marks the URL as failed; showTrackInfo still
                                    // runs and shows the station title alone.
                                    if (metadata == null) {
                                        lastBadHtmlUrl = queryItem.url;
                                    }
                                    showTrackInfo(queryItem, metadata);
                                }
                            });
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{queryItem.url});
                        } else {
                            showTrackInfo(queryItem, StreamMetadata.empty());
                        }
                    } else {
                        // Get track info on a separate thread; the dialog is shown when done
                        gettingTrackInfo = queryItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The listener clears the task fields at once and posts the dialog
                                // update to the main thread.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_BUSY);
                                            // An empty title from the file falls back to the
                                            // item's title.
                                            trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : queryItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = queryItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_EXTENDED_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (queryItem.isAsset()) {
                            AssetDescriptionTask assetTask = new AssetDescriptionTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Assets have file descriptors which can be read directly
                                String assetFilename = queryItem.url;
                                // The asset path is folder/filename, e.g. folder "audio" and
                                // "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                                // filename alone.
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_BUSY);
                                            trackInfoTitle = queryItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_EXTENDED_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{queryItem.url});
                        }
                    }
                }
                else if (handler != null) {
                    // Nothing to query; close the busy dialog
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_BUSY);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem shuffleItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after any result, granted or denied.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio193548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Reexpand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(KEY_EXPANDED_SAVED_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // it is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", TYPE_STREAM);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register a BroadcastReceiver to receive player state messages from the audio service
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        // Register a BroadcastReceiver to receive results from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to receive playlist manager messages
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The seek bar is also refreshed here because a bind from an earlier start may already be
        // connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio193548_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService is called for a pending bind too, since bindService has already registered
        // the connection.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on the next start, and the spinner is stopped because the
        // refresh item may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color; the control bar then keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.STATE");
                    intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", TYPE_STREAM);
                    // valueOf throws for a null or unknown state name.
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a steady 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPause(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPause(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so the playing row's look follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int sliderPosition = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(sliderPosition);
                        setCurrentTime(TimeFormatter.format(sliderPosition));
                    }
                }
                else if ("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text is blanked when
                    // the service is stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        // No current track
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.State.Stopped) {
                                // Playback has stopped; clear the title
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title; a null message changes nothing.
                    String message = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background scan that brings cache entries in line with the playlist and the service: it
     * marks saved files that vanished as unavailable, downloads queued items, and sets each row's
     * playing status.
     */
    final class CacheStateTask extends AsyncTask {
        Audio193548 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Without a playlist or a cache service nothing is scanned and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = StorageState.isStorageAvailable();
                boolean downloadAllowed = StorageState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item each row
                    // is compared with.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Cancellation is checked on each pass, so onStop's cancel ends the scan
                    // between items.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.url;
                            boolean isCurrent = item.matches(currentItem);

                            // Check if we need to remove a saved file.
                            if (activity.cacheService.contains(file)) {
                                CacheItem cacheItem = activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    // This item is saved
                                    boolean exists = false;
                                    if (storageAvailable) {
                                        exists = activity.cacheFileExists(file);
                                    }
                                    // A saved entry whose file is gone, or whose storage is
                                    // unavailable, is marked unavailable.
                                    if (!exists) {
                                        // Saved file no longer exists
                                        activity.cacheService.setAvailable(file, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued items download only when allowed, and never with
                                // autoplay.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    // This item has not yet downloaded to the cache
                                    boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        // Don't autoplay
                                        activity.cacheService.downloadItem(item.url, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // This item is being played or streamed
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        // No longer playing or streaming this item
                                        activity.cacheService.setStatus(file, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Figure out what to set this item to
                            if (isCurrentPlaylist && isCurrent) {
                                // Currently playing something
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(file, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(file, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(file, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service not available.  Scan only for saved files that no longer exist
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.url;
                            if (activity.cacheService.contains(file)) {
                                CacheItem cacheItem = activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    // This item is saved
                                    boolean exists = false;
                                    if (storageAvailable) {
                                        exists = activity.cacheFileExists(file);
                                    }
                                    if (!exists) {
                                        // Saved file no longer exists
                                        activity.cacheService.setAvailable(file, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result says whether any status changed; onPostExecute redraws rows only then and
            // only if not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens for the result of SetRingtoneService; both the success and the error action are
     * received and left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Installs playlists from the manager, starts an expansion when no saved list loaded, stops
     * the spinner after expansion or its error, and resumes a track-info query that waited for the
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We have loaded a serialized playlist
                boolean isCurrentPlaylist = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // The modes are read before the new list replaces the field, and the new list
                // takes them over.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousPlaylistMode = getPlaylistMode();
                Playlist instance = Audio193548_PlaylistManager.getCurrentPlaylist();
                if (instance != null) {
                    playlist = instance;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousPlaylistMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        // Paused
                        if (isPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so a full expansion starts; its result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We have just expanded a new playlist
                boolean isCurrentPlaylist = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousPlaylistMode = getPlaylistMode();
                Playlist instance = Audio193548_PlaylistManager.getCurrentPlaylist();
                if (instance != null) {
                    playlist = instance;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousPlaylistMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops after an expansion result even when the manager has no
                // playlist to give.
                stopRefresh();
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivovik.audiomp3babysharkoffline.Audio193548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something failed, but don't show the error to the user
                String status = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored and
                    // nothing is shown to the user.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
            // A track info query that waited for the playlist starts now.
            if (gettingTrackInfo != null && trackInfoTask == null && playlist != null) {
                removeDialog(DIALOG_BUSY);
                showDialog(DIALOG_BUSY);
            }
        }
    }
}
