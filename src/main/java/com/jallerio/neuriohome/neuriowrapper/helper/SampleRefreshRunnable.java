/*
 * Stream runnable whose sensor-change notification is an empty default, left for subclasses to
 * fill in.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

public abstract class SampleRefreshRunnable extends DataStreamRunnable implements Notifiable {	 
	public SampleRefreshRunnable(long refreshInterval) {
		super(refreshInterval);
	}

	public void notifySensorChanged() {
	}
}
