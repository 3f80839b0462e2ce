/*
 * Serializable record tying an appliance id to a detection accuracy string, a start-end span and
 * an energy value.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class AccuracyConfirmation implements Serializable {
    public String detectionAccuracy;
    public String applianceId;
    public Date start;
    public Date end;
    public double energy;
}
