package com.mivovik.audiomp3babysharkoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist it is handed. The activities bind to it, hand it their list and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public enum State { Preparing, Stopped, Playing, Paused }

	private static final String P = "com.mivovik.audiomp3babysharkoffline.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	private static final int MAX_RETRIES = 3;

	/** Consecutive failed attempts to play the current track; reset once it is prepared. */
	public int retryCount;

	private boolean autoPlay;
	private Playlist playlist;
	private State state = State.Stopped;
	private int playerType;
	private MediaPlayer player;
	/** Asset path or URL of the track last loaded into the player. */
	private String loadedPath;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepareCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
				prepareCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** When true, a list handed over with setPlaylist starts playing its current track. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Null stops playback and clears the list. */
	public void setPlaylist(Playlist playlist) {
		if (playlist == null) {
			stop();
			this.playlist = null;
			return;
		}
		boolean changed = !playlist.isSamePlaylist(this.playlist);
		this.playlist = playlist;
		if (changed && autoPlay && playlist.getCurrentItem() != null) {
			prepareCurrent();
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** A track is loaded in the player. */
	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.type.isLiveStream() && (state == State.Playing || state == State.Preparing);
	}

	/** In ms; -1 when no track is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is prepared or it is a live stream. */
	public int getDuration() {
		AudioItem item = getCurrentItem();
		return isPrepared() && item != null && !item.type.isLiveStream() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			sendPosition(millis);
		}
	}

	/** The current track's title while it is preparing or prepared, else the "no track" text. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return state != State.Stopped && item != null ? item.title : getString(R.string.no_track);
	}

	/**
	 * A valid index selects that track and plays it. Otherwise a paused track resumes, or the
	 * current track (or the first) plays.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentItem() == null) {
			playlist.setCurrentIndex(0);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		if (state == State.Stopped || !pathOf(item).equals(loadedPath)) {
			prepareCurrent();
		} else if (state == State.Paused) {
			player.start();
			setState(State.Playing);
		}
	}

	private void stop() {
		player.reset();
		setState(State.Stopped);
	}

	/** Loads the current track into the player, which starts it once prepared. */
	private void prepareCurrent() {
		AudioItem item = playlist.getCurrentItem();
		String path = pathOf(item);
		if (!path.equals(loadedPath)) {
			loadedPath = path;
			sendBroadcast(broadcast("TRACK_CHANGED"));
		}
		setState(State.Preparing);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", item.title));
		player.reset();
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(path);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private String pathOf(AudioItem item) {
		return item.isAsset() && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (state != State.Preparing) {
			return;
		}
		retryCount = 0;
		player.start();
		setState(State.Playing);
		sendPosition(0);
	}

	/** Plays on as the list's repeat and shuffle modes say, or stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
			prepareCurrent();
		} else {
			stop();
		}
	}

	/** Tries the same track again up to three times (streams drop), then stops and reports it. */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		if (item != null && retryCount < MAX_RETRIES) {
			retryCount++;
			prepareCurrent();
			return true;
		}
		stop();
		String title = item != null ? item.title : "";
		sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
		return true;
	}

	private void setState(State state) {
		if (this.state == state) {
			return;
		}
		this.state = state;
		if (playlist != null) {
			playlist.state = state;
		}
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendPosition(int millis) {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(P + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
