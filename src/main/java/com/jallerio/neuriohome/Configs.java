/*
 * Holds the app's session, location and user flags as static fields that every screen and
 * JallerioClient read and write directly. The single instance is created on the first
 * instance(Context) call and carries only the appliance config, so instance() stays null until
 * that call has run. setLastLocation is the one place that derives the location fields from a
 * Location: it either copies them or puts them back to their starting values.
 */
package com.jallerio.neuriohome;

import android.content.Context;

import com.jallerio.neuriohome.neuriowrapper.model.Location;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The app's settings. They are static and are written to and read from the preferences by
 * Utils.storePreferences and Utils.readPreferences. The one instance only holds the appliance
 * config, which is transient so it stays out of serialized and JSON copies.
 */
public class Configs implements Serializable {
    /** The API domain the app treats as live. */
    public static final String PRODUCTION_API_DOMAIN = "api.neur.io";

    // session; the token and the password are transient so JSON reports leave them out
    public static transient String accessToken = null;
    /** Epoch milliseconds */
    public static long accessTokenExpiry = 0;
    public static String apiDomain = PRODUCTION_API_DOMAIN;
    public static String username = "";
    /**
     * Kept in memory so JallerioClient.ensureToken can get a new token by password grant; while it
     * is null no token can be requested.
     */
    public static transient String password = null;
    public static String userId = null;
    public static String displayName = null;
    /**
     * While false, JallerioClient.ensureToken throws JallerioNotLoggedInException without
     * contacting the API.
     */
    public static boolean loggedIn = false;

    // last location, see setLastLocation
    public static String sensorId = "";
    public static String locationId = null;
    /**
     * Starts as the device zone; a location with an empty timezone keeps whatever value is already
     * here.
     */
    public static String timeZone = TimeZone.getDefault().getID();
    public static Double energyRate = null;
    public static double budget = 0;
    public static Integer billingCycleDay = null;
    public static Integer numOfTiers = 0;

    // user flags; null while not known yet
    public static Boolean hasActiveSensors = null;
    public static Boolean hasApplianceRole = null;
    public static Boolean hasEnergyRole = null;
    public static Boolean isFirstTimeLaunch = null;
    public static Boolean isProUser = null;
    public static Boolean isReseller = null;
    /**
     * Starts false, not null as the other flags do, so it reads as hidden until set.
     */
    public static Boolean showEventsTab = false;

    public static boolean alreadyShowedNoDataAlert = false;
    public static boolean notifVerbose = false;

    /**
     * Created lazily by instance(Context); instance() hands it out as it is.
     */
    private static Configs self = null;

    /**
     * Left null until instance(Context) supplies a Context to load it.
     */
    public transient ApplianceConfig applianceConfig;

    public Configs() {
    }

    /**
     * Creates the instance on first use and loads the appliance config with the context.
     */
    public static Configs instance(Context context) {
        if (self == null) {
            self = new Configs();
        }
        // Checked separately from self, so an instance that exists without a config still gets one
        // on the next call that has a Context.
        if (self.applianceConfig == null) {
            self.applianceConfig = ApplianceConfig.instance(context);
        }
        return self;
    }

    /**
     * Null until instance(Context) has run once.
     */
    public static Configs instance() {
        return self;
    }

    /**
     * Makes the given location the current one: the sensor is the first channel of its first
     * sensor. A null location clears the location settings. The name is the user's display name;
     * an empty one leaves displayName as it is.
     */
    public static void setLastLocation(Location location, String name) {
        // A null or empty name keeps the previous displayName, so a caller can update the location
        // alone.
        if (name != null && !name.isEmpty()) {
            displayName = name;
        }

        // Resets to the same values the field initializers use; displayName is left untouched.
        if (location == null) {
            sensorId = "";
            locationId = null;
            timeZone = TimeZone.getDefault().getID();
            energyRate = null;
            budget = 0;
            billingCycleDay = null;
            numOfTiers = 0;
            return;
        }

        // Cleared first so that a location without sensors or channels leaves it empty instead of
        // keeping the previous sensor.
        sensorId = "";
        if (location.sensors != null && location.sensors.length > 0 && location.sensors[0].channels.length > 0) {
            sensorId = location.sensors[0].channels[0].sensorId;
        }
        locationId = location.id;
        // Example: a location with timezone "" while timeZone is "Europe/Paris" leaves
        // "Europe/Paris" in place.
        if (location.timezone != null && !location.timezone.isEmpty()) {
            timeZone = location.timezone;
        }
        energyRate = location.energyRate;
        budget = location.budget;
        billingCycleDay = location.billingCycleDay;
        // Example: three pricing tiers give 3; a null array gives 0.
        numOfTiers = location.pricingTiers != null ? location.pricingTiers.length : 0;
    }
}
