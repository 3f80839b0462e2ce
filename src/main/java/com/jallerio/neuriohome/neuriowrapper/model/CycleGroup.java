/*
 * Serializable group record linking an id to an appliance id, with a cycle threshold attribute and
 * an empty guesses type.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class CycleGroup implements Serializable {
    public String id;
    public String applianceId;
    public Attributes attributes;
    public Guesses guesses;

    private class Attributes implements Serializable {
        public int cycleThreshold;
    }
    private class Guesses implements Serializable {}
}
