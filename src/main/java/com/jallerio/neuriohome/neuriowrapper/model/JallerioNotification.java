/*
 * Notification model filled by reflection from an Android Bundle. Each public field is set from
 * the bundle string under the same key. Every field except linkText and linkDestination is
 * required, and a missing one raises BadNotificationException.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;

public class JallerioNotification implements Serializable {
    public String title;
    public String shortBody;
    public String body;
    public String type;
    public String linkText;
    public String linkDestination;

    private static final String TAG = JallerioNotification.class.getName();

    public JallerioNotification (Bundle data) throws BadNotificationException {
        // populates the public fields of this class from the key-value pairs of a bundle

        if (data == null)
            throw new BadNotificationException("Bundle data is null!");

        // getFields returns only the public fields, so the private static TAG is never read from
        // the bundle. The order is unspecified, so when several keys are missing, which one is
        // reported can vary.
        for (Field f : getClass().getFields()) {
            if (data.containsKey(f.getName())) {
                try {
                    // Values are read with getString, so a key holding a non-string value sets the
                    // field to null rather than failing.
                    f.set(this, data.getString(f.getName()));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Problem parsing key " + f.getName() + " into notification object");
                }
            } else if (!f.getName().equals("linkText") && !f.getName().equals("linkDestination")) {
                // and make sure we have everything we need (all required fields must be present)
                throw new BadNotificationException("Bundle missing key \"" + f.getName() + "\"!");
            }
        }
    }


    /**
     * Unchecked, because it extends IllegalArgumentException, so callers are not forced to catch
     * it.
     */
    static public class BadNotificationException extends IllegalArgumentException {
        public BadNotificationException (String message) {
            super(message);
        }
    }
}
