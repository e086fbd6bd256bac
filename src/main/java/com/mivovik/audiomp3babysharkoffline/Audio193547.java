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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the AudioListAdapter rows, so all those callbacks land in methods of
 * this class.
 */
public class Audio193547 extends AndromoActivity implements
	View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener

{
	/**
	 * Returns the parent class names held in the activity_000_classes string array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared static parentChecker whether a parent is reachable for the fixed key
	 * "material".
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio193547_activity_title);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// ------------------------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private static boolean firstLaunch = true;
	/**
	 * -1 is the not-yet-resolved sentinel tested in onCreate before calling AppInfo.getNameResId.
	 */
	int appNameResId = -1;

	// ************************************************************************************************************
	// onCreate() stuff

	private int toolbarColor;

	/**
	 * Wires the control buttons, sets up the list and restores saved dialog and refresh state. It
	 * then either builds the playlist from resources, asks the playlist manager to load a saved
	 * one, or leaves an in-flight load or expansion running. Finally it loads the ad, records the
	 * display rotation and tints the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio193547_activity_title);

		// The controls are inflated from a ViewStub; a layout without the stub skips this block
		// and relies on the buttons being present directly.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();

			// If inflation yields no view the stub is hidden so it takes no space.
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}

		// playButton and pauseButton are cached fields; updatePlayPauseButtons repeats this lookup
		// when they are still null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// prev, next, shuffle and repeat are not cached; onClick tells them apart by view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relayout of itself when only the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager =  new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name is resolved once per instance and used for share text.
		if (appNameResId == -1)
			appNameResId = AppInfo.getNameResId(this);

		// prepare for possible configuration changes

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			// retrieve data from last run or a configuration change

			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
			lastBadHtmlUrl = savedInstanceState.getString(LastBadHtmlKey);
			gettingTrackInfo = savedInstanceState.getParcelable(GettingTrackInfoKey);
			// True when the track info dialog was showing or a track info fetch was in progress;
			// it forces the playlist load below to use a maximum age of 0.
			restoringTrackInfo = showingTrackInfo || gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
			statusText = savedInstanceState.getString(StatusTextKey);

			// Puts the last title back in the controls before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			// Restores the spinner and refresh-menu flags so onCreateOptionsMenu rebuilds the same
			// action bar state after a configuration change.
			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
		}
		else
		{
			restoringTrackInfo = false;
		}

		pendingRefresh = false;

		// When the playlist manager is already loading or expanding, for example across a
		// rotation, no new request is sent; its finishing broadcast delivers the playlist.
		if (!Audio193547_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track type and track file arrays; only such
			// playlists go through the manager and get the refresh menu action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193547_track_types, R.array.Audio193547_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// start loading the last saved playlist

				long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 24 * 3600 * 1000;
				// maxAge is 0 when the info dialog is being restored and 24 * 3600 * 1000 =
				// 86,400,000 ms otherwise; it travels to the manager as the MAX_AGE_MILLISECS
				// extra.
				loadPlaylist(maxAge);
			}
			else
			{
				// build the playlist directly from the track resource arrays

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same id string is used in expandPlaylist, so both ways of building the
				// playlist give it the same id.
				playlistExpander.id = "Audio193547/playlist_667219_245788_193547";

				Playlist.PlaylistExpander resourceExpander = playlistExpander
						.fromResources(this, R.array.Audio193547_track_files, R.array.Audio193547_track_titles, R.array.Audio193547_track_descriptions, R.array.Audio193547_track_types);
				// Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
				// the user's last modes.
				resourceExpander.source = Playlist.Source.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				currentPlaylist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// Only a fresh instance recomputes these; a restored one already read them from the
			// bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio193547_track_types, R.array.Audio193547_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Re-shows the refresh spinner for an expansion that outlived the previous instance; a
			// plain load shows none.
			if (Audio193547_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdController.loadAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// lastRotation keeps the display rotation seen at creation.
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColor to take colors from the toolbar theme; onToolbarSwatchReady
		// later reapplies them with the swatch text color.
		applyThemeColor(-1);
	}

	/**
	 * A swatch of -1 leaves the controls background untouched, but the text color is still applied
	 * to every control.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(textColor);
	}

	// ************************************************************************************************************
	// media player state

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
	 * bindService is called, so onStart and playTrack do not bind twice before the callback
	 * arrives, and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * cacheService, cacheBound and cacheRequest are set by cacheServiceConnection; code that uses
	 * the cache service checks for null and mostly falls back to intents sent to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reads the persisted repeat mode, defaulting to OFF; Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant. The fallbacks
	 * below only run when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (settings != null)
		{
			String repeatModeName = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (settings != null)
		{
			String shuffleModeName = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The playlist this screen shows; the playlist manager broadcasts replace it wholesale, and
	 * onServiceConnected may swap in the service's own instance.
	 */
	private Playlist currentPlaylist;

	/**
	 * Asks the playlist manager service to load Audio193547_playlist.json; the result comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.LOAD", null, this, Audio193547_PlaylistManager.class);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", "Audio193547_playlist.json");
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.SAVE", null, this, Audio193547_PlaylistManager.class);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", "Audio193547_playlist.json");
		// The playlist is not put in the intent; it is handed to the manager through its static
		// setter before the service is started, so this call has to come first.
		Audio193547_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu and only when needRefreshAction is
	 * true; needRefreshAction and playlistExpandable survive configuration changes through the
	 * saved bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean pendingRefresh;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view and clears the deferred flag, so a menu created later does not
	 * start a spinner.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * pendingType and pendingPosition remember the sound request while the user visits system
	 * settings; onActivityResult resumes it with requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;

		String alertMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen where this package can be allowed to modify
						// system settings; its result arrives with WRITE_SETTINGS_REQUEST_CODE.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivovik.audiomp3babysharkoffline");
						intent.setData(uri);
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Declining or dismissing drops the pending request so a later result
						// cannot replay it.
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
					default:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showPermissionDialog(alertMessage, listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			// The result code is ignored; only whether the app can now write settings decides. A
			// granted right continues with the storage permission step for the remembered track
			// and type.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					requestSoundPermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android 6.0 there is no runtime grant for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Second step of setting a sound: with WRITE_EXTERNAL_STORAGE granted it calls setSound at
	 * once, otherwise it asks for the permission, after an explanation dialog if the platform
	 * advises one. Types 1, 2 and 3 mean ringtone, notification and alarm and double as the
	 * permission request code.
	 */
	private void requestSoundPermission(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user refused before and the system suggests explaining why, so the app
			// shows its own message first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String alertMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType is the request code, so onRequestPermissionsResult
								// maps it back to the sound type.
								ActivityCompat.requestPermissions(Audio193547.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}

							default:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showPermissionDialog(alertMessage, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// permission already granted
			switch (type)
			{
				// Types other than 1, 2 and 3 set nothing but still clear the pending request
				// below.
				case 1:
				{
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * -1 in either field means no sound request is waiting.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant; back
	 * presses and outside touches go to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from requestSoundPermission, and the remembered
	 * pendingPosition supplies the track; other codes go to the superclass. The pending request is
	 * cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * names an item, that it is not a live stream and, for ringtones, that the device has a phone;
	 * each failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setSound(int index, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (currentPlaylist != null)
			{
				AudioItem audioItem = null;

				if (currentPlaylist.isValidIndex(index))
					audioItem = currentPlaylist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String soundTypeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only ringtones need a phone; notification and alarm sounds go ahead on a
						// device without one.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String soundTypeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Localized name of a RingtoneManager type for the toasts; every caller here passes
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundTypeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundTypeName;
	}

	/**
	 * A device counts as having phone service unless its phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (phoneManager != null)
		{
			int phoneType = phoneManager.getPhoneType();

			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		// With no TelephonyManager the device is assumed to have phone service, so the ringtone
		// entry stays available.
		return true;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays, passed as
	 * resource ids, and to save it afterwards. A playlist built from just the id, source, modes
	 * and owner class is set on the manager first; the result comes back as PLAYLIST_EXPANDED or
	 * an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193547_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio193547.this);
		playlistExpander.id = "Audio193547/playlist_667219_245788_193547";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio193547_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193547_track_files);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193547_track_titles);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193547_track_descriptions);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193547_track_types);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME", "Audio193547_playlist.json");
		// The PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call
		// savePlaylist; saving is requested here instead.
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Shows the spinner now, or defers it until the menu exists; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		startRefreshing();
	}

	private String statusText;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Bound to the thread that creates the activity, the main thread; showTrackInfo and the dialog
	 * error paths post UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * One reused Toast, so quick repeated mode changes replace the text instead of queuing toasts.
	 */
	private Toast toast = null;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Named preference file holding the shuffle and repeat mode names; the scroll position and
	 * current track go to getPreferences instead.
	 */
	private static final String PREFS_KEY = "com.mivovik.audiomp3babysharkoffline.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shows exactly one of play and pause. The service's playing flag counts only when this
	 * screen's playlist is the one loaded in the service, so playback started from another
	 * playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && currentPlaylist != null && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Refreshes the seek bar, times and title from the bound service and installs the drag
	 * listener; the bar is disabled when there is no service or another playlist is active. The
	 * bar is looked up on every call because onStop clears the field.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The bar's range is the track duration in the units getPosition and seekTo
					// use, so a progress value maps straight onto a seek target.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					// -1 from getPosition means no position yet, shown as 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						String formattedTime = TimeFormatter.format(totalTime);
						setTotalTime(formattedTime);
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-per-second progress loop; progressUpdater reposts itself
					// only while the service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; setProgress calls made by this class also
						// reach the listener, with fromUser false.
						if (fromUser)
						{
							if (audioService != null)
							{
								// A drag while another playlist is active moves only the time
								// label, not the player.
								if(isPlaylistActive())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The text setters cache their TextView on first use and do nothing when the layout lacks the
	 * view.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Also records the text in statusText, which is saved across configuration changes and
	 * compared with the no-track text by the broadcast handlers.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Dispatches the transport and mode buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Hands this screen's playlist to the service before starting, so play
						// always plays this list, and resets retryCount for the fresh start. The
						// track index is the playlist's current one, or 0 without a playlist.
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
						intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);

						startService(intent);

						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();
					}

					break;
				}

				// Pause and stop act on whatever the service is playing, even a track from another
				// playlist.
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				// With this playlist active the service moves to the previous track; otherwise
				// only the local current index moves and the rows are redrawn to show the new
				// selection, without playing. Next works the same way forward.
				case R.id.prev:
				{
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (currentPlaylist != null)
						{
							currentPlaylist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next:
				{
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (currentPlaylist != null)
						{
							currentPlaylist.next(Playlist.Advance.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				// Two-state toggle: SEQUENTIAL switches to SHUFFLE and anything else back to
				// SEQUENTIAL, with a toast naming the new state.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();

					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

					break;
				}

				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();

					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}

	// ************************************************************************************************************
	// main menu stuff

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the action bar: the share item is forced into the bar with its icon or removed,
		// and the refresh item is kept only for expandable playlists. A spinner deferred by
		// startRefreshing starts here once the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Removing the item and nulling refreshMenuItem makes startRefreshing and stopRefreshing
		// fall back to just the flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu and checks the shuffle and repeat submenu entries that
	 * match the persisted modes, so changes made with the indicator buttons show up here too.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				int itemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkMenuItem = shuffleSubMenu.findItem(itemResId);

				if (checkMenuItem != null)
					checkMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				int itemResId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					// default falls through to OFF, so an unknown repeat mode checks the off
					// entry.
					default:
					case OFF:
					{
						itemResId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						itemResId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemResId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem checkMenuItem = repeatSubMenu.findItem(itemResId);

				if (checkMenuItem != null)
					checkMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// With a prepared track in the service, the text is the listening-to string of its
			// now-playing title, unless that is the no-track placeholder, followed by the item URL
			// when the item is a URL. Otherwise it comes from this playlist's current item; with
			// no text at all, the app name is used.
			case R.id.share:
			{
				String message = "";

				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
							message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isUrl())
					{
						if (message.length() > 0)
							message += " ";

						// For example, a now-playing title T on a URL item gives the listening-to
						// text for T, a space, then the URL.
						message += audioItem.url;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					message = getListeningText(audioItem);
				}

				// If neither the player nor the list gives any text, the share message uses the
				// app name.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}
			// Saves the scroll position and current track first, because the expanded playlist
			// replaces the list and refreshList scrolls back to the saved index.
			case R.id.refresh:
			{
				saveListIndex();
				expandPlaylist();

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// handled stays false for both shuffle entries, so the item also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries count as handled only when a playlist exists; otherwise the
			// superclass gets the item.
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
			// This option only shows the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		// The superclass is consulted only for items not handled above.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, updates the
	 * indicator, persists the mode name and toasts the text if given. Choosing SHUFFLE reshuffles
	 * the local list each time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// When the service holds a list with the same order as the local one, for example the
			// same instance that onServiceConnected can adopt, it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))
					servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes the change before returning, so the next getShuffleMode call reads
				// the new value.
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * SEQUENTIAL, and any other mode through default, restores the plain shuffle icon in the
	 * inactive tint; SHUFFLE only switches the tint to activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
				default:
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike setPlaylistMode, the service gets the mode through its own setRepeatMode whether or
	 * not this playlist is active.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * end up told apart only by inactive versus active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				default:
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(backgroundColor);
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// ************************************************************************************************************
	// context menu functions

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row: the group id encodes the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
	 * which onContextItemSelected reads back. Invalid positions get no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
		{
			return;
		}

		AudioItem audioItem = currentPlaylist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only on devices with phone service, the same check setSound
		// makes.
		if (showRingtoneMenu && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateContextMenu; -1 goes to the
		// superclass.
		int position = item.getItemId();

		boolean handled = false;

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Sound entries first make sure the app may write system settings, detouring
				// through the settings screen if not, and then run the storage permission step.
				case 1:
				{
					// ringtone
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}

					break;
				}
				case 2:
				{
					// notification sound
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}

					break;
				}
				case 3:
				{
					// alarm sound
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				}
				// Sharing a row uses getListeningText for that item, with the app name as the
				// fallback text.
				case 4:
				{
					// share
					if (showShareMenu)
					{
						Intent intent = null;

						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);

							if (audioItem != null)
							{
								String message = "";
								message = getListeningText(audioItem);

								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch, and showTrackInfo replaces the dialog with the results.
				case 6:
				{
					// track info
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							boolean isLiveStream = audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}
				// Downloads through the bound cache service when there is one, otherwise by intent
				// to AudioCacheService with AUTOPLAY true; live streams and items that are not
				// downloadable are skipped. Group 12 does the same with autoplay off.
				case 11:
				{
					// download and play
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadItem(audioItem.url, false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", true);
									startService(intent);
								}

								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
							}
						}
					}

					break;
				}
				case 12:
				{
					// download
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadItem(audioItem.url, false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					break;
				}
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
				{
					// cancel download
					if (currentPlaylist != null && cacheService != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.url);
					}

					break;
				}
				// Groups 14 and 15 both just play the row.
				case 14:
				{
					playTrack(position);

					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();

					break;
				}
				case 15:
				{
					playTrack(position);

					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();

					break;
				}
				// Pause and stop apply only to the row that is current in the active playlist, and
				// also turn off the service's autoplay.
				case 16:
				{
					// pause
					if (audioService != null && currentPlaylist != null && isPlaylistActive()
							&& currentPlaylist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case 17:
				{
					// stop
					if (audioService != null && currentPlaylist != null && isPlaylistActive()
							&& currentPlaylist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				// For the current row of the active playlist this seeks the player to 0 and resets
				// the cached position; for any other row only the cached position is reset, which
				// needs the bound cache service. Rows are redrawn only if something was reset.
				case 18:
				{
					// restart from the beginning
					if (audioService != null && currentPlaylist != null)
					{
						boolean restarted = false;

						if (isPlaylistActive() && currentPlaylist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setPosition(currentPlaylist.getUrl(position), 0);

							restarted = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(currentPlaylist.getUrl(position), 0);
							restarted = true;
						}

						if (restarted)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				// Deletes the downloaded file through the bound cache service, or by a DELETE
				// intent to AudioCacheService.
				case 19:
				{
					// delete the downloaded file
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								 cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				}
				default:
				{
					// Unknown groups return the superclass result directly and skip the handled
					// flag below.
					return super.onContextItemSelected(item);
				}
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Builds share text for an item: title, then artist, album and year in parentheses,
	 * comma-separated and skipping blanks, then the URL for URL items; with no title, just the
	 * URL. For title "Song", artist "A", no album, year "1999" and a URL item at u, the inner text
	 * is "Song (A, 1999) u", which is then wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String message = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean goodArtist = artist != null && artist.length() > 0;
				boolean goodAlbum = album != null && album.length() > 0;
				boolean goodYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty.
				if (goodArtist || goodAlbum || goodYear)
				{
					title += " (";

					if (goodArtist)
					{
						title += artist;

						if (goodAlbum)
						{
							title += ", " + album;
						}

						if (goodYear)
						{
							title += ", " + year;
						}
					}
					else if (goodAlbum)
					{
						title += album;

						if (goodYear)
						{
							title += ", " + year;
						}
					}
					else if (goodYear)
					{
						title += year;
					}

					title += ")";
				}

				if (audioItem.isUrl())
				{
					if (title.length() > 0)
						title += " ";

					title += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;

				if (url != null && url.length() > 0)
				{
					title = audioItem.url;
				}
				else
				{
					title = "";
				}
			}

			message = title;
		}

		// An empty result, from a null item or one with neither title nor URL, is returned as ""
		// so callers can substitute the app name.
		if (message.length() > 0)
			message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist its
	 * state name and current index, in this activity's private preferences; refreshList scrolls
	 * back to listIndex.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.state.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in currentPlaylist, then scrolls to the
	 * saved row.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio193547));
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(currentPlaylist);
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// With a refresh pending and the service connected, track 0 starts if the service is
			// stopped or is paused on a different playlist; the flag is cleared either way.
			if (pendingRefresh && currentPlaylist != null && audioService != null)
			{
				boolean playlistsAreSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame))
					playTrack(0);

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Selects the row, hands this playlist to the service and sends a play intent for that index.
	 * The item is checked through the adapter, so a row without an item, or no service, leaves
	 * only the selection changed.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);

		int toTrackIndex = position;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem toAudioItem = adapter != null ? adapter.getItem(toTrackIndex) : null;

		if (toAudioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TRACK_INDEX", toTrackIndex);

				startService(intent);

				// Clearing titleView makes updateSeekBar fetch the title from the service again.
				titleView = null;

				// If the service is not bound yet, the play intent is also used to bind and
				// onServiceConnected refreshes the seek bar; otherwise the bar is refreshed now.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * service maps that URL to.
	 */
	private boolean isCached(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	// ************************************************************************************************************
	// broadcast stuff

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the controls from playback broadcasts; every broadcast is dropped while another
		 * playlist is active in the service, so that playback does not change this screen.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateEnumName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.STATE");
				int playerType = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not an
				// AudioService.State name.
				AudioService.State state = AudioService.State.valueOf(stateEnumName);

				switch (state)
				{
					// Preparing shows pause, resets progress and time to 0:00, stops any pause
					// blink and puts the service's now-playing text in the title.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						// reset the progress bar
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}
					// Paused starts the blink timer, which toggles the current time's visibility;
					// the other states stop it and make the time visible again.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}
				}

				// Every state change redraws the rows so their indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until updateSeekBar has found the bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivovik.audiomp3babysharkoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.NOW_PLAYING_TEXT");

				// Empty now-playing text becomes the no-track string; real text is blanked while
				// the service is stopped, unless the title already holds the no-track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText
							.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE");

				if (message != null)
				{
					// Error messages are shown in place of the track title.
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the bound AudioService and reconciles playlists: a service with no tracks gets this
	 * playlist, and a service already holding the same playlist replaces currentPlaylist with its
	 * own instance, so index and state changes made by the player show here. A different playlist
	 * in the service is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder has to be a ServiceBinder; its serviceReference yields the service
			// object.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

			// this is only called if the service binds.
			// if it was already started and bound, trying to bind from another Activity
			// won't cause this callback to fire
			serviceBound = true;
			updateSeekBar();

			// A track paused before this screen connected starts the blinking time at once.
			if (audioService.getState() == AudioService.State.Paused)
				if (blinkTimer != null)
					blinkTimer.start();

			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (currentPlaylist.isSamePlaylist(servicePlaylist))
				{
					currentPlaylist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A pending refresh starts track 0 once the service is available.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The indicators show the persisted modes, which getShuffleMode and getRepeatMode read
			// from preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When connected, keeps the cache service and has it load its entries from CACHE_FILENAME.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();

			// this is only called if the service binds.
			// if it was already started and bound, trying to bind from another Activity
			// won't cause this callback to fire
			cacheBound = true;
			cacheService.loadCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the connection also forgets any cacheRequest.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * The running track info task, kept so the progress dialog's cancel, showTrackInfo and
	 * onDestroy can cancel or forget it.
	 */
	private TaskBase trackInfoTask;

	/**
	 * URL of the last live stream whose HTML metadata fetch failed, used by needsRefetch; it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtmlUrl;
	private static final String TrackInfoTitleKey = "TrackInfoTitle";
	private static final String TrackInfoArtistKey = "TrackInfoArtist";
	private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
	private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
	private static final String GettingTrackInfoKey = "GettingTrackInfo";
	private static final String LastBadHtmlKey = "LastBad7Html";
	private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
	private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
	private static final String TrackInfoYearKey = "TrackInfoYear";
	private static final String StatusTextKey = "StatusText";
	private static final String NeedRefreshActionKey = "NeedRefreshAction";
	private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

	private static final String CACHE_FILENAME = "Audio193547_cache.dat";

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns playlist manager results into screen state: loaded and expanded playlists become
	 * currentPlaylist and are reconciled with the service, a missing saved playlist triggers an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or holds the playlist this screen showed until now, in which case the
				// new one is pushed to the service after the list refresh.
				boolean syncServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist arrives through the manager's static getter, not in the broadcast
				// intent.
				Playlist playlist = Audio193547_PlaylistManager.getLoadedPlaylist();

				if (playlist != null)
				{
					// The persisted shuffle and repeat modes override whatever the loaded playlist
					// carried.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();

						if (servicePlaylist != null)
						{
							Playlist.prepareComparison();
							boolean samePlaylist = servicePlaylist.isEqualTo(currentPlaylist) || servicePlaylist.isSamePlaylist(playlist);

							// Counts as the same when the service's list equals the loaded one or
							// is the same playlist; a service on some other playlist keeps it
							// untouched.
							if (samePlaylist)
							{
								// When contents differ, the service's current track is located in
								// the loaded list: the service's index is kept if its entry still
								// is the service's current item, otherwise the item is searched by
								// identity and then by URL.
								if (!servicePlaylist.isEqualTo(currentPlaylist))
								{
									// select the service's current track in the loaded playlist

									int serviceTrackIndex = servicePlaylist.getCurrentIndex();

									// For example, with the service at index -1 and its current
									// item at position 2 of the loaded list, position 2 is
									// selected; if that search fails, the item's URL is tried.
									if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
									{
										AudioItem serviceAudioItem = audioService.getCurrentItem();
										serviceTrackIndex = serviceAudioItem != null ? playlist.indexOf(serviceAudioItem) : -1;

										if (serviceTrackIndex == -1 && serviceAudioItem != null)
											serviceTrackIndex = playlist.indexOfUrl(serviceAudioItem.url);
									}

									// An index still -1 or out of range leaves the loaded list's
									// own selection.
									if (playlist.isValidIndex(serviceTrackIndex))
										playlist.setCurrentIndex(serviceTrackIndex);
								}

								// The loaded list takes over the service's state and replaces the
								// service's playlist, so the service works on the fresh copy from
								// then on.
								playlist.state = audioService.getState();
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
						}
						else
						{
							// A service with no playlist simply receives the loaded one.
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back at once through savePlaylist.
					savePlaylist();

					if (syncServicePlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					// With this playlist now active in the service, the seek bar and a
					// paused-state blink catch up with the player.
					updateSeekBar();

					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.State.Paused)
							if (blinkTimer != null)
								blinkTimer.start();
					}
				}
			}
			else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist is usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Repeats the loaded case's reconciliation but does not save or touch the seek
				// bar, and stops the spinner even when no playlist came back.
				boolean syncServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio193547_PlaylistManager.getLoadedPlaylist();

				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();

						if (servicePlaylist != null)
						{
							Playlist.prepareComparison();
							boolean samePlaylist = servicePlaylist.isEqualTo(currentPlaylist) || servicePlaylist.isSamePlaylist(playlist);

							if (samePlaylist)
							{
								if (!servicePlaylist.isEqualTo(currentPlaylist))
								{
									// select the service's current track in the loaded playlist

									int serviceTrackIndex = servicePlaylist.getCurrentIndex();

									if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
									{
										AudioItem serviceAudioItem = audioService.getCurrentItem();
										serviceTrackIndex = serviceAudioItem != null ? playlist.indexOf(serviceAudioItem) : -1;

										if (serviceTrackIndex == -1 && serviceAudioItem != null)
											serviceTrackIndex = playlist.indexOfUrl(serviceAudioItem.url);
									}

									if (playlist.isValidIndex(serviceTrackIndex))
										playlist.setCurrentIndex(serviceTrackIndex);
								}

								playlist.state = audioService.getState();
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncServicePlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshing();
			}
			else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorName = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS");

				if (errorName != null)
				{
					// PlaylistStatus.valueOf throws if the STATUS extra is not a constant name;
					// statuses other than ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(errorName);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each tick flips the current time between visible and invisible; blinkOn starts false, so the
	 * first tick hides the time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Switches for the context menu entries and the share action; all start true, and the ringtone
	 * entry also requires phone service.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private boolean blinkOn = false;

	/**
	 * Progress loop started by updateSeekBar: each run copies the service position into the bar
	 * and label and reposts itself after 1000 ms while playing, so it ends on its own when
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Filled from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set by startRefreshing when the refresh item does not exist yet; saved in the instance state
	 * so a rebuilt menu restarts the spinner.
	 */
	boolean startProgressWhenReady;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;
	/**
	 * Track info dialog state: showingTrackInfo is true while the info dialog is up and cleared by
	 * its OK and cancel, the trackInfo strings are its contents, and gettingTrackInfo is the item
	 * whose info is being fetched; they are saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The inflated dialog body, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * views.
	 */
	View trackInfoView;

	/**
	 * activeColor tints the transport buttons and texts, inactiveColor the shuffle and repeat
	 * indicators when off; applyThemeColor recomputes both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * -1 means no explicit color: the toolbar theme's foreground color becomes active when the
	 * theme attribute resolves. The inactive color starts equal to active and becomes the theme's
	 * secondary text color relative to it. Every control found is then tinted, the transport
	 * buttons and texts with active and the two indicators with inactive.
	 */
	private void applyThemeColor(int appliedColor)
	{
		if (appliedColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
		}
		else
		{
			activeColor = appliedColor;
		}

		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeColor);
	}


	/**
	 * Marks that the instance is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll position and current track even if the screen is never
		// stopped normally.
		saveListIndex();

		retained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds to AudioService with the START action unless a bind is in place or pending, registers
	 * the playback, ringtone and playlist manager receivers (each only once, since onStop nulls
	 * them), then refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivovik.audiomp3babysharkoffline.Audio193547.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// If the service is not connected yet this only disables the bar; onServiceConnected fills
		// it later.
		updateSeekBar();
	}

	/**
	 * For an expandable playlist, returning to a stopped screen refreshes the ad and re-syncs with
	 * the manager: an EXPANDED status repeats the expansion, a SAVED status reloads the file with
	 * a maximum age of 86,400,000 ms (24 hours), and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdController.refresh();
			PlaylistStatus status = Audio193547_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds the service, unregisters all three receivers, drops cached views and
	 * stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio193547_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested but has not connected yet is unbound too, since bindService
		// was already called.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks them up again in the current layout.
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	/**
	 * Cancels any running track info fetch and forgets the service; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog and refresh state read back in onCreate; the info dialog's scroll position
	 * is taken from its scroll view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable(GettingTrackInfoKey, gettingTrackInfo);

		outState.putString(LastBadHtmlKey, lastBadHtmlUrl);
		outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
			}
		}

		outState.putString(TrackInfoTitleKey, trackInfoTitle);
		outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
		outState.putString(TrackInfoArtistKey, trackInfoArtist);
		outState.putString(TrackInfoYearKey, trackInfoYear);
		outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
		outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
		outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
		outState.putString(StatusTextKey, statusText);
	}

	// ************************************************************************************************************
	// dialog stuff

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// For the info dialog, each optional section (artist, album, year, server info,
		// description) shows its heading, line and text only when the matching string is non-empty
		// and otherwise hides all three. For the progress dialog, preparing it is what starts the
		// fetch for gettingTrackInfo.
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// An empty title falls back to the track_has_no_title string instead of
						// hiding the row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text.setText(trackInfoTitle);
						else
							text.setText(getString(R.string.track_has_no_title));
					}

					// artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderscore = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistUnderscore != null)
							artistUnderscore.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistUnderscore != null)
							artistUnderscore.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					// album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderscore = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumUnderscore != null)
							albumUnderscore.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumUnderscore != null)
							albumUnderscore.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					// year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderscore = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearUnderscore != null)
							yearUnderscore.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearUnderscore != null)
							yearUnderscore.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					// server info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderscore = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastUnderscore != null)
							shoutcastUnderscore.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastUnderscore != null)
							shoutcastUnderscore.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					// description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderscore = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionUnderscore != null)
							descriptionUnderscore.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							// The scroll is posted so it runs after the dialog has laid out the
							// description text.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionUnderscore != null)
							descriptionUnderscore.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			if (gettingTrackInfo != null)
			{
				// A live stream fetches HTML metadata unless its URL equals lastBadHtmlUrl. In that
				// case the dialog opens with empty metadata.
				if (gettingTrackInfo.type.isLiveStream())
				{
					if (needsRefetch(gettingTrackInfo.url))
					{
						AudioItem item = gettingTrackInfo;
						gettingTrackInfo = item;
						HtmlInfoCallback callback = new HtmlInfoCallback(this, item);
						HtmlTrackInfoTask htmlInfoTask = new HtmlTrackInfoTask(callback);
						trackInfoTask = htmlInfoTask;
						htmlInfoTask.execute(item.url);
					}
					else
					{
						showTrackInfo(gettingTrackInfo, StreamMetadata.empty());
					}
				}
				else
				{
					AudioItem item = gettingTrackInfo;
					gettingTrackInfo = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					// Assets are opened through the asset manager with the playlist folder
					// prepended when set: folder "audio" and URL "a.mp3" open "audio/a.mp3".
					if (item.isAsset())
					{
						AssetDescriptionTask task = new AssetDescriptionTask(callback);
						trackInfoTask = task;

						try
						{
							String assetPath = item.url;

							if (currentPlaylist.folder != null && !"".equals(currentPlaylist.folder))
								assetPath = currentPlaylist.folder + "/" + assetPath;

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// On failure the fetch is abandoned, and removing the progress dialog
							// plus an error toast are posted so they run after onPrepareDialog
							// returns.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					}
					else
					{
						// Items that are neither live streams nor assets are read by
						// StreamInfoTask from their URL.
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.url);
					}
				}
			}
			else
			{
				// Without an item the progress dialog is removed and a toast shown, again posted
				// to run after this call returns.
				if (handler != null)
				{
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Creates the two managed dialogs; later showDialog calls reuse them until removeDialog drops
	 * them, and onPrepareDialog runs before each display.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch only while one is running, then removes the
						// dialog so the next request creates a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							Audio193547.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog supplies its own container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// OK and cancel both clear showingTrackInfo, so state saved afterwards no
					// longer counts the dialog as open.
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	private boolean needsRefetch(String url)
	{
		// False for a null URL or for the URL recorded in lastBadHtmlUrl.
		return url != null && !url.equals(lastBadHtmlUrl);
	}

	/**
	 * Called by the fetch callbacks; clears the task bookkeeping right away, then on the main
	 * handler removes the progress dialog, fills the track info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamData)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String nl = System.getProperty("line.separator");

					// Without metadata the title is the item title and the server section is
					// empty, which onPrepareDialog hides.
					if (streamData == null || streamData == StreamMetadata.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						trackInfoTitle = audioItem.title;

						// The stream's song title, when present, follows the item title after a
						// blank line, made of two line separators.
						if (streamData.getSongTitle().length() > 0)
							trackInfoTitle += nl + nl + streamData.getSongTitle();

						// The server section has five lines: online or offline by a non-zero
						// status, current and unique listeners, peak, maximum and bitrate.
						String statusString = streamData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusString + nl + getString(R.string.metadata_current_listeners, streamData.currentListeners, streamData.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, streamData.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, streamData.maxListeners) + nl +
								getString(R.string.metadata_bitrate, streamData.bitrate);
					}

					// Artist, album and year are blank here, so their sections stay hidden, and
					// the scroll position restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					needsRefetch(audioItem.url);
				}
			});
		}
	}

	/**
	 * These nested classes are static and receive the activity through their constructor instead
	 * of capturing it as inner classes.
	 */
	static class AssetErrorRunnable implements Runnable
	{
		private Audio193547 activity;
		private AudioItem item;

		public AssetErrorRunnable(Audio193547 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void run()
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, "Error opening " + item.url, Toast.LENGTH_LONG).show();
		}
	}

	static class NoTrackRunnable implements Runnable
	{
		private Audio193547 activity;

		public NoTrackRunnable(Audio193547 activity)
		{
			this.activity = activity;
		}

		public void run()
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, "Unable to get the current track", Toast.LENGTH_LONG).show();
		}
	}

	static class HtmlInfoCallback implements HtmlTrackInfoTask.DownloadListener
	{
		private Audio193547 activity;
		private AudioItem item;

		public HtmlInfoCallback(Audio193547 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void onMetadata(StreamMetadata result)
		{
			// instanceof is false for null, so a null result takes the failure branch.
			if (result instanceof StreamMetadata)
			{
				// A successful result clears lastBadHtmlUrl, so later requests for that URL fetch
				// again.
				activity.lastBadHtmlUrl = null;
				activity.showTrackInfo(item, result);
			}
			else
			{
				// A failed fetch records the URL, so needsRefetch skips it next time.
				activity.lastBadHtmlUrl = item.url;
				activity.showTrackInfo(item, StreamMetadata.empty());
			}
		}

		public void onCancelled()
		{
		}
	}

	/**
	 * Only a non-null result opens the info dialog; the TrackInfo contents are not read, so the
	 * dialog shows the item's own title and description with empty metadata.
	 */
	static class TrackInfoCallback implements TrackInfoListener
	{
		private Audio193547 activity;
		private AudioItem item;

		public TrackInfoCallback(Audio193547 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void onTrackInfo(TrackInfo result)
		{
			if (result != null)
			{
				activity.showTrackInfo(item, StreamMetadata.empty());
			}
		}

		public void onCancelled()
		{
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio193547 activity;

		/**
		 * Walks every item of currentPlaylist in the background, stopping early if cancelled, and
		 * returns true when any cache entry changed so onPostExecute redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;

			if (activity.currentPlaylist != null && activity.cacheService != null)
			{
				// Storage readability decides whether downloaded flags are kept; writability
				// decides whether queued downloads may start.
				boolean storageReadable = StorageState.isStorageAvailable();
				boolean storageWritable = StorageState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playlistActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the service's, AudioItem.empty() is compared
					// against the rows instead of the service's current item.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrent = audioItem.matches(currentItem);

							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// drop the downloaded flag when the cached file can't be found
								if (cacheItem.downloaded && !(storageReadable && activity.isCached(url)))
								{
									activity.cacheService.setAvailable(url, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								// Queued entries start downloading when storage is writable,
								// skipping live streams and items that are not downloadable.
								if (storageWritable && status == CacheItem.Status.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadItem(audioItem.url, false, false);
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistActive || !isCurrent))
								{
									// An entry marked playing or streaming that is no longer the
									// active current track is set to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playlistActive && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are checked against the files on
					// storage.
					int count = activity.currentPlaylist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;

							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
									&& !(storageReadable && activity.isCached(url)))
							{
								activity.cacheService.setAvailable(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws only for a run that was not cancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
