/*
 * Serializable record of a sensor id, email, IP address and its channels, reusing
 * UserInfo.Channel.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class CommissionedSensor implements Serializable {

    public UserInfo.Channel[] channels;
    public String sensorId = "";
    public String email = "";
    public String ipAddress = "";
}
