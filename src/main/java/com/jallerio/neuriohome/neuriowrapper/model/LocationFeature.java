/*
 * Plain serializable record linking a named feature and its status to a location id.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class LocationFeature implements Serializable {
    public String id;
    public String locationId;
    public String featureName;
    public String featureStatus;
}
