/*
 * Serializable survey answers for a location: appliance profiles, each with a type and its
 * appliances stored as NameScore entries.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class Surveys implements java.io.Serializable {
    public String locationId;
    public ApplianceProfile[] appliancesProfiles;

    public static class ApplianceProfile implements Serializable {
        public String type;
        public Location.NameScore[] appliances;
    }
}
