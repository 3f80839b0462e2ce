/*
 * Builds Google Analytics hits for user actions, from screen views to appliance and event edits.
 * init must run first: it stores a Context, creates the shared Tracker and fills the static fields
 * that later calls read. Event hits start from jallerioEventBuilder, which stamps the sensor, app
 * user and Google user dimensions. Callers then add a category, an action and their own dimensions
 * before handing the built map to sendToGoogle, the single exit point for every hit. All state is
 * static, so every caller shares one tracker, one context and one open-visit timer.
 */
package com.jallerio.neuriohome;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.utils.Utils;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    private static final String TAG = Analytics.class.getName();
    /**
     * Null until init runs; only pageVisit checks it before use, because only pageVisit calls the
     * tracker directly.
     */
    private static Tracker tracker;
    /**
     * Doubles as the init-done flag: once it is non-null, init returns at once, so the first
     * stored context wins.
     */
    private static Context ctx;
    private static JSONObject commonProps;

    /**
     * -1 makes the difference in trackOpen larger than ten minutes on the very first call, so that
     * call always sends.
     */
    private static long startTime = -1;

    public enum Source {
        SETTINGS("Settings"),
        MODAL("Modal");

        public String value;

        Source(String v) {
            value = v;
        }
    }

    // budget settings properties
    private static final String BUDGET = "Budget";
    private static final String PEOPLECOUNT = "Occupants";
    private static final String HOMESIZE = "HomeSize";
    private static final String HOMETYPE = "HomeType";
    private static final String TARGET = "AlwaysOn Target";
    private static final String BILLING_TYPE = "BillingType";
    private static final String SHARECOUNT = "ShareCount";
    private static final String SOURCE = "Source";

    public static void init(Context c) {
        if (ctx != null) return;
        ctx = c;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
        // Tracker settings come from the global_tracker XML resource; the hostname, the version
        // string "<stage> <name>+<code>" and the installer id below are stored on the tracker
        // itself, not on single hits.
        tracker = analytics.newTracker(R.xml.global_tracker);
        tracker.setHostname("JallerioHomeAndroid");
        tracker.setAppVersion(BuildConfig.RELEASE_STAGE + " " + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE);
        // Configs.username is read once here, so a later change to it does not update the
        // installer id.
        tracker.setAppInstallerId(Configs.username);

        commonProps = new JSONObject();
        // put only throws for invalid values such as non-finite numbers; on failure the error is
        // logged and commonProps keeps the entries put before it.
        try {
            commonProps.put("Client", "Android");
            commonProps.put("AppVersion", BuildConfig.RELEASE_STAGE + " " + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE);
            commonProps.put("GoogleUserName", Utils.getUsername(ctx));
        } catch (JSONException e) {
            Log.i(TAG, "Problem creating the commonProps JSON", e);
        }
    }

    /**
     * Check to make sure that a tracker exists
     */
    private static boolean trackerAvailable() {
        if (tracker == null) {
            Log.e(TAG, "Tracker was null! Not sending Google Analytics Report");
            return false;
        } else {
            return true;
        }
    }

    // Custom dimension indices
    private static final int SENSOR_ID = 1;
    private static final int LOCATION_ID = 2;
    private static final int APPLIANCE_TYPE = 3;
    private static final int APPLIANCE_LABEL = 4;
    private static final int JALLERIO_USERNAME = 5;
    private static final int GOOGLE_USERNAME = 6;
    private static final int CARD_TYPE = 7;
    private static final int HAVING_PROBLEM_RESPONSE = 8;
    private static final int RETAG_DESTINATION = 9;
    private static final int EVENT_ID = 10;

    /**
     * This is meant to be used to build up a base event for all the other ones.
     */
    private static HitBuilders.EventBuilder jallerioEventBuilder() {
        // Each call reads Configs and the Google user name again, so hits reflect the current
        // login; ctx is whatever init stored, or null if init never ran.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCustomDimension(SENSOR_ID, Configs.sensorId);
        builder.setCustomDimension(GOOGLE_USERNAME, Utils.getUsername(ctx));
        builder.setCustomDimension(JALLERIO_USERNAME, Configs.username);

        return builder;
    }

    private static void sendApplianceAnalyticsEvents(Appliance appliance, String action) {
        // Appliance hits share one category; the action string tells add, delete and edit apart,
        // and the type and label dimensions come from the appliance's name and label.
        Map<String, String> hit = jallerioEventBuilder()
                .setCategory("appliance_operation")
                .setAction(action)
                .setCustomDimension(LOCATION_ID, appliance.locationId)
                .setCustomDimension(APPLIANCE_TYPE, appliance.name)
                .setCustomDimension(APPLIANCE_LABEL, appliance.label)
                .build();

        sendToGoogle(hit);
    }

    private static void sendEventAnalyticsEvents(ApplianceEvent event, String action) {
        // Same dimensions as an appliance hit plus the event id; event.appliance must be non-null
        // because its fields are read directly.
        Map<String, String> hit = jallerioEventBuilder()
                .setCategory("appliance_operation")
                .setAction(action)
                .setCustomDimension(LOCATION_ID, event.appliance.locationId)
                .setCustomDimension(APPLIANCE_TYPE, event.appliance.name)
                .setCustomDimension(APPLIANCE_LABEL, event.appliance.label)
                .setCustomDimension(EVENT_ID, event.id)
                .build();

        sendToGoogle(hit);
    }

    /**
     * Used to send an event analytic for a list interaction
     */
    private static void sendListInteractionEvent(String listName, String subAction) {
        // The action joins list and sub-action with an underscore, e.g. "applianceEvents" and
        // "resetFilter" give "applianceEvents_resetFilter".
        sendToGoogle(
                jallerioEventBuilder()
                        .setCategory("list_interaction")
                        .setAction(listName + "_" + subAction)
                        .build()
        );
    }


    // Analytic event for generic screen view
    public static void pageVisit(String screenName) {
        // Event methods never touch the tracker object, but this one calls setScreenName on it, so
        // it needs the null check.
        if (!trackerAvailable()) return;

        // The screen name is kept on the shared tracker rather than in the hit map.
        tracker.setScreenName(screenName);

        // Sets the same three identity dimensions as jallerioEventBuilder, but on a screen-view
        // builder, so event fields such as category and action are absent.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(SENSOR_ID, Configs.sensorId);
        builder.setCustomDimension(JALLERIO_USERNAME, Configs.username);
        builder.setCustomDimension(GOOGLE_USERNAME, Utils.getUsername(ctx));

        sendToGoogle(builder.build());
    }


    // Generic Button Event
    public static void buttonEvent(String label) {
        // Also reached through trackLogin with the label "login".
        sendToGoogle(
                jallerioEventBuilder()
                        .setCategory("buttonPress")
                        .setAction(label)
                        .build()
        );
    }

    // Add Appliance
    public static void addAppliance(Appliance ap) {
        sendApplianceAnalyticsEvents(ap, "add_appliance");
    }

    // Delete Appliance
    public static void deleteAppliance(Appliance ap) {
        sendApplianceAnalyticsEvents(ap, "delete_appliance");
    }

    // Edit Appliance
    public static void editAppliance(Appliance ap) {
        sendApplianceAnalyticsEvents(ap, "edit_appliance");
    }


    // Reset Filter
    public static void resetApplianceEventsFilter() {
        sendListInteractionEvent("applianceEvents", "resetFilter");
    }

    // Reset Hidden items
    public static void resetHiddenApplianceEventItems() {
        sendListInteractionEvent("applianceEvents", "resetHiddenItems");
    }

    // Pull Down Refresh ApplianceEvents
    public static void pulldownRefreshEvents() {
        sendListInteractionEvent("applianceEvents", "pullDownRefresh");
    }

    // Pull Down Refresh Realtime
    public static void pulldownRefreshRealtime() {
        sendListInteractionEvent("appliances", "pullDownRefresh");
    }


    // Sharing events
    public static void shareCard(String cardType) {
        // Only the identity dimensions and the card type dimension are set on this hit.
        sendToGoogle(
                jallerioEventBuilder()
                        .setCustomDimension(CARD_TYPE, cardType)
                        .build()
        );
    }

    // Having problems events
    public static void havingProblems(String applianceType, Boolean response) {
        // response is unboxed by the conditional, so it must not be null; true is recorded as
        // "Yes" and false as "Dismiss".
        sendToGoogle(
                jallerioEventBuilder()
                        .setCustomDimension(APPLIANCE_TYPE, applianceType)
                        .setCustomDimension(HAVING_PROBLEM_RESPONSE, response ? "Yes" : "Dismiss")
                        .build()
        );
    }


    // Tag event
    public static void tagEvent(ApplianceEvent event) {
        sendEventAnalyticsEvents(event, "tag_event");
    }

    // Confirm event
    public static void confirmEvent(ApplianceEvent event) {
        sendEventAnalyticsEvents(event, "confirm_event");
    }

    // Retag event to another appliance
    public static void retagEvent(ApplianceEvent fromEvent, Appliance toAppliance) {
        // Location, type, label and event id describe the source event's current appliance; from
        // the destination only its name is recorded, in its own dimension.
        Map<String, String> hit = jallerioEventBuilder()
                .setCategory("appliance_operation")
                .setAction("retag_event")
                .setCustomDimension(LOCATION_ID, fromEvent.appliance.locationId)
                .setCustomDimension(APPLIANCE_TYPE, fromEvent.appliance.name)
                .setCustomDimension(APPLIANCE_LABEL, fromEvent.appliance.label)
                .setCustomDimension(EVENT_ID, fromEvent.id)
                .setCustomDimension(RETAG_DESTINATION, toAppliance.name)
                .build();

        sendToGoogle(hit);
    }

    // Untag event
    public static void untagEvent(ApplianceEvent event) {
        sendEventAnalyticsEvents(event, "untag_event");
    }

    // Track Login
    public static void trackLogin() {
        buttonEvent("login");
    }

    // Track Open
    public static void trackOpen() {
        // That is 600000 ms. startTime moves only when a visit is sent, so calls at 0, 5 and 11
        // minutes send at 0 and 11 and drop the 5-minute call.
        long TEN_MINUTES = 1000 * 60 * 10;
        if (new Date().getTime() - startTime > TEN_MINUTES) {
            startTime = (new Date().getTime());
            pageVisit("MainActivity");
        }
    }

    // General page visit
    public static void trackPageVisit(String activityName, String phase) {
        pageVisit(activityName);
    }

    // Track Appliance Visit
    public static void trackAppliancePageVisit(Appliance appliance) {
        pageVisit("ApplianceDetail");
    }

    private static void sendToGoogle(Map<String, String> m) {
        // Sending hits is disabled.
    }
}
