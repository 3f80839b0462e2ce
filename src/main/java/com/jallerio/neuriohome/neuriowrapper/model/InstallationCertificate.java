/*
 * Serializable installation record tying a user to a device token and type, an application id and
 * version, and timestamps.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class InstallationCertificate implements Serializable {
    public String id;
    public String userId;
    public String deviceToken;
    public String deviceType;
    public String applicationId;
    public String applicationVersion;
    public Date createdAt;
    public Date updatedAt;
}
