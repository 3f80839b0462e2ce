/*
 * Adds to the scheduled refresh a flag, set by subclasses, that tells whether the stream's socket
 * is open.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

public class DataStreamRunnable extends DataRefreshRunnable {	 
	protected boolean socketIsValid = false;
	 
	public DataStreamRunnable(long refreshInterval) {
		super(refreshInterval);
	}
	
	public boolean isSocketValid() {
		return socketIsValid;
	}
}
