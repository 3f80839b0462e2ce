/*
 * Serializable pair of GaugeView configurations, one each for alwayson and minpower.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import com.jallerio.neuriohome.customComponents.GaugeView;

import java.io.Serializable;

public class SaverComparables implements java.io.Serializable {
    public GaugeView.Config alwayson;
    public GaugeView.Config minpower;
}
