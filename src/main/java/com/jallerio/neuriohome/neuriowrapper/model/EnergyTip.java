/*
 * Serializable tip with title, body, date, link text and destination, metadata and a seen flag.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class EnergyTip implements Serializable {
  public String title;
  public String body;
  public Date date;
  public String linkText;
  public String linkDestination;
  public String metaData;
  public boolean isSeen = false;

  /**
   * Stamps the tip with the current time instead of taking a date from the notification; metaData
   * stays null.
   */
  public EnergyTip(JallerioNotification notification) {
    this.title = notification.title;
    this.body = notification.body;
    this.date = new Date();
    this.linkText = notification.linkText;
    this.linkDestination = notification.linkDestination;
  }

  public EnergyTip(String title, String body, Date date, String linkText, String linkDestination) {
    this.title = title;
    this.body = body;
    this.date = date;
    this.linkText = linkText;
    this.linkDestination = linkDestination;
  }

  /**
   * Seen can only be turned on here; nothing shown resets it.
   */
  public void setSeen() {
    this.isSeen = true;
  }
}
