package com.mivovik.audiomp3babysharkoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist it is handed.
 */
public class AudioService extends Service {
	public enum State { Preparing, Stopped, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
