package com.jallerio.neuriohome.neuriowrapper.helper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs itself every interval milliseconds on a single-thread scheduler, and subclasses supply
 * run().
 */
public class DataRefreshRunnable implements Runnable {	 
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> handle;
	private long interval;
	public static boolean inProgress = false;
	
	public DataRefreshRunnable(long refreshInterval) {
		interval = refreshInterval;
	}
	 
	@Override
	public void run() {
	}
	 
	// Start the data pull
	public void resume() {
		// Only schedule if nothing is scheduled yet or the previous schedule was cancelled
		if (handle == null || handle.isCancelled()) {
			// With a zero initial delay, the first run happens as soon as resume is called.
			handle = scheduler.scheduleAtFixedRate(this, 0, interval, TimeUnit.MILLISECONDS);
		}
	}
	 
	// Pause the data refresh from running
	public void pause() {
		if (handle != null) {
			// Passing true interrupts a run in progress, and the cancelled handle lets resume
			// schedule again.
			handle.cancel(true);
		}
	}
}
