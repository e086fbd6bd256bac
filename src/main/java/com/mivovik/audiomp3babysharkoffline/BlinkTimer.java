package com.mivovik.audiomp3babysharkoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main looper every 500 ms from start() until stop(). The activities blink the
 * elapsed time with it while the player is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the timer, or restarts a running one. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
