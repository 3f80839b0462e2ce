/*
 * Callback for being told that the selected sensor has changed.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

public interface Notifiable {
	void notifySensorChanged();
}
