/*
 * Serializable usage totals for one appliance over a start-end span: energy, average power, time
 * on and detection accuracy.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class ApplianceStat implements Serializable {
    public String id;
    public Date start;
    public Date end;
    public Appliance appliance;
    public double energy;
    public double averagePower;
    public long timeOn;
    public String detectionAccuracy = "";
}
