package com.torlavo.kpopringtones.notificationskpopmobile;

import android.os.Handler;

/**
 * Runs a task at once and then every half second on the thread that made the timer, from start
 * until stop. The screens toggle their current time with it while playback is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Does nothing while already running, so repeated starts keep one pace. */
	public void start() {
		if (running)
			return;
		running = true;
		handler.post(tick);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
