/*
 * Serializable analytics record of an id, name, string value and timestamp, with two nested
 * serializable shapes: ActivityEvent holds a presence flag with two long time fields, and Baseload
 * holds three float readings over a start-end span.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class AnalyticsResult implements Serializable {
    public String id;
    public String name;
    public String value;
    public Date timestamp;

    public static class ActivityEvent implements Serializable {
        public long last_updated;
        public long time;
        public boolean presence;
    }

    public static class Baseload implements Serializable {
        public float baseload;
        public float baseload_24hr;
        public float minpower;

        public Date start;
        public Date end;
    }
}
