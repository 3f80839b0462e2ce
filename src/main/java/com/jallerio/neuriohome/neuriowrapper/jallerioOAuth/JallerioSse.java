/*
 * Serializable holder that nests one InstantMeasurement as data.resource, mirroring the shape of
 * the payload it is read from.
 */
package com.jallerio.neuriohome.neuriowrapper.jallerioOAuth;

import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;

import java.io.Serializable;

public class JallerioSse implements java.io.Serializable {

    public static class SseData implements java.io.Serializable {
        public InstantMeasurement resource;
    }

    public SseData data;
}
