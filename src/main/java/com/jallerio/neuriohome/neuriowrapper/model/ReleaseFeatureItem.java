/*
 * Serializable wrapper around a feature name; UserInfo.hasFeature searches arrays of these.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class ReleaseFeatureItem implements java.io.Serializable {
    public static class ReleaseFeature implements java.io.Serializable {
        public String name;
    }

    public ReleaseFeature releaseFeature;
}
