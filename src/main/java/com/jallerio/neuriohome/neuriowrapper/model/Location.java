/*
 * Serializable model of a home location and its billing settings, exchanged as JSON. clone and
 * equals both go through a Gson instance with a time-zone-aware Date adapter: clone serializes and
 * parses back, and equals compares the JSON text of two locations. Static constants, being static,
 * are left out of that JSON.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.io.Serializable;
import java.util.Date;

public class Location implements java.io.Serializable  {
    static transient final private String TAG = Location.class.getName();
    /**
     * These static strings are never serialized, because Gson skips static fields and Java
     * serialization skips both static and transient ones.
     */
    static transient final public String STRING_ID = "SELF_LOCATION";

    static transient final public String TIMEZONE = "FIELD_TIMEZONE";
    static transient final public String ZIP = "FIELD_ZIP";
    static transient final public String HOMESIZE = "FIELD_HOMESIZE";
    static transient final public String HOMETYPE = "FIELD_HOMETYPE";
    static transient final public String PEOPLECOUNT = "FIELD_PEOPLECOUNT";
    static transient final public String BUDGET = "FIELD_BUDGET";
    static transient final public String ALWAYSON_TARGET = "FIELD_ALWAYSON_TARGET";
    static transient final public String PLANTYPE = "FIELD_PLANTYPE";
    static transient final public String WEEKEND_EXCLUSION = "FIELD_WEEKEND_EXCLUSION";
    static transient final public String GENERATION_BILLING = "FIELD_GENERATION_BILLING";
    static transient final public String SOLAR_INCENTIVE = "FILED_SOLAR_INCENTIVE";
    static transient final public String SOLAR_SERVICE = "FILED_SOLAR_SERVICE";

    /**
     * A name paired with a numeric score, reused by Referral and Surveys as well. The no-argument
     * constructor lets an instance be created empty and filled field by field.
     */
    public static class NameScore implements Serializable {
        public NameScore() {

        }
        public NameScore(String name, double score) {
            this.name = name;
            this.score = score;
        }
        public String name;
        public double score;
        public Date updatedAt;
    }

    public String id = "";
    public String name = "";
    public String timezone = "";

    /**
     * Empty arrays and strings as defaults keep freshly built instances from holding nulls in
     * these fields.
     */
    public UserInfo.Sensor[] sensors = new UserInfo.Sensor[0];
    public Date sensorSampleVisibility;

    /** The energy rate in $/kwh */
    public double energyRate = 0.13f;
    /** The fixed charge in $/month */
    public double fixedCharge;

    public String billingType = "flat";
    /**
     * Boxed so the day can be absent (null), unlike the primitive numbers, which default to zero.
     */
    public Integer billingCycleDay;

    public double budget;

    public int homeSize = 0;
    public String homeType;
    public int residents = 0;
    public String postalCode = "";

    public NameScore[] alwaysOn;
    public double taxRate;
    public TimeOfUsePricing timeOfUsePricing;
    public PricingTier[] pricingTiers;
    public NameScore solarBilling;
    public NameScore solarServiceCost;
    public Double solarIncentive;
    public Rank rank;

    @Override
    public Location clone() {
        Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String json = gson.toJson(this);
        return gson.fromJson(json, Location.class);
    }

    @Override
    public boolean equals(Object o) {
        // A non-Location, including null, is never equal.
        if(!(o instanceof Location) || !(o instanceof Serializable))
            return false;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        // Gson writes fields in a fixed order for a given class, so two Locations whose fields
        // hold the same values produce identical strings. For example, a difference in one nested
        // PricingTier price changes the text and makes the result false.
        String json1 = gson.toJson(this);
        String json2 = gson.toJson(o);

        return json1.equals(json2);
    }

    public enum HomeType implements Serializable {
        HOUSE("house", "House"),
        APARTMENT("apartment", "Apartment/Condo"),
        NONE("", "Don't use this to compare my home");

        public String label;
        public String value;
        /**
         * The constructor takes the value first and the label second: HOUSE has value "house" and
         * label "House".
         */
        HomeType(String v, String l) {
            this.value = v;
            this.label = l;
        }

        /**
         * Linear search by value: "apartment" gives "Apartment/Condo", "" gives NONE's label, and
         * an unknown value or null gives null.
         */
        public static String getLabel(String value) {
            for(HomeType homeType : values()) {
                if(homeType.value.equals(value)) {
                    return homeType.label;
                }
            }

            return null;
        }
    }

    public static class PricingTier implements java.io.Serializable {
        public double price;
        /**
         * Boxed so it can be null, unlike price.
         */
        public Double maxConsumption;
    }
}
