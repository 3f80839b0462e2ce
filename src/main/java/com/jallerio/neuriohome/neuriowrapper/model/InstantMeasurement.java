/*
 * Serializable reading at one timestamp of consumption and generation, each as an energy and a
 * power value.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class InstantMeasurement implements Serializable {

    public Date timestamp;
    public float consumptionEnergy;
    public float generationEnergy;
    public float consumptionPower;
    public float generationPower;

    public InstantMeasurement() {
    }
}
