/*
 * Pairs an appliance with a trained flag, false by default, and a last-used date, null until set.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class ApplianceStatus implements Serializable {
  public Appliance appliance;
  public Boolean isTrained = false;
  public Date lastUsed = null;

  public ApplianceStatus() {
  }

  public ApplianceStatus(Appliance appliance) {
    this.appliance = appliance;
  }
}
