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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio193552 extends AndromoActivity 
	implements View.OnClickListener, 
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so one value is shared by every instance of this activity in the process.
	 */
	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It is null until onCreate builds it or a manager broadcast
	 * delivers it, and onServiceConnected may swap it for the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Holds the refresh item only while needRefreshAction is true; it stays null otherwise, and
	 * then showRefreshAction can only record its request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to expand the refresh action view made before the menu existed;
	 * onCreateOptionsMenu acts on it, and hideRefreshAction and showRefreshAction clear it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only in
	 * that case.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshAdapter or service connection that finds a playlist starts track
	 * 0 and then clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Chooses between going through the playlist manager (load, expand, save in onStop, re-check
	 * in onRestart) and building the list synchronously from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * URL of the last live stream whose HTML info download failed. differsFromLastBadHtml compares
	 * against it so the same stream is not downloaded again, and it is saved under the
	 * "LastBad7Html" key. It is declared volatile, so a write from another thread is visible to
	 * the UI thread.
	 */
	volatile String lastBadHtmlUrl;
	/**
	 * Scroll offset of the info dialog. It is saved only while the dialog is showing, restored by
	 * a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the rows of the info dialog. An empty or null value hides the matching row in
	 * onPrepareDialog, except the title, which falls back to a placeholder string.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Set just before the info dialog is shown and cleared by its OK button or by cancelling;
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info lookup is running or waiting. It is parcelled on save, so a recreated
	 * activity restarts the lookup when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, if any. It is cancelled in onDestroy or when the progress dialog is
	 * cancelled, and cleared by every listener callback.
	 */
	TaskBase currentTask;

	/**
	 * Taken from the binder in onServiceConnected; it is null before the first connection and
	 * after onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and its connection callback. onStop unbinds when either this
	 * or serviceBound is set, so a bind still in progress is released too.
	 */
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioReceiver;

	/**
	 * -1 means no sound request is pending. Otherwise the code is 1, 2 or 3 (ringtone,
	 * notification, alarm) and pendingPosition is the playlist index. Both values survive the trip
	 * to the settings screen and the permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Looked up again in updateSeekBar and dropped in onStop, so a view from an old layout is not
	 * kept.
	 */
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * A single Toast reused by showToast, so quick taps change the text of one toast instead of
	 * creating new ones.
	 */
	private Toast toast = null;

	/**
	 * These flags are checked both when context menu entries are added and again when an entry is
	 * selected.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
	/**
	 * -1 until onCreate asks AppInfo; the share actions use it for their fallback text.
	 */
	int appNameResId = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setTrackTitle, saved and restored across recreation; the receivers
	 * compare it with the no_track string.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors when a control color is given or the toolbar theme attribute
	 * resolves; otherwise this initial value stays in use.
	 */
	private int highlightColor = -536870913;
	/**
	 * applyThemeColors derives it from the highlight color and the toolbar theme; the shuffle and
	 * repeat indicators use it in their "off" look.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Flipped on each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler created without arguments is bound to the looper of the thread that builds the
	 * activity, the main thread, so the runnables posted to it may touch views.
	 */
	private final Handler handler = new Handler();

	private CacheRequest cacheRequest;
	private CacheCleanupTask cacheCleanupTask;
	/**
	 * Set in cacheConnection when bound. Most cache actions fall back to starting
	 * AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) &&
					(pendingPosition != -1)) {
					requestWritePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes everything onCreate reads back, so after a rotation an open or pending info
		// dialog, the status line and the refresh state all come back. The scroll offset is read
		// from the live dialog view only while the dialog is showing; otherwise the key is not
		// written and onCreate restores 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// This key must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);	
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio193552_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String analyticsEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected void showToast(String message) {
		// Null or empty messages are ignored. The toast is created once with empty text and after
		// that only its text changes before each show.
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					int duration = Toast.LENGTH_SHORT;
					toast = Toast.makeText(this, "", duration);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus status = Audio193552_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void applyThemeColors(int controlColor) {
		// A control color of -1 means none was given. The highlight then becomes the foreground
		// color of the toolbar theme, or stays as it was when the theme attribute resolves to 0.
		if (controlColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				highlightColor = 
					ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			highlightColor = controlColor;			
		}

		// The secondary color starts as the highlight and is replaced by the theme's secondary
		// text color for that highlight whenever the theme attribute resolves.
		secondaryColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(this, toolbarTheme),
				highlightColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			// SRC_IN draws the filter color only where the icon has pixels, so the icon is
			// recolored and its transparent areas stay transparent.
			view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in their secondary "off" color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the highlight for active modes.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio193552_activity_title);
		// findViewById returns the stub only until it is inflated, because inflating replaces the
		// stub in the hierarchy; the block therefore runs once per view hierarchy.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout instead
			// of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
 		}

 		// playButton and pauseButton are cached fields that updatePlayControls later shows and
 		// hides.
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

 		// Every control sends its click to onClick, which dispatches on the view id.
 		ImageButton button = (ImageButton)findViewById(R.id.prev);
 		if (button != null) {
 			button.setOnClickListener(this);
 		}
 		button = (ImageButton)findViewById(R.id.next);
 		if (button != null) {
 			button.setOnClickListener(this);
 		}

 		button = (ImageButton)findViewById(R.id.indicator_shuffle);
 		if (button != null) {
 			button.setOnClickListener(this);
 		}
 		button = (ImageButton)findViewById(R.id.indicator_repeat);
 		if (button != null) {
 			button.setOnClickListener(this);
 		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// it can skip a full relayout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

   		if (appNameResId == -1) {
   			appNameResId = AppInfo.getNameResId(this);
   		}

   		boolean gettingTrackInfo = false;
   		// Restores what onSaveInstanceState wrote. A non-null parcelled item means an info lookup
   		// was in progress; the framework recreates the managed progress dialog, and
   		// onPrepareDialog restarts the lookup for that item.
   		if (savedInstanceState != null) {
   			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
   			lastBadHtmlUrl =
   				savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
   				gettingTrackInfo = true;
   			}
   			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
   			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
   			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
   			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
   			trackInfoScrollY =
   				savedInstanceState.getInt("TrackInfoScrollY", 0);

   			statusText = savedInstanceState.getString("StatusText");
   			// Only a saved text updates the title view, so a fresh bundle without one leaves the
   			// layout's own text.
   			if (statusText != null) {
				setTrackTitle(statusText);
   			}
   			startProgressWhenReady =
   				savedInstanceState.getBoolean("StartProgressWhenActionReady");
   			needRefreshAction =
   				savedInstanceState.getBoolean("NeedRefreshAction");
   			playlistExpandable =
   				savedInstanceState.getBoolean("PlaylistIsExpandable");
   		}

   		refreshPending = false;
		// When the manager is not already loading, the playlist is set up now. An expandable list
		// is loaded from its JSON file through the manager, with a max age of 0 if track info is
		// open or pending and 86400000 otherwise. A fixed list is built synchronously from the
		// four resource arrays and shown right away.
		if (! Audio193552_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio193552_track_types,
				R.array.Audio193552_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
  	   			// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one
  	   			// makes the receiver call expandPlaylist.
  	   			loadPlaylist(
   					(showingTrackInfo || gettingTrackInfo) ?
   					0L : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same id string is given to the list built in expandPlaylist.
				builder.id = "Audio193552/playlist_667219_245788_193552";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio193552_track_files,
						R.array.Audio193552_track_titles,
						R.array.Audio193552_track_descriptions,
						R.array.Audio193552_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				// Modes come from shared preferences, not from the saved bundle, so they match the
				// indicators and the options menu.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
	   	} else {
	   		// A load is already running in the manager and will broadcast its result. Only a fresh
	   		// start recomputes the flags, because a recreated activity restored them from the
	   		// bundle. The refresh spinner is requested again when an expansion is under way.
	   		if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio193552_track_types,
						R.array.Audio193552_track_files);
				needRefreshAction = playlistExpandable;
	   		}
			if (Audio193552_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
	   	}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceStarting) {
			serviceStarting = true;
			connectToService();
		}

		if (audioReceiver == null) {
			// The filter lists every action AudioServiceReceiver handles. Adding CATEGORY_DEFAULT
			// lets broadcasts that carry that category still match, since a filter must contain
			// all of an intent's categories.
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);						
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	private void expandPlaylist() {
		// Starts the manager's EXPAND action. The manager first receives, through the static
		// setCurrentPlaylist, a list built only from id, source, modes and owner class. The intent
		// carries the four array resource ids and the JSON file name, and SAVE_AFTER_EXPANDING
		// asks the manager to write the result. The outcome comes back as PLAYLIST_EXPANDED or
		// ERROR, and both can hide the spinner shown here.
		Intent intent = new Intent(
			"com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio193552_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio193552/playlist_667219_245788_193552";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio193552_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio193552_track_files);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio193552_track_titles);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio193552_track_descriptions);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio193552_track_types);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
			"Audio193552_playlist.json");
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		showRefreshAction();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are stored while the activity is still sure to be
		// alive.
		savePlaybackState();
		// Reset here; onRetainCustomNonConfigurationInstance sets it again only when the activity
		// is kept across a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		// Mirror of onStart. An expandable list is saved unless the manager is already saving, the
		// cleanup task is cancelled, the service is unbound, and each receiver is unregistered and
		// nulled so the next onStart registers it again.
		super.onStop();
		if (playlistExpandable) {
			if (! Audio193552_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With trackTitleView null, the next updateSeekBar takes the title from the service again;
		// the seek bar is looked up fresh as well.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed because the PLAYLIST_EXPANDED broadcast that would hide it can
		// no longer be received after this point.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled so its callbacks do not show dialogs on a destroyed activity.
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the playlist JSON file, passing maxAge as MAX_AGE_MILLISECS.
		// The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
			"com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.LOAD",
			null, this, Audio193552_PlaylistManager.class);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
			"Audio193552_playlist.json");
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	protected void setCurrentTime(String timecode) {
		// The view is looked up once and cached, and a missing view makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView =
				(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timecode);
		}		
	}

	protected void setTotalTime(String timecode) {
		if (totalTimeView == null) {
			totalTimeView =
				(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timecode);
		}		
	}

	protected void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
				(TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog.
	 */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Overwritten from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case AUDIO_TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
	        	dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case PROGRESS_DIALOG:
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and forgets the item. When
				// no task is running the dialog is only dismissed, and pendingTrackItem stays set.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the share text for an item. With a title, whichever of artist, album and year are
	 * non-empty go in parentheses joined by ", ", and URL items then get their URL after a space.
	 * Without a title only the URL is used. For example, title "Song", artist "A", no album and
	 * year "Y" give "Song (A, Y)". A non-empty result is wrapped in the listening_to string; an
	 * empty one returns "", so callers can fall back to the app name.
	 */
	private String describeItem(AudioItem item) {
    	String message = "";
    	if (item != null) {
    		message = item.title;
    		boolean haveTitle = (item.title != null) && (item.title.length() > 0);
    		if (haveTitle) {
  	  			String artist = item.artist;
  	  			String album = item.album;
  	  			String year = item.year;
	
  	  			boolean haveArtist = (artist != null) && (artist.length() > 0);
  	  			boolean haveAlbum = (album != null) && (album.length() > 0);
  	  			boolean haveYear = (year != null) && (year.length() > 0);
	
				if (haveArtist || haveAlbum || haveYear) {
	  	  			message += " (";
	  	  			if (haveArtist) {
	  	  				message += artist;
	  	  				if (haveAlbum) {
	  	  					message += ", " + album;
	  	  					if (haveYear) {
	  	  						message += ", " + year;
	  	  					}
	  	  				} else {
	  	  					if (haveYear) {
	  	  						message += ", " + year;
	  	  					}
	  	  				}
	  	  			} else {
	  	  				if (haveAlbum) {
	  	  					message += album;
	  	  					if (haveYear) {
	  	  						message += ", " + year;
	  	  					}
	  	  				} else {
	  	  					if (haveYear) {
	  	  						message += year;
	  	  					}
	  	  				}
	  	  			}
  					message += ")";
				}
				if (item.isUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.url;
				}
    		} else {
    			boolean haveFileName = (item.url != null) && (item.url.length() > 0);
    			message = "";
    			if (haveFileName) {
    				message = item.url;
    			}
    		}
    	}
    	return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; ScrollView.scrollTo clamps to the content size, so an
							// earlier call could be cut short.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
 			AudioItem item = pendingTrackItem;
			// An asset item restored before the playlist has loaded has no folder to read yet; the
			// playlist receiver shows this dialog again once the list has arrived.
			if ((item != null) && item.isAsset() && (playlist == null)) {
				return;
			}
			if (item != null) {
	   			// Live streams get their info from an HTML download unless this URL failed last
	   			// time, in which case the dialog opens right away with empty metadata.
	   			if (item.type.isLiveStream()) {
	   				boolean needTrackInfoDownload =
	   					differsFromLastBadHtml(item.url);
	      			if (needTrackInfoDownload) {
	      				pendingTrackItem = item;
	      				HtmlTrackInfoTask.DownloadListener listener = new Audio193552_HtmlTrackInfoListener(item);
	      				HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
	      				currentTask = task;
	      				task.execute(new String[]{item.url});
	      			} else {
	      				showTrackInfo(item, StreamMetadata.empty());
	      			}
	   			} else {
	   				pendingTrackItem = item;
	   				TrackInfoListener listener = 
						new Audio193552_AudioTrackInfoListener(item);
	   				// Asset files are opened from the playlist folder inside the assets when a
	   				// folder is set; for example, folder "f" and url "a.mp3" open "f/a.mp3". If
	   				// opening fails, the lookup state is cleared and the failure runnable opens
	   				// the dialog with null metadata, which shows only title and description.
	   				if (item.isAsset()) {
	   					AssetDescriptionTask task = new AssetDescriptionTask(listener);
	   					currentTask = task;
	   					try {
	   						String fileName = item.url;
	   						String folderName = playlist.folder;
	   						if ((folderName != null) && (! "".equals(folderName))) {
	   							fileName = folderName + "/" + fileName;
	   						}
	   						AssetFileDescriptor afd = getAssets().openFd(fileName);
	   						task.execute(new AssetFileDescriptor[]{afd});
	   					} catch (IOException e) {
	   						e.printStackTrace();
   							currentTask = null;
   							pendingTrackItem = null;
   							if (handler != null) {
   								handler.post(new Audio193552_MediaMetadataGettingFailed(item));
							}
	   					}
	   				} else {
	   					// Items that are neither live streams nor assets are read by
	   					// StreamInfoTask from their URL.
	   					StreamInfoTask task = new StreamInfoTask(listener);
	   					currentTask = task;
	   					task.execute(new String[]{item.url});
	   				}
	   			}
			} else {
 				// With no item to look up, the progress dialog is simply removed, posted through
 				// the handler.
 				if (handler != null) {
					handler.post(new Audio193552_TrackInfoDownloaderQuits());
				}
			}
		}
	}

   	@Override
   	public boolean onPrepareOptionsMenu(Menu menu) {
   		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
   		if (menuItem != null) {
   			SubMenu subMenu = menuItem.getSubMenu();
   			if (subMenu != null) {
   				Playlist.ShuffleMode shuffleMode = getShuffleMode();
   				int itemId = R.id.shuffle_mode_on;
   				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
   					itemId = R.id.shuffle_mode_off;
   				}
   				MenuItem item = subMenu.findItem(itemId);
   				if (item != null) {
   					item.setChecked(true);
   				}
   			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
   		if (menuItem != null) {
   			SubMenu subMenu = menuItem.getSubMenu();
   			if (subMenu != null) {
   				Playlist.RepeatMode repeatMode = getRepeatMode();
   				int itemId = R.id.repeat_mode_off;
   				switch (repeatMode) {
   					case OFF:
   						itemId = R.id.repeat_mode_off;
   						break;
   					case ONE_TRACK:
   						itemId = R.id.repeat_mode_single;
   						break;
   					case ALL_TRACKS:
   						itemId = R.id.repeat_mode_all;
   						break;
   					default:
   						itemId = R.id.repeat_mode_off;
   						break;
   				}
   				MenuItem item = subMenu.findItem(itemId);
   				if (item != null) {
   					item.setChecked(true);
   				}
   			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem 
				= menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
   		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Turns a RingtoneManager type into its label for error toasts; any type other than the three
	 * sound types throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String rtLabel = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				rtLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rtLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				rtLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return rtLabel;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service plays this activity's list, so controls and broadcasts that
		// belong to another list are left alone here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		boolean haveTelephony = false;
		TelephonyManager telephony = 
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				haveTelephony = true;
			}
		} else {
			haveTelephony = true;
		}
		return haveTelephony;
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. It then scrolls to the
	 * "listIndex" row that savePlaybackState wrote. If a refresh is pending and the service is
	 * stopped, or paused on another list, track 0 starts.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
		      		this, this, this,
		      		playlist,
		      		R.layout.audio_list_row_audio193552));
			} else {
				AudioListAdapter adapter = 
					(AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && ! isCurrent)) {
		 			playTrackAt(0);
		 		}
				refreshPending = false;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets the index on the local list, gives the playlist to the service and sends the play
	 * action with TRACK_INDEX. Nothing happens when the adapter has no item at that index or the
	 * service is not bound. The title cache is cleared so the next updateSeekBar sets the title
	 * from the service. If the service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = 
				(AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
      			audioService.setAutoPlay(false);

  				final Intent intent = new Intent(
  					audioService.getPlayAction(), null, this, audioService.getClass());
  				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", index);
  				startService(intent);

  				trackTitleView = null;
	 			if (! serviceBound) {
	 				serviceStarting = true;
	  				bindService(intent, audioConnection,
 					 	Context.BIND_AUTO_CREATE);
	 			} else {
	    			updateSeekBar();
	 			}
	 		}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemId)) {
				AudioItem item = playlist.getItem(itemId);
               	if (item != null) {
    	      		menu.setHeaderTitle(item.title);
    	        	menu.add(6, itemId, 0, 
    	        		R.string.audio_context_menu_track_info);
    	   		} else {
    	       		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	       	}

   	       		if (showRingtoneItem && hasTelephony()) {
	       			menu.add(1, itemId, 
	       				0, R.string.audio_context_menu_ringtone);
    	       	}
 				if (showNotificationItem) {
 					menu.add(2, itemId, 0,
 						R.string.audio_context_menu_notification_sound);
 				}
 				if (showAlarmItem) {
 					menu.add(3, itemId, 0,
 						R.string.audio_context_menu_alarm_sound);
 				}
  				if (showShareItem) {
 					menu.add(4, itemId, 0,
 						R.string.audio_context_menu_share);
 				}
           	}
        }
	}

   	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean actionTaken = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			actionTaken = true;
			switch (item.getGroupId()) {
				case 1: // set as ringtone
					// The write-settings permission is checked first. Without it,
					// requestWriteSettings sends the user to the system screen and
					// onActivityResult continues the flow.
					if (showRingtoneItem) {
						if (canWriteSettings()) {
							requestWritePermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					break;
				case 2: // set as notification sound
					if (showNotificationItem) {
						if (canWriteSettings()) {
							requestWritePermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					break;
				case 3: // set as alarm sound
					if (showAlarmItem) {
						if (canWriteSettings()) {
							requestWritePermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					break;
				case 4: // share
					if (showShareItem) {
						String message = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem ai = playlist.getItem(itemId);
							if (ai != null) {
								message = describeItem(ai);
								// An item with no title and no URL gives an empty description, so
								// the app name is shared instead.
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
										AppInfo.getName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
		       					Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							// The item is remembered and the progress dialog is shown;
							// onPrepareDialog picks the item up and starts the matching task.
							pendingTrackItem = ai;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							// Only downloadable, non-live items are fetched. The bound cache
							// service is called directly; otherwise the service is started with a
							// DOWNLOAD intent and AUTOPLAY true, so the file plays once it has
							// arrived.
							if (ai.isDownloadable()) {
								if (! ai.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(
											ai.url,
											false,
											true);
									} else {
										final Intent intent = new Intent(
					  						"com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
					  						null,
					  						getApplicationContext(), AudioCacheService.class);
					  					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
					  						ai.url);
					  					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY",
					  						true);
					  					startService(intent);
					  				}
									analyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							if (ai.isDownloadable()) {
								if (! ai.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(
											ai.url,
											false,
											false);
									} else {
										final Intent intent = new Intent(
					  						"com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD",
					  						null,
					  						getApplicationContext(), AudioCacheService.class);
					  					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
					  						ai.url);
					  					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY",
					  						false);
					  					startService(intent);
					  				}
								}
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.url);
						}
					}
					break;
				case 14: // play
					playTrackAt(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // play
					playTrackAt(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					if ((audioService != null) && (playlist != null)) {
	   					// The pause is sent only when this item is the service's current track in
	   					// the same playlist.
	   					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
	   						&& playlist.isCurrentIndex(itemId);
	   					if (isCurrent) {
	    		  			audioService.retryCount = 0;
	    	 	  			audioService.setAutoPlay(false);
	    	  				final Intent intent = new Intent(
	    						audioService.getPauseAction(), null, this, audioService.getClass());
					  		startService(intent);
					  	}
 					}
					break;
				case 17: // stop
					if ((audioService != null) && (playlist != null)) {
	   					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
	   						&& playlist.isCurrentIndex(itemId);
	   					if (isCurrent) {
	    		  			audioService.retryCount = 0;
	    	 	  			audioService.setAutoPlay(false);
	    	  				final Intent intent =
	    	  					new Intent(
			  						audioService.getStopAction(), null, this, audioService.getClass());
					  		startService(intent);
					  	}
 					}
					break;
				case 18: // clear progress
					if ((audioService != null) && (playlist != null)) {
	   					boolean adapterChanged = false;
	   					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
	   						&& playlist.isCurrentIndex(itemId);
	   					// The current track is also sought to 0 in the player; either way the
	   					// stored cache position is reset and the list is redrawn so the progress
	   					// display changes.
	   					if (isCurrent) {
	    	 	  			audioService.retryCount = 0;
	    	 	  			audioService.setAutoPlay(false);
	    	 	  			audioService.seekTo(0);
	    	 	  			if (audioCacheService != null) {
	    	 	  				audioCacheService.setPosition(playlist.getUrl(itemId), 0);
	    	 	  			}
	    	 	  			adapterChanged = true;
	    	 	  		} else {
	    	 	  			if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUrl(itemId), 0);			
								adapterChanged = true;
	    	 	  			}
	    	 	  		}
						if (adapterChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
 					}
					break;
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							// The cached file is deleted through the bound service, or by starting
							// AudioCacheService with a DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(ai.url);
							} else {
								final Intent intent = new Intent(
			  						"com.mivovik.audiomp3babysharkoffline.AudioCache.action.DELETE",
			  						null,
			  						getApplicationContext(), AudioCacheService.class);
			  					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI",
			  						ai.url);
			  					startService(intent);
			  				}
						}
					}
					break;
				default:
					actionTaken = false;
					break;
			}
		}
		if (! actionTaken) {
			actionTaken = super.onContextItemSelected(item);
		}
        return actionTaken;
	}

	@Override
   	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void savePlaylist() {
		// The playlist is handed over through the static setCurrentPlaylist before the SAVE
		// intent, because the intent itself carries only the file name.
		Intent intent = new Intent(
			"com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.action.SAVE",
			null, this, Audio193552_PlaylistManager.class);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
			"Audio193552_playlist.json");
		Audio193552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when there is none (INVALID_POSITION is -1, as
		// is RecyclerView.NO_POSITION), together with the player state and current index. commit
		// writes to disk before returning.
		if (layoutManager != null) {
		   	int visibleListIndex = 
		   		layoutManager.findFirstCompletelyVisibleItemPosition();
		   	if (visibleListIndex == AdapterView.INVALID_POSITION) {
		   		visibleListIndex = 0;
		   	}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) { 
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		boolean actionTaken = false;

		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.share:
				actionTaken = true;
				String message = "";
				// The player's text is preferred when it has prepared a track, skipping the
				// no-track placeholder. Otherwise the playlist's current item is used when the
				// index is not -1. An empty message falls back to the app name, so the
				// shared text is never empty.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						String notPlaying = getString(R.string.no_track);
						if (! title.equals(notPlaying)) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (ai.isUrl()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += ai.url;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						message = describeItem(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, 
						AppInfo.getName(this, appNameResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				break;
			case R.id.stop:
				actionTaken = true;
				if (audioService != null) {
					intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
   				// The list position is saved first so refreshAdapter can return to it once the
   				// expanded list arrives.
   				actionTaken = true;
    			savePlaybackState();
    			expandPlaylist();
	  			analyticsEventName();
				getActivityTitleForAnalytics();
    			break;
	   		case R.id.shuffle_mode_on:
       			// Shuffle entries leave actionTaken false, so super.onOptionsItemSelected also
       			// receives them.
       			actionTaken = false;
   				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
   				break;
   			case R.id.shuffle_mode_off:
       			actionTaken = false;
   				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
   	   			break;
			case R.id.repeat_mode_off:
				actionTaken = false;
				// Repeat entries count as handled only when a playlist exists; otherwise super
				// gets them.
				if (playlist != null) {
					actionTaken = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				actionTaken = false;
				if (playlist != null) {
					actionTaken = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				actionTaken = false;
				if (playlist != null) {
					actionTaken = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
   				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
   				actionTaken = true;
   				break;
			default:
				break;
		}
		return (actionTaken || super.onOptionsItemSelected(item));
	}

	private void updatePlayControls(boolean isPlaying) {
		// Play and pause share one spot and exactly one of them is visible. A playing service
		// counts as playing here only when it plays this activity's list.
		isPlaying = isPlaying &&
			isPlayingPlaylist();
 		if (playButton == null) {
 			playButton = (ImageButton)findViewById(R.id.play);
 		} 		
 		if (playButton != null) {
 			if (isPlaying) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
 		}
 		if (pauseButton == null) {
 			pauseButton = (ImageButton)findViewById(R.id.pause);
 		}
 		if (pauseButton != null) {
 			if (isPlaying) {
 				pauseButton.setVisibility(View.VISIBLE);
 			} else {
 				pauseButton.setVisibility(View.GONE);
 			}
		}
	}

	private boolean canWriteSettings() {
		boolean can = true;
		// Before API 23 the system-settings permission is granted at install, so the answer is
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * The stored name wins and defaults to OFF; the playlist and then the service are consulted
	 * only when no mode came from preferences. valueOf throws for a stored name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
   		Playlist.RepeatMode repeatMode = null;
   		SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
   				repeatMode = audioService.getRepeatMode();
   			} else {
   				repeatMode = Playlist.RepeatMode.OFF;
   			}
		}		
		return repeatMode;
	}

   	/**
   	 * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
   	 */
   	private Playlist.ShuffleMode getShuffleMode() {
   		Playlist.ShuffleMode shuffleMode = null;
   		SharedPreferences prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
   				shuffleMode = audioService.getShuffleMode();
   			} else {
   				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
   			}
		}
		return shuffleMode;
	}

	/**
	 * This is the second step of the ringtone flow. requestCode is 1, 2 or 3 for ringtone,
	 * notification or alarm, and position is the playlist index. Both values are stored because
	 * the permission result arrives later in onRequestPermissionsResult, which reads the position
	 * back from pendingPosition.
	 */
	private void requestWritePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Without storage permission the request is deferred, with a rationale dialog first when
		// the system suggests one. The sound code 1 to 3 also serves as the permission request
		// code, so onRequestPermissionsResult knows which sound type was wanted.
		if ((ContextCompat.checkSelfPermission(this,
	 		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
	 		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	 			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int which) {
		 					switch (which) {
		 						case DialogInterface.BUTTON_POSITIVE:
		 							ActivityCompat.requestPermissions(Audio193552.this,
		 								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		 								pendingRequestCode);
		 							break;
		 						case DialogInterface.BUTTON_NEGATIVE:
		 							pendingRequestCode = -1;
   	        	   					pendingPosition = -1;
		 							break;
		 						default:
		 							pendingRequestCode = -1;
   	        	   					pendingPosition = -1;
		 							break;
		 					}
		 				}
		 			},
		 			new DialogInterface.OnCancelListener() {
		 				public void onCancel(DialogInterface dialog) {
		 					pendingRequestCode = -1;
   	        	   			pendingPosition = -1;
		 				}
		 			});
	 		} else {
	 			ActivityCompat.requestPermissions(this,
	 				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	 				requestCode);
	 		}
		} else {
	 		// The permission is already held, so the sound is set now and the pending pair is
	 		// cleared.
	 		switch (requestCode) {
	 			case 1:
	 				setAsRingtone(position, 
						RingtoneManager.TYPE_RINGTONE);
	 				break;
	 			case 2:
	 				setAsRingtone(position, 
						RingtoneManager.TYPE_NOTIFICATION);
	 				break;
	 			case 3:
	 				setAsRingtone(position, 
						RingtoneManager.TYPE_ALARM);
	 				break;
	 			default:
	 				break;
	 		}
	 		pendingRequestCode = -1;
   	        pendingPosition = -1;
	 	}
	}

	/**
	 * Stores the pair, then asks the user to open this app's system write-settings page. Returning
	 * from that page lands in onActivityResult with code 50. The cancel button, any other button
	 * and dismissing the dialog drop the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int which) {
		 			switch (which) {
		 				case DialogInterface.BUTTON_POSITIVE:
			 				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				 			intent.setData(Uri.parse("package:com.mivovik.audiomp3babysharkoffline"));
				 			startActivityForResult(intent, 50);
		 					break;
		 				case DialogInterface.BUTTON_NEGATIVE:
		 					pendingRequestCode = -1;
   	        	   			pendingPosition = -1;
		 					break;
		 				default:
		 					pendingRequestCode = -1;
   	        	   			pendingPosition = -1;
		 					break;
		 			}
		 		}
		 	},
		 	new DialogInterface.OnCancelListener() {
		 		public void onCancel(DialogInterface dialog) {
		 			pendingRequestCode = -1;
  	        	   	pendingPosition = -1;
		 		}
		 	});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
   		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
   		}
		pendingRequestCode = -1;
   	    pendingPosition = -1;
	}

	@Override
   	public void onClick(View view) {
   		if (view != null) {
   			int id = view.getId();
   			if (id == R.id.play) {
      			if (audioService != null) {
      				audioService.setPlaylist(playlist);
      				audioService.retryCount = 0;
 	  				Intent intent = new Intent(
 	  					audioService.getPlayAction(), null, this, audioService.getClass());
 	  				int position = 0;
 	  				if (playlist != null) {
 	  					position = playlist.getCurrentIndex();
 	  				}
 	  				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", position);
 	  				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);
 					startService(intent);
 					analyticsEventName();
 					getActivityTitleForAnalytics();
     			}
     		} else if (id == R.id.pause) {
     			if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
      			}
      		} else if (id == R.id.stop) {
      			if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				  	startService(intent);
      			}
      		} else if (id == R.id.prev) {
      			if (isPlayingPlaylist()) {
	      			Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
		       				Toast.LENGTH_LONG).show();
			       	}
				}
      		} else if (id == R.id.next) {
	      		if (isPlayingPlaylist()) {
	      			Intent intent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
  		  		} else {
  		  			if (playlist != null) {
	  					playlist.next(Playlist.Advance.MANUAL);
	  					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	  					if (adapter != null) {
	  						adapter.notifyDataSetChanged();
					  	}
			  		} else {
			  			Toast.makeText(this, R.string.error_no_playlist,
		       				Toast.LENGTH_LONG).show();						
					}
			  	}
      		} else if (id == R.id.indicator_shuffle) {
      			Playlist.ShuffleMode shuffleMode = getShuffleMode();
      			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
      				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
      			} else {
      				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
      					getString(R.string.audio_shuffle_is_off));
				}
      		} else if (id == R.id.indicator_repeat) {
      			Playlist.RepeatMode repeatMode = getRepeatMode();
      			switch (repeatMode) {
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

	/**
	 * Applies the mode to both the local list and the service's list and shuffles them when
	 * switching to SHUFFLE. The service's list is shuffled only when its order differs from the
	 * local list, which leaves a list already in the local order as it is. The mode is then stored
	 * under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
    	SharedPreferences prefs;
		if (playlist != null) {
			playlist.shuffleMode = mode;
   			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
  		}
  		Playlist servicePlaylist = null;
  		if (audioService != null) {
  			servicePlaylist = audioService.getPlaylist();
  		}
  		if (servicePlaylist != null) {
  			servicePlaylist.shuffleMode = mode;
   			if (mode == Playlist.ShuffleMode.SHUFFLE) {
  				if (playlist != null) {
  					if (! servicePlaylist.hasSameOrder(playlist)) {
  						servicePlaylist.shuffle();
  					}
  				} else {
  					servicePlaylist.shuffle();
  				}
  			}
		}
		updateShuffleIndicator(mode);

   		prefs = getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit(); 
			}
		}
		if ((description != null) && (description.length() > 0)) {
			showToast(description);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the indicator, stores the mode
	 * under REPEAT_MODE and shows the toast text when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
    	SharedPreferences prefs =
    		getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit(); 
			}
		}
		if ((description != null) && (description.length() > 0)) {
			showToast(description);
		}
	}

	// Brings the cache states of the playlist's items in line with the player
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read from the background thread.
		 */
		Audio193552 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if ((activity.playlist != null) &&
				(activity.audioCacheService != null)) {
				boolean storageAvailable =
					StorageState.isStorageAvailable();
				boolean canDownload =
					StorageState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in as the current
					// item, so no item of this list matches it.
					AudioItem currentItem = isCurrent ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0;
							  (i < count) && (! isCancelled());
							  i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.audioCacheService.contains(uri)) {
						  		CacheItem ci = activity.audioCacheService.getItem(uri);
						  		if (ci.downloaded) {
						  			if ((! storageAvailable) ||
						  				(activity.audioCacheService == null) ||
						  				(uri == null) || (uri.length() == 0)) {
						  				activity.audioCacheService.setAvailable(uri, false);
						  				changed = true;
						  			} else {
						  				// Confirm the media file is really there
						  				String path = activity.audioCacheService.getPath(uri);
						  				File cacheFile = new File(path);
						  				if (! cacheFile.exists()) {
						  					activity.audioCacheService.setAvailable(uri, false);
						  					changed = true;
						  				}
						  			}
						  		}
						  		CacheItem.Status status = ci.status;
								if (canDownload &&
									(status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable()) {
										if (! item.type.isLiveStream()) {
											activity.audioCacheService.downloadItem(
												item.url,
												false,
												false);
										}
									}
								} else if ((status == CacheItem.Status.PLAYING) ||
										   (status == CacheItem.Status.STREAMING)) {
									if ((! isCurrent) || (! itemIsCurrent)) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							if (isCurrent) {
								if (itemIsCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
											changed = true;
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; no status is changed and
					// nothing is downloaded.
					int count = activity.playlist.size();
					for (int i = 0;
							  (i < count) && (! isCancelled());
							  i ++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
					  		if (activity.audioCacheService.contains(uri)) {
					  			CacheItem ci = activity.audioCacheService.getItem(uri);
					  			if (ci.downloaded) {
									if ((! storageAvailable) ||
										 (activity.audioCacheService == null) ||
										 (uri == null) || (uri.length() == 0)) {
						  				activity.audioCacheService.setAvailable(uri, false);
						  				changed = true;
						  			} else {
						  				// Confirm the media file is really there
						  				String path = activity.audioCacheService.getPath(uri);
						  				File cacheFile = new File(path);
						  				if (! cacheFile.exists()) {
						  					activity.audioCacheService.setAvailable(uri, false);
						  					changed = true;
						  				}
						  			}						  			
						  		}						  	
					  		}
						}
			  		}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean boolResult = (Boolean)result;
			if (! isCancelled()) {
				if (boolResult) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}		
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * SEQUENTIAL shows the plain icon in the secondary color; SHUFFLE keeps the current icon and
	 * tints it with the highlight.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(highlightColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * highlight, and ALL_TRACKS the repeat icon in the highlight.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(highlightColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this,
                		R.attr.colorPrimary);
                	view.setColorFilter(color);
            		view.setColorFilter(highlightColor,
            			PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
	 * audioConnection, and until then serviceStarting stays true.
	 */
	private void connectToService() {
		Intent intent =
			new Intent("com.mivovik.audiomp3babysharkoffline.audio.action.START", null, this,
			AudioService.class);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Refreshes the seek bar and current time once a second while the service plays, reposting
	 * itself through the seek bar; once playback stops it does not repost. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progressMilliSecs = audioService.getPosition();
					if (progressMilliSecs != -1) {
	    				seekBar.setProgress(progressMilliSecs);
	    				setCurrentTime(TimeFormatter.format(progressMilliSecs));
	    	   		} else {
	    	   			seekBar.setProgress(progressMilliSecs);
	    	   			setCurrentTime("0:00");
	    			}
	   				if (audioService.isPlaying()) {
	       				seekBar.postDelayed(this, 1000L);
	       			}
	       		}
	   		}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. It starts while paused
	 * and stops on prepare, play and stop, which also force the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Looks the seek bar up again each time, since onStop drops it. It is enabled only while the
	 * service plays this list. A prepared player sets the maximum to the duration, fills current
	 * and total time ("0:00" for -1) and restarts the one-second updater while playing. The
	 * listener seeks only for user moves, and only when this list is still the one playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int progressMilliSecs = 0;
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the cached view is gone, that
					// is after onStop or playTrackAt, so text set by broadcasts is not
					// overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					progressMilliSecs = audioService.getPosition();
					if (progressMilliSecs != -1) {
						seekBar.setProgress(progressMilliSecs);
						setCurrentTime(TimeFormatter.format(progressMilliSecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					progressMilliSecs = audioService.getDuration();
	    			if (progressMilliSecs != -1) {
	    				setTotalTime(TimeFormatter.format(progressMilliSecs));
	    			} else {
	    				setTotalTime("0:00");
	    			}
	    			if (audioService.isPlaying()) {
		 				seekBar.postDelayed(progressUpdater, 1000L);
		 			}
		 		} else {
		 			seekBar.setProgress(0);
		 		}
		 		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		 			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		 				if (fromUser && (audioService != null)) {
		 					if (isPlayingPlaylist()) {
		 						audioService.seekTo(progress);
		 					}
		 					setCurrentTime(TimeFormatter.format(progress));
		 				}
		 			}
		 			public void onStartTrackingTouch(SeekBar seekBar) {
		 			}

		 			public void onStopTrackingTouch(SeekBar seekBar) {
		 			}
		 		});
		 		updatePlayControls(audioService.isPlaying());
		 	} else {
		 		seekBar.setEnabled(false);
		 	}
		}
	}

	// Hands the freshly loaded playlist to the player, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
	  		Playlist servicePlaylist = audioService.getPlaylist();
  	  		if (servicePlaylist != null) {
  	  			Playlist.prepareComparison();
	  			if (! servicePlaylist.isEqualTo(playlist)) {
	  				if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
	  					return;
	  				}
		  			int index = servicePlaylist.getCurrentIndex();
		  			if ((index == -1) ||
		  				! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
		  				final AudioItem ai = audioService.getCurrentItem();
		  				if (ai != null) {
		  					index = newPlaylist.indexOf(ai);
		  					if (index == -1) {
		  						index = newPlaylist.indexOfUrl(ai.url);
		  					}
		  				} else {
		  					index = -1;
		  				}
		  			}
		  			if (newPlaylist.isValidIndex(index)) {
		  				newPlaylist.setCurrentIndex(index);
		  			}
	  			}
	  			newPlaylist.state = audioService.getState();
  	  		}
  	  		audioService.setPlaylist(newPlaylist);
  	  		audioService.retryCount = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
  	  		} else if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR".equals(action)) {
  	  		}
  	  	}
  	}

  	/**
  	 * Handles the manager's replies. LOADED and EXPANDED replace playlist with the manager's list,
  	 * reapply the preference modes, sync with the service, redraw and update the indicators.
  	 * LOADED also saves the list and restarts the blinker when this list is paused. NOT_LOADED
  	 * starts an expansion, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
  	 */
  	public class PlaylistManagerReceiver extends BroadcastReceiver {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			String action = intent.getAction();
			if ("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares with the old list; a
				// service with no playlist counts as current.
				boolean isCurrent =
					(audioService != null) &&
					((audioService.getPlaylist() == null) || 
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		   		Playlist plist = Audio193552_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					playlist = plist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshAdapter();

				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());

   					savePlaylist();
   					if (isCurrent) {
	  					audioService.setPlaylist(playlist);
	   					audioService.retryCount = 0;
					}

					updateSeekBar();
					boolean playingThisPlaylist = 
						(audioService != null) &&
						isPlayingPlaylist();
					if (playingThisPlaylist) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent =
					(audioService != null) &&
					((audioService.getPlaylist() == null) || 
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		   		Playlist plist = Audio193552_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					playlist = plist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshAdapter();
				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());

   					if (isCurrent) {
	  					audioService.setPlaylist(playlist);
	   					audioService.retryCount = 0;
					}
				}
		   		hideRefreshAction();
			} else if ("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
					intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a STATUS extra that is not a PlaylistStatus constant.
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
	  				}
	  			}
	  		}
			// A track info lookup that waited for the playlist starts now.
			if ((pendingTrackItem != null) && (currentTask == null) && (playlist != null)) {
				// Removing first makes showDialog build a fresh progress dialog, and its
				// onPrepareDialog runs the lookup now that the list exists.
				removeDialog(PROGRESS_DIALOG);
				showDialog(PROGRESS_DIALOG);
			}
		}
  	}

  	public class AudioCacheServiceReceiver extends BroadcastReceiver {
  		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before the menu exists, the request is only remembered in startProgressWhenReady and applied
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's list. STATE_CHANGED
	 * updates controls, title, seek bar and blinker for each state and then redraws the rows.
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
	 * shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.STATE");
					intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.State state = AudioService.State.valueOf(stateName);
					switch (state) {
  		  				case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
				 			updatePlayControls(true);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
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
							updatePlayControls(false);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// On stop the title is cleared unless it already shows the no_track
							// text.
							if (statusText != null) {
								if (! statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}

							break;
  	  					case Playing:
							updateSeekBar();
							updatePlayControls(true);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						case Paused:
							updatePlayControls(false);
							if (blinker != null) {
			           			blinker.start();
			           		}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition =
							intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.SEEK_POSITION", 0);
		 				seekBar.setProgress(seekPosition);
		 				setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	   				String nowPlaying = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.NOW_PLAYING_TEXT");
	   				// An empty text becomes the no_track string. A new text that arrives while the
	   				// player is stopped is blanked when another text is already showing.
	   				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
	   					nowPlaying = getString(R.string.no_track);
					} else {
	   					if ((audioService != null) &&
	   						(audioService.getState() == AudioService.State.Stopped)) {
	   						if (statusText != null) {
								if (! statusText.equals(getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR".equals(action)) {
	   				String errorMessage = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE");
	   				if (errorMessage != null) {
	   					setTrackTitle(errorMessage);
	   				}
				}
			} 
		}
	}

   	/**
   	 * Receives the results of the file and asset info tasks. An error shows title and description
   	 * through the failure runnable; a cancel only clears the lookup state and opens no dialog.
   	 */
   	class Audio193552_AudioTrackInfoListener implements TrackInfoListener {
   		private final AudioItem item;

 		Audio193552_AudioTrackInfoListener(AudioItem item) {
 			this.item = item;
 		}

		public void onTrackInfo(TrackInfo taskResults) {
   			// A finished file or asset task adds no stream metadata, so the dialog shows the
   			// item's own title and description with the artist, album and year the task read.
   			new TrackInfoLoadedListener(Audio193552.this, item).onTrackInfo(taskResults);
   		}

		public void notifyError(int errorCode) {
   			currentTask = null;
   			pendingTrackItem = null;
   			if (handler != null) {
   				handler.post(new Audio193552_MediaMetadataGettingFailed(item));
   			}
  		}

		public void notifyCancelled() {
   			currentTask = null;
   			pendingTrackItem = null;
		}
   	}

   	/**
   	 * Receives the results of the HTML download for live streams. An error records the URL, so the
   	 * next request for the same stream skips the download, and then opens the dialog with empty
   	 * metadata.
   	 */
   	class Audio193552_HtmlTrackInfoListener implements HtmlTrackInfoTask.DownloadListener {
   		private final AudioItem item;

 		Audio193552_HtmlTrackInfoListener(AudioItem item) {
 			this.item = item;
 		}

		public void onMetadata(StreamMetadata taskResults) {
   			showTrackInfo(item, taskResults);
   		}

 		public void onError(String url, int errorCode) {
 			lastBadHtmlUrl = item.url;
   			showTrackInfo(item, StreamMetadata.empty());
   		}

		public void notifyCancelled() {
   			currentTask = null;
   			pendingTrackItem = null;
	   	}
	}

	/**
	 * Null metadata makes fillTrackInfo keep only the item's title and description.
	 */
	class Audio193552_MediaMetadataGettingFailed implements Runnable {
		AudioItem item;

		Audio193552_MediaMetadataGettingFailed(AudioItem item) {
			this.item = item;
		}

		public void run() {
			showTrackInfo(item, null);
		}
	}

	/**
	 * Removes the progress dialog when there was no item to look up.
	 */
	class Audio193552_TrackInfoDownloaderQuits implements Runnable {
		public void run() {
			removeDialog(PROGRESS_DIALOG);
		}
	}

	/**
	 * Real metadata sets the title to the item title, a blank line and then the stream's song
	 * title; the trackInfoShoutcast text gets online or offline (status not 0 counts as online),
	 * listener counts, peak, max and bitrate, one per line. Null metadata or the shared empty
	 * instance keeps only the item title, with the trackInfoShoutcast text empty.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline +
					metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners)))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners)))
				.append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate)))
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
		// streams and for tracks that could not be opened.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler, so task
	 * callbacks also reach views on the UI thread. The progress dialog is removed before the info
	 * dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, 
		final StreamMetadata metadata) {
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					differsFromLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Takes the service through the binder's serviceReference. If the service holds the same
	 * non-empty playlist, the activity adopts the service's instance so both share the current
	 * index and order; otherwise the service gets this list. The blinker starts when the player is
	 * paused, and the indicators are refreshed from preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binderService) {
        	audioService =
				(AudioService)((ServiceBinder)binderService).serviceReference.get();
        	serviceBound = true;

			updateSeekBar();
        	if (audioService.getState() == AudioService.State.Paused) {
           		if (blinker != null) {
           			blinker.start();
           		}
           	}
			if ((playlist != null) && (audioService != null)) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
		    		if (playlist.isSamePlaylist(servicePlaylist)) {
		    			playlist = servicePlaylist;
		    			audioService.retryCount = 0;
		    			audioService.setAutoPlay(false);

				    	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
			   				adapter.setPlaylist(servicePlaylist);
			   			}
		  			}
	    		} else {
		   	     	audioService.setPlaylist(playlist);
		   	     	audioService.retryCount = 0;
		    		audioService.setAutoPlay(false);
	    		}
	    		if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
	    	}
     		updateShuffleIndicator(getShuffleMode());
  		   	updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection
		= new ServiceConnection() {
		// On connect the cache data file is loaded into the service before any cache action uses
		// it.
		public void onServiceConnected(ComponentName className,
			IBinder binderService)
			{
        	audioCacheService =
				(AudioCacheService)((ServiceBinder)binderService).serviceReference.get();
        	cacheBound = true;

        	audioCacheService.loadCache("Audio193552_cache.dat");
			}

		public void onServiceDisconnected(ComponentName className)
			{
			cacheBound = false;
			cacheRequest = null;
			}
		};

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, listener)
  			.setNegativeButton(android.R.string.cancel, listener)
  			.setOnCancelListener(cancelListener)
  			.create().show();
  	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the type is a ringtone (notification and alarm sounds need none). Each failed
	 * check shows a long toast. When all pass, SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(final int itemId, final int ringtoneType) { 
		AudioItem item = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
                   	item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	       			} else {
	       				boolean canSetRingtone = hasTelephony() || 
	       					(ringtoneType != RingtoneManager.TYPE_RINGTONE);
	       				if (! canSetRingtone) {
							Toast.makeText(this,
		       					R.string.unable_to_set_ringtone_on_wifi,
			       				Toast.LENGTH_LONG).show();
		       			} else {
		  					Intent intent = new Intent(this,
				        		SetRingtoneService.class);
				        	intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_ITEM", item);
				        	intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        	intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				        	startService(intent);
	        			}
	        		}
				} else {
					Toast.makeText(this,
				        R.string.error_could_not_get_selected_item,
				        Toast.LENGTH_LONG).show();
				}
	       	} else {
				Toast.makeText(this, R.string.error_no_playlist,
		       		Toast.LENGTH_LONG).show();
			}
		} else {
			 Toast.makeText(this,
		       	getString(R.string.unable_to_set_no_external_storage, 
			       	getTypeLabel(ringtoneType)),
			       	Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null URL gives false, so a live item without a URL skips the download and gets empty
	 * metadata. A URL equal to lastBadHtmlUrl also gives false.
	 */
	private boolean differsFromLastBadHtml(String url) {
		boolean differs = false;
		if (url != null) {
			differs = (! url.equals(lastBadHtmlUrl));
		}
		return differs;
	}

	/**
	 * Holds the activity only through owner, clears the lookup state and opens the info dialog.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Audio193552 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio193552 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Only title and description come from the item. The other fields are set to empty
			// strings.
			owner.removeDialog(PROGRESS_DIALOG);

			owner.currentTask = null; owner.pendingTrackItem = null;

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(AUDIO_TRACK_INFO_DIALOG);
		}

	}

	/**
	 * Fills the info fields from a finished task. Title and description come from the item, and
	 * artist, album and year from the TrackInfo, or empty strings when it is null. It then removes
	 * the progress dialog and opens the info dialog at the top.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoListener {

		final Audio193552 owner;
		final AudioItem item;

		TrackInfoLoadedListener(Audio193552 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo ti) {
			owner.removeDialog(PROGRESS_DIALOG);
			owner.currentTask = null; owner.pendingTrackItem = null;

			owner.trackInfoTitle = item.title;
			if (ti != null) {
				owner.trackInfoArtist = ti.artist;
				owner.trackInfoAlbum = ti.album;
				owner.trackInfoYear = ti.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(AUDIO_TRACK_INFO_DIALOG);
		}

	}
}
