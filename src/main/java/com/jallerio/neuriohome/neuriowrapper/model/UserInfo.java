/*
 * Serializable user account model holding the user's locations, sensors with their channels, and
 * release features. hasFeature searches the release features by name.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class UserInfo implements Serializable {
    public static class Channel implements java.io.Serializable {
        public String id = "";
        public int channel = 0;
        public String sensorId = "";
        public String channelType = "";
        /**
         * Defaults to the epoch (time 0) rather than null.
         */
        public Date start = new Date(0);
    }

    public static class Sensor implements java.io.Serializable {
        public String id = "";
        public String name = "";
        public String sensorType = "";
        public String ipAddress = "";
        public String platformType = "pro";

        public Channel[] channels =  new Channel[0];
    }

    public String id = "";
    public String email = "";
    public String name = "";
    public String status = "";

    public Location[] locations = new Location[0];

    public ReleaseFeatureItem[] releaseFeatures = new ReleaseFeatureItem[0];

    /**
     * Exact, case-sensitive match on the feature name. The empty default array returns false, and
     * each item must have a non-null releaseFeature and name.
     */
    public boolean hasFeature(String feature) {
        for(ReleaseFeatureItem item : releaseFeatures) {
            if(item.releaseFeature.name.equals(feature)) {
                return true;
            }
        }

        return false;
    }
}
