/*
 * Keeps the app's cloud data as shared static resources, each with its own refresh period, and
 * offers static helpers that read or change them. dataRefreshRunnable calls refreshCloudData,
 * which runs at most one AsyncTask at a time; that task fetches userInfo first and then each other
 * resource whose refresh is pending, because later fetches read the Configs.userId and location
 * that userInfo fills in. Lookups such as getLocation walk the cached userInfo tree of locations,
 * sensors and channels. Update methods build a JSON payload, send it through JallerioClient in a
 * background task, and on success usually flag userInfo for a forced update and call
 * refreshCloudData. invalidate, refreshAll and stopBroadcastingAndWipe reset this shared state.
 */
package com.jallerio.neuriohome.neuriowrapper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.cards.ForecastCard;
import com.jallerio.neuriohome.fragment.HistoryFragment;
import com.jallerio.neuriohome.neuriowrapper.collection.EventsResource;
import com.jallerio.neuriohome.neuriowrapper.collection.LiveSamples;
import com.jallerio.neuriohome.neuriowrapper.helper.DataRefreshRunnable;
import com.jallerio.neuriohome.neuriowrapper.helper.DerivedResource;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.AnalyticsResult;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStat;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;
import com.jallerio.neuriohome.neuriowrapper.model.CommissionedSensor;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.model.Cycle;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.LocationFeature;
import com.jallerio.neuriohome.neuriowrapper.model.Rank;
import com.jallerio.neuriohome.neuriowrapper.model.Surveys;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.neuriowrapper.model.UserRole;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Utils;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that is used to manage all data related code
 */
public class CurrentData {

    private static final String TAG = CurrentData.class.getName();

    /**
     * Refresh periods handed to the resource constructors below, in the same units as the 300000
     * and 600000 literals used elsewhere; daily consumption uses a shorter period than total
     * consumption.
     */
    public static final int DAILY_CONS_PULL = 360000;
    public static final int TOTAL_CONS_PULL = 600000;

    /**
     * Events and appliance statuses share the same period as the literal 300000 used by the user
     * resources.
     */
    public static final int EVENTS_PULL = 300000;
    public static final int APPLIANCES_PULL = 300000;

    /**
     * Uses the four-argument constructor, a name and a class for a cached copy; unlike the sensor
     * resources below it does not override getCacheName, so one cache serves every sensor.
     */
    public static TimedResource<UserInfo> userInfo =
            new TimedResource<UserInfo>(300000, true, "UserInfo", UserInfo.class) {
                @Override
                protected boolean fetchFromApi() {
                    try {
                        // The stored result is checked before use, so an invalid response does not
                        // overwrite Configs.userId or the last location.
                        setResource(JallerioClient.getCurrentUserInfo());
                        if (isDataValid()) {
                            // Configs.userId set here is what userRoles and recentlyCommissioned
                            // need before they can fetch anything.
                            Configs.userId = userInfo.getResource().id;
                            // getLocation reads the resource that setResource just stored, so the
                            // location matches the user info fetched on this call.
                            Configs.setLastLocation(getLocation(Configs.sensorId),
                                    userInfo.getResource().name);
                        }
                        // Returns true whenever the call did not throw, even when the stored data
                        // failed isDataValid.
                        return true;
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.e(TAG, "Exception while fetching currentUser info", e);
                        // A not-logged-in error clears the cached user info, so later lookups such
                        // as getLocation return null.
                        resetData();
                        return false;
                    }
                }
            };

    /**
     * Has no cache arguments, so it only lives in memory; it depends on Configs.userId, which only
     * a valid userInfo fetch sets.
     */
    public static TimedResource<UserRole[]> userRoles =
            new TimedResource<UserRole[]>(300000) {
                @Override
                protected boolean fetchFromApi() {
                    // Without a user id there is nothing to ask for, so the fetch reports failure
                    // without a network call.
                    if (Configs.userId != null && !Configs.userId.isEmpty()) {
                        try {
                            setResource(JallerioClient.getCurrentUserRoles(Configs.userId));
                            return true;
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG,
                                    "Exception while fetching current user's roles", e);
                            return false;
                        }
                    }
                    return false;
                }
            };

    /**
     * Cached per sensor through the getCacheName override below; the result decides nothing else
     * in this class.
     */
    public static TimedResource<Cobrand> cobrand =
            new TimedResource<Cobrand>(300000, true, "Cobrand", Cobrand.class) {
                @Override
                protected boolean fetchFromApi() {
                    // The base fetchFromApi runs first and its return value is dropped; only the
                    // sensor fetch below decides the result.
                    super.fetchFromApi();
                    if (Configs.sensorId != null && !Configs.sensorId.isEmpty()) {
                        try {
                            Cobrand fetchedResource =
                                    JallerioClient.getCurrentCobrand(Configs.sensorId);
                            // Stores through the static field, which is this same instance; a null
                            // cobrand is stored too.
                            cobrand.setResource(fetchedResource);
                            // Only a non-null cobrand advances the timestamp and counts as
                            // success, so a null response is reported as failure.
                            if (fetchedResource != null) {
                                cobrand.updateTimeStamp();
                                return true;
                            }
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Exception while fetching current user's " +
                                    "roles", e);
                        }
                    }
                    return false;
                }

                @Override
                protected String getCacheName() {
                    // Appends "_" and the current sensor id to the base name, so switching
                    // Configs.sensorId reads and writes a separate cache entry.
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    /**
     * refreshCloudData fetches this only for a valid reseller user; it needs Configs.userId like
     * userRoles.
     */
    public static TimedResource<CommissionedSensor[]> recentlyCommissioned =
            new TimedResource<CommissionedSensor[]>(300000) {
                @Override
                protected boolean fetchFromApi() {
                    if (Configs.userId != null && !Configs.userId.isEmpty()) {
                        try {
                            setResource(
                                    JallerioClient.getRecentlyCommissionedSensors(Configs.userId));
                            return true;
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Exception while fetching current user's " +
                                    "recently commissioned sensors", e);
                            return false;
                        }
                    }
                    return false;
                }
            };

    /**
     * Live samples for the current sensor; the runnable's resume starts the stream with
     * fetchForSensor and pause stops it, and isBusyPeriod reads its samples.
     */
    public static LiveSamples instMeasurement = new LiveSamples();

    /**
     * Source of the appliances resource below; every appliance listed there comes out of these
     * statuses.
     */
    public static TimedResource<ApplianceStatus[]> applianceStatuses =
            new TimedResource<ApplianceStatus[]>(APPLIANCES_PULL) {
                @Override
                protected boolean fetchFromApi() {
                    Log.d(TAG, "fetch applianceStatuses called!");
                    try {
                        setResource(JallerioClient.getApplianceStatuses(Configs.sensorId));
                        // Success means the stored statuses passed isDataValid, not just that the
                        // call returned.
                        if (isDataValid()) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.i(TAG,
                                "Problem fetching appliance statues", e);
                        return false;
                    }
                }
            };

    /**
     * Holds no network call of its own; its array is rebuilt from applianceStatuses each time that
     * source reports a refresh.
     */
    public static DerivedResource<Appliance[],ApplianceStatus[]> appliances =
        new DerivedResource<Appliance[],ApplianceStatus[]> (applianceStatuses) {
            @Override
            protected void onSourceRefreshed(TimedResource<ApplianceStatus[]> source) {
                // Checks the static source field, which is the same object passed in as source,
                // since this resource was built from applianceStatuses.
                if (applianceStatuses.isDataValid()) {
                    ArrayList<Appliance> list = new ArrayList<Appliance>();
                    for (ApplianceStatus applianceStatus : source.getResource()) {
                        list.add(applianceStatus.appliance);
                        // hasTrainedAppliances only ever turns true here; no method in this class
                        // sets it back to false.
                        if (applianceStatus.isTrained) hasTrainedAppliances = true;
                    }

                    // Keeps the order of the status array, so index i of appliances matches index
                    // i of the statuses it came from.
                    setResource(list.toArray(new Appliance[list.size()]));
                } else resetData();

                // The base handling runs only after the new array, or the reset, is in place.
                super.onSourceRefreshed(source);
            }
        };

    /**
     * Covers the current billing period, from the last billing date to the next one taken from
     * CostCalculator, for the current location.
     */
    public static TimedResource<ApplianceStat[]> usageBreakdown =
            new TimedResource<ApplianceStat[]>(300000, true,
                    "UsageBreakdown", ApplianceStat[].class) {
                @Override
                protected boolean fetchFromApi() {
                    try {
                        // getLocationId falls back to the last stored Configs.locationId when the
                        // sensor is not found in userInfo.
                        setResource(JallerioClient.getUsageBreakdown(getLocationId(Configs.sensorId),
                                CostCalculator.getLastBillingDate(),
                                CostCalculator.getNextBillingDate()));
                        if (isDataValid()) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.i(TAG, "Problem fetching appliance statues", e);
                        return false;
                    }
                }

                @Override
                protected String getCacheName() {
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    /**
     * Requests the "baseload" analytics for the sensor; any response that does not throw counts as
     * success, null included.
     */
    public static TimedResource<AnalyticsResult[]> historicAlwaysOn =
            new TimedResource<AnalyticsResult[]>(600000, true,
                    "historic_alwaysOn", AnalyticsResult[].class) {
                @Override
                protected boolean fetchFromApi() {
                    try {
                        setResource(JallerioClient.getAnalyticsArraySensor(
                                Configs.sensorId, "baseload"));
                        return true;
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.i(TAG, "problem fetching historical alwayson", e);
                        return false;
                    }
                }

                @Override
                protected String getCacheName() {
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    // location features
    public static TimedResource<LocationFeature[]> locationFeatures = new TimedResource<>();

    /**
     * Lower bound on how many days of daily consumption are requested.
     */
    public static final long DAYS_AGO_TO_LOAD_CONS = 7;
    /**
     * Requests at least seven days, or the whole current billing period when it is longer, in the
     * location's timezone.
     */
    public static TimedResource<ConsumptionSummary[]> dailyCons =
            new TimedResource<ConsumptionSummary[]>(DAILY_CONS_PULL, true,
                    "DailyCons", ConsumptionSummary[].class) {
                @Override
                protected boolean fetchFromApi() {
                    Location location = getLocation(Configs.sensorId);
                    // The location supplies the timezone, so without a loaded userInfo entry for
                    // this sensor the fetch stops before any network call.
                    if(location == null) {
                        return false;
                    }
                    try {
                        long maxDaysToLoad = DAYS_AGO_TO_LOAD_CONS;

                        Calendar currBillDate = Calendar.getInstance();
                        currBillDate.setTime(CostCalculator.getLastBillingDate());
                        // Milliseconds from the last billing date to now; for a billing date 20
                        // days ago this is about 20 days' worth.
                        long dateDiff = Calendar.getInstance().getTimeInMillis() -
                                currBillDate.getTimeInMillis();
                        // toDays truncates, so 2.9 days gives 2; a billing date in the future
                        // gives a negative number, which the max below ignores.
                        long daysSinceBilling = TimeUnit.MILLISECONDS.toDays(dateDiff);
                        // Worked cases: 20 days since billing gives max(7, 20) = 20 days; 3 days
                        // since billing gives max(7, 3) = 7 days.
                        maxDaysToLoad = Math.max(maxDaysToLoad, daysSinceBilling);
                        // isTimeOfUse reads the same location, so the request matches the
                        // location's billing type.
                        setResource(JallerioClient.getDailyCons(Configs.sensorId, maxDaysToLoad,
                                isTimeOfUse(), location.timezone));
                        return true;
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.e(TAG, "Problem fetching daily cons", e);
                        return false;
                    }
                }

                @Override
                protected String getCacheName() {
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    /**
     * Totals consumption from the last billing date up to the moment of the call, in the
     * location's timezone.
     */
    public static TimedResource<ConsumptionSummary[]> totalCons =
            new TimedResource<ConsumptionSummary[]>(TOTAL_CONS_PULL, true,
                    "TotalCons", ConsumptionSummary[].class) {
                @Override
                protected boolean fetchFromApi() {
                    Location location = getLocation(Configs.sensorId);
                    // As in dailyCons, the location's timezone is required, so no request is made
                    // without it.
                    if(location == null) {
                        return false;
                    }

                    Date startDate = CostCalculator.getLastBillingDate();

                    try {
                        // Stores through the static field, which is this same instance.
                        totalCons.setResource(JallerioClient.getTotalConsumption(
                                Configs.sensorId, startDate, new Date(), location.timezone));
                        return true;
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.e(TAG, "Problem retrieving total consumption", e);
                        return false;
                    }
                }

                @Override
                protected String getCacheName() {
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    /**
     * refreshCloudData only fetches this for a pro user; it is keyed by location id rather than
     * sensor id.
     */
    public static TimedResource<Surveys> applianceProfile =
            new TimedResource<Surveys>(600000, true, "ApplianceProfile", Surveys.class) {
                @Override
                protected boolean fetchFromApi() {
                    try{
                        String locationId = getLocationId(Configs.sensorId);
                        setResource(JallerioClient.getApplianceProfile(locationId));
                        // Success means the stored profile passed isDataValid.
                        return isDataValid();
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.i(TAG, "Problem fetching appliance profile", e);
                        return false;
                    }
                }

                @Override
                protected String getCacheName() {
                    return super.getCacheName() + "_" + Configs.sensorId;
                }
            };

    /**
     * Events are loaded in pages through fetchMore; refreshCloudData decides each cycle whether to
     * refresh, lazy load or backfill.
     */
    public static EventsResource applianceEvents = new EventsResource(EVENTS_PULL);

    /**
     * The last started refresh task, kept so refreshCloudData can skip starting another while it
     * runs.
     */
    private static AsyncTask<Void, Integer, Boolean> dataRefreshTask = null;

    /**
     * Period given to dataRefreshRunnable below, the faster of the two live polling periods.
     */
    public static final int INST_MEASUREMENT_FAST_PULL = 1000;

    /**
     * The slower counterpart of INST_MEASUREMENT_FAST_PULL.
     */
    public static final int INST_MEASUREMENT_SLOW_PULL = 30000;

    /**
     * Lays down the overall logic that's used to pull
     * data from the cloud onto the mobile phone
     */
    public static DataRefreshRunnable dataRefreshRunnable =
            new DataRefreshRunnable(INST_MEASUREMENT_FAST_PULL) {
                @Override
                public void run() {
                    // The base run goes first; refreshCloudData then returns at once if an earlier
                    // refresh task is still running.
                    super.run();
                    Log.i(TAG, "======================================================");
                    Log.i(TAG, "DataRefreshRunnable run");
                    Log.i(TAG, "... will now run refreshCloudData");
                    refreshCloudData();
                }

                @Override
                public void resume() {
                    // A logged-out user gets neither the periodic refresh nor the live stream.
                    if (!Configs.loggedIn) {
                        return;
                    }

                    super.resume();

                    //Resume the instant measurement list
                    instMeasurement.fetchForSensor(Configs.sensorId);
                }

                @Override
                public void pause() {
                    super.pause();
                    // Stops the live stream along with the periodic refresh, so no samples arrive
                    // while paused.
                    instMeasurement.pauseStream();
                }
            };

    /**
     * Thin wrappers so callers need not reach the runnable directly.
     */
    public static void resumeDataRefresh () {
        dataRefreshRunnable.resume();
    }

    public static void pauseDataRefresh () {
        dataRefreshRunnable.pause();
    }

    /**
     * Detaches listeners from most resources and then wipes their data through invalidate;
     * recentlyCommissioned, userRoles and locationFeatures are also reset directly.
     */
    public static void stopBroadcastingAndWipe() {
        Log.d(TAG, "invalidating all resources - stopBroadcastingAndWipe");

        try {
            instMeasurement.removeAllRefreshListeners();
            applianceStatuses.removeAllRefreshListeners();
            appliances.removeAllRefreshListeners();
            applianceEvents.removeAllRefreshListeners();
            dailyCons.removeAllRefreshListeners();
            totalCons.removeAllRefreshListeners();
            usageBreakdown.removeAllRefreshListeners();
            recentlyCommissioned.resetData();
            // userRoles and locationFeatures are reset here because invalidate does not touch
            // them.
            userRoles.removeAllRefreshListeners();
            userRoles.resetData();
            locationFeatures.resetData();
            userInfo.removeAllRefreshListeners();
            // Inside the try; if a listener removal throws, the catch still calls invalidate so
            // the data is wiped anyway.
            invalidate();
        } catch (Exception e) {
            Log.e(TAG, "Failed while stopBroadcastingAndWipe", e);
            invalidate();
        }
    }

    /**
     * Resets the data of most resources and clears the appliance name map; userRoles,
     * locationFeatures and the group-to-appliance map keep their contents.
     */
    public static void invalidate() {
        Log.d(TAG, "invalidating all resources");
        // A failure in one reset is logged and the resets after it are skipped, so some resources
        // may keep data.
        try {
            instMeasurement.resetData();
            applianceStatuses.resetData();
            appliances.resetData();
            applianceEvents.resetData();
            // Cleared with the appliance data so names are not looked up for appliances that are
            // gone.
            hashMapApplianceIdtoName.clear();
            recentlyCommissioned.resetData();
            dailyCons.resetData();
            totalCons.resetData();
            cobrand.resetData();
            usageBreakdown.resetData();
            historicAlwaysOn.resetData();
            applianceProfile.resetData();
            userInfo.resetData();
        } catch (Exception e) {
            Log.e(TAG, "Failed while invalidating all resources", e);
        }
    }

    /**
     * Pauses first so the periodic refresh does not run against half-reset data, then flags each
     * resource so the next cycle fetches it regardless of age.
     */
    public static void refreshAll() {
        try {
            pauseDataRefresh();
            invalidate();

            // Flags are set after invalidate, so the next cycle fetches fresh data rather than
            // relying on the reset state.
            appliances.flagForceUpdate();
            applianceEvents.flagForceUpdate();
            applianceStatuses.flagForceUpdate();
            instMeasurement.flagForceUpdate();
            recentlyCommissioned.flagForceUpdate();
            usageBreakdown.flagForceUpdate();
            applianceProfile.flagForceUpdate();
            dailyCons.flagForceUpdate();
            totalCons.flagForceUpdate();
            cobrand.flagForceUpdate();
            userInfo.flagForceUpdate();
            resumeDataRefresh();
        } catch (Exception e) {
            Log.e(TAG, "Failed while executing refreshAll", e);
            // The catch also resumes, so an error during the reset does not leave the periodic
            // refresh paused.
            resumeDataRefresh();
        }
    }

    /**
     * Refresh all time sensitive resources from the cloud.
     */
    public static void refreshCloudData() {
        // Only one refresh task runs at a time; a finished task is replaced by a new one on the
        // next call.
        if (dataRefreshTask != null && dataRefreshTask.getStatus() == AsyncTask.Status.RUNNING) return;

        // All fetches below run in order on one background thread, so each may use the results of
        // the ones before it.
        dataRefreshTask = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Marks a refresh as running for other code that reads
                // DataRefreshRunnable.inProgress; it is cleared at the end of this method.
                DataRefreshRunnable.inProgress = true;

                // User info goes first because getLocation, Configs.userId and
                // Configs.sensorId-based lookups in later fetches depend on it.
                if (!userInfo.isDataValid() || userInfo.pendingRefresh()) {
                    Log.i(TAG, "Getting UserInfo since it seems it's become invalid");
                    userInfo.fetch();
                }

                // Needs Configs.userId, which the userInfo fetch above sets when its data is
                // valid.
                if (!userRoles.isDataValid() || userRoles.pendingRefresh()) {
                    Log.i(TAG, "Getting user roles since it seems it's become invalid");
                    userRoles.fetch();
                }

                // isReseller returns null when userInfo is invalid; testing userInfo.isDataValid()
                // first keeps the null Boolean from being unboxed in this condition.
                if (userInfo.isDataValid() && isReseller() &&
                        (!recentlyCommissioned.isDataValid() || recentlyCommissioned.pendingRefresh())) {
                    Log.i(TAG,  "Getting recently commissioned sensors" +
                            "since it seems it's become invalid");
                    recentlyCommissioned.fetch();
                }

                // These resources are fetched only when pendingRefresh says so; an invalid
                // resource that is not pending waits for the next cycle.
                if (dailyCons.pendingRefresh()) {
                    Log.i(TAG, "refreshing daily cons");
                    dailyCons.fetch();
                }

                if (usageBreakdown.pendingRefresh()) {
                    usageBreakdown.fetch();
                }

                // Cobrand
                if (cobrand.pendingRefresh()) {
                    Log.i(TAG, "Getting cobrand since it seems it's become invalid");
                    cobrand.fetch();
                }

                if (totalCons.pendingRefresh()) {
                    Log.i(TAG, "refreshing total cons");
                    totalCons.fetch();
                }

                if (CurrentData.historicAlwaysOn.pendingRefresh()) {
                    Log.i(TAG, "fetching historical always on");
                    CurrentData.historicAlwaysOn.fetch();
                }

                // Configs.isProUser is a Boolean; the null check comes first so a null value is
                // not unboxed.
                if (applianceProfile.pendingRefresh() &&
                        (Configs.isProUser != null && Configs.isProUser)) {
                    Log.i(TAG, "calling fetch on applianceProfile");
                    applianceProfile.fetch();
                }

                // Get & refresh available appliances
                if (ApplianceConfig.instance() != null &&
                        !ApplianceConfig.instance().availableListIsValid()) {
                    Log.i(TAG, "Getting available appliances list since it seems it's become invalid");
                    ApplianceConfig.instance().initAvailableAppliancesList();
                }

                // Fetching the statuses is also what rebuilds the derived appliances array.
                if (applianceStatuses.pendingRefresh()) {
                    Log.i(TAG, "refreshing appliances");
                    applianceStatuses.fetch();
                }

                // At most one events fetch per cycle: a pending refresh of loaded events first,
                // then a lazy load of the next page or a first load, then backfilling.
                if (applianceEvents.isInitialized() && applianceEvents.pendingRefresh()) {
                    Log.d(TAG, "refreshing applianceEvents due to pending refresh");
                    // The argument selects the fetchMore mode; true is used both for the pending
                    // refresh and for backfilling.
                    applianceEvents.fetchMore(true);
                } else if (applianceEvents.shouldLazyLoadNext() ||
                        !applianceEvents.isDataValid()) {
                    Log.d(TAG, "lazy loading next day");
                    applianceEvents.fetchMore(false);
                } else if (applianceEvents.notDoneBackloading()) {
                    Log.d(TAG, "refreshing applianceEvents since applianceEventStartDate is less than 7 days ago");
                    applianceEvents.fetchMore(true);
                }

                // Cleared only when the method reaches this line.
                DataRefreshRunnable.inProgress = false;
                // The task's result is not read; doInBackground returns null.
                return null;
            }
        };
        // Starts the task; the fetches above run off the caller's thread.
        dataRefreshTask.execute();
    }

    /**
     * Get the baseline power threshold from the always-on rank.
     */
    public static Double getBaselinePowerThreshold() {
        // use the rank if you have it.
        Rank rank = getAlwaysOnRank();
        // Without an always-on rank there is no threshold, and callers get null rather than a
        // default value.
        if (rank != null) {
            return rank.percentile.score;
        }
        return null;
    }

    public static Rank getAlwaysOnRank() {
        Location location = getLocation(Configs.sensorId);
        // Returns the location's rank only when userInfo is valid, the sensor's location is found
        // and the rank's metric is exactly "always_on"; otherwise null.
        return ((userInfo.isDataValid()) &&
                location != null && location.rank != null &&
                location.rank.category.metric.equals("always_on")) ?
                location.rank : null;
    }

    /**
     * Get the location by Sensor ID
     */
    public static Location getLocation(String sensorId) {
        // Reads the cached user info only; no network call is made here.
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null || userInfoObj.locations.length == 0) {
            return null;
        }

        // Searches location, then sensor, then channel, and returns the first location that has
        // any channel whose sensorId matches; locations or sensors with null arrays are skipped.
        for (int x = 0; x < userInfoObj.locations.length; x++)
        {
            if (userInfoObj.locations[x].sensors == null) {continue;}

            for (int y = 0; y < userInfoObj.locations[x].sensors.length; y++)
            {
                if (userInfoObj.locations[x].sensors[y].channels == null) {continue;}

                for (int z = 0; z < userInfoObj.locations[x].sensors[y].channels.length; z++)
                {
                    // A null sensorId argument matches no channel, so the method then returns
                    // null.
                    if (userInfoObj.locations[x].sensors[y].channels[z].sensorId.equals(sensorId))
                    {
                        Log.d(TAG, "LocationId: " + userInfoObj.locations[x].id);
                        return userInfoObj.locations[x];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the location ID by Sensor ID
     */
    public static String getLocationId(String sensorId) {
        // Besides returning the id, this stores it in Configs.locationId, so later calls can fall
        // back to it.
        Location location = getLocation(sensorId);
        if (location != null)
        {
            Configs.locationId = location.id;
            return Configs.locationId;
        }
        // When the sensor is not found, the last stored Configs.locationId is returned, which may
        // belong to an earlier lookup or be null.
        return Configs.locationId;
    }

    /**
     * Get Location Name from its Sensor Id
     */
    public static String getLocationName(String sensorId) {
        Location location = getLocation(sensorId);
        // An unknown sensor yields an empty string rather than null.
        return (location != null) ? location.name : "";
    }

    /**
     * Matches by appliance name equal to the given string; returns null when appliances is not
     * valid and an empty array when nothing matches.
     */
    public static Appliance[] getAppliancesByType(String type) {
        if (!appliances.isDataValid()) {
            return null;
        }

        Appliance[] resourceList =
            appliances.getResource();
        ArrayList<Appliance> list = new ArrayList<Appliance>();
        for (Appliance appliance: resourceList) {
            if (appliance.name.equals(type)) {
                list.add(appliance);
            }
        }

        return list.toArray(new Appliance[list.size()]);
    }

    /**
     * Method to return an appliance with a given ID
     */
    public static Appliance getAppliance(String applianceId) {
        // A null or empty id, or appliances that are not loaded, give null without searching.
        if (applianceId != null && !applianceId.isEmpty() && appliances.isDataValid()) {
            // Linear search in array order; the first appliance with an equal id is returned.
            for (Appliance appliance : appliances.getResource()) {
                if (appliance.id.equals(applianceId)) {
                    return appliance;
                }
            }
        }
        return null;
    }

    /**
     * Method to return the status of an appliance with a given ID
     */
    public static ApplianceStatus getApplianceStatus(String applianceId) {
        // Works on the status array directly, so it does not depend on the derived appliances
        // array.
        if (!applianceStatuses.isDataValid()) {
            return null;
        }

        for (ApplianceStatus status : applianceStatuses.getResource()) {
            // A null id matches nothing here, so the result is null.
            if (status.appliance.id.equals(applianceId)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Hash tables to map group IDs to appliance IDs, and appliance IDs to names
     */
    public static HashMap<String, String> hashMapGroupIdToApplianceId = new HashMap<String, String>();
    /**
     * A Hashtable, so access is synchronized and null keys or values are rejected; invalidate
     * clears it.
     */
    public static Hashtable<String, String> hashMapApplianceIdtoName = new Hashtable<String, String>();
    /**
     * Set by the appliances resource when any status reports isTrained.
     */
    public static boolean hasTrainedAppliances = false;

    public static Appliance getAppliance(Cycle cycle) {
        // An unknown groupId gives a null appliance id from the map, and getAppliance(String) then
        // returns null.
        if (cycle==null) return null;
        return getAppliance(hashMapGroupIdToApplianceId.get(cycle.groupId));
    }

    public static Appliance add(Appliance appliance) {
        // The server call comes first. The local arrays are extended only when it stored the
        // appliance and both applianceStatuses and appliances are loaded. Otherwise this returns
        // null, even when the server call was made.
        try {
            appliance = JallerioClient.addAppliance(appliance);
        } catch (JallerioClient.JallerioNotLoggedInException e) {
            Log.e(TAG, "Trying to add appliance when not logged in", e);
            appliance = null;
        }
        if(appliance != null && applianceStatuses.isDataValid() && appliances.isDataValid()) {
            // Copies are made because the resource arrays are fixed-size; the new arrays replace
            // them below.
            ArrayList<ApplianceStatus> applianceStatusArrayList =
                    new ArrayList<ApplianceStatus>(Arrays.asList(applianceStatuses.getResource()));
            ArrayList<Appliance> applianceArrayList =
                    new ArrayList<Appliance>(Arrays.asList(appliances.getResource()));

            applianceArrayList.add(appliance);
            // A status is built from the returned appliance so the two arrays gain one entry each
            // and stay aligned by index.
            applianceStatusArrayList.add(new ApplianceStatus(appliance));

            applianceStatuses.setResource(applianceStatusArrayList.toArray(
                    new ApplianceStatus[applianceStatusArrayList.size()]));
            appliances.setResource(applianceArrayList.toArray(
                    new Appliance[applianceArrayList.size()]));

            return appliance;
        }
        return null;
    }

    /**
     * Removes the first event equal to the given one from applianceEvents and stores the shorter
     * array; with no match the same contents are stored again.
     */
    private static void remove(ApplianceEvent event) {
        ArrayList<ApplianceEvent> applianceEventArrayList = new ArrayList<ApplianceEvent>
                (Arrays.asList(applianceEvents.getResource()));

        for(ApplianceEvent e : applianceEventArrayList) {
            if(e.equals(event)) {
                applianceEventArrayList.remove(e);
                Log.d(TAG, "applianceEvent removed");
                // Leaving the loop right after removing keeps the for-each from advancing over a
                // list it just changed, which would throw.
                break;
            }
        }

        applianceEvents.setResource(applianceEventArrayList.toArray(
                new ApplianceEvent[applianceEventArrayList.size()]));

    }

    /**
     * The server removal comes first; the local arrays change only when the server reported
     * success and appliances is loaded.
     */
    public static Boolean remove(Appliance appliance) {
        boolean res = false;
        try {
            // Throws a NullPointerException before any server call if appliance is null.
            res = JallerioClient.removeAppliance(appliance.id);
            if(res && appliances.isDataValid()) {
                ArrayList<Appliance> applianceArrayList =
                        new ArrayList<Appliance>(Arrays.asList(appliances.getResource()));
                // ArrayList.remove(Object) uses equals, so the appliance passed in must equal the
                // cached one to be removed.
                applianceArrayList.remove(appliance);

                appliances.setResource(applianceArrayList.toArray(
                        new Appliance[applianceArrayList.size()]));

            // This block sits inside the success branch, so statuses are only pruned after the
            // appliance array was.
            if(applianceStatuses.isDataValid()) {
                ArrayList<ApplianceStatus> applianceStatusesList =
                        new ArrayList<ApplianceStatus>(Arrays.asList(applianceStatuses.getResource()));
                for (ApplianceStatus status : applianceStatusesList) {
                    if (status.appliance.equals(appliance)) {
                        applianceStatusesList.remove(status);
                        // Stops after the first match, which also keeps the for-each from
                        // continuing over the changed list.
                        break;
                    }
                }
                applianceStatuses.setResource(applianceStatusesList.toArray(
                        new ApplianceStatus[applianceStatusesList.size()]));
                // Returns true once both arrays were updated; a server success with appliances not
                // loaded falls through and returns res, also true, with no local change.
                return true;
                }
            }
        } catch (JallerioClient.JallerioNotLoggedInException e) {
            Log.e(TAG, "", e);
        }
        // False when the server refused or the user was not logged in.
        return res;
    }

    /**
     * Update an appliance event in the cloud
     */
    public static void  tagApplianceEvent(final Context context, final ApplianceEvent applianceEvent,
                                          final boolean updateAll, final EventUpdateCallback callback) {
        // The dialog is shown on the caller's thread before the task starts and is dismissed only
        // in onPostExecute.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.saving_field), true);
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            private ApplianceEvent updatedEvent;
            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    // The event must already be in applianceEvents by equals, since its index is
                    // used to put the edited event in its place.
                    ArrayList<ApplianceEvent> applianceEventArrayList = new ArrayList<ApplianceEvent>
                            (Arrays.asList(CurrentData.applianceEvents.getResource()));
                    int index = applianceEventArrayList.indexOf(applianceEvent);
                    // The local array is updated before the server call, so the edit shows even if
                    // the server later rejects it.
                    applianceEventArrayList.set(index, applianceEvent);
                    CurrentData.applianceEvents.setResource(applianceEventArrayList.toArray(
                            new ApplianceEvent[applianceEventArrayList.size()]));

                    // Kept in a field so onPostExecute can merge the server's copy of the event.
                    updatedEvent = JallerioClient.updateApplianceEvent(applianceEvent, updateAll);
                    if (updatedEvent != null) {
                        return true;
                    }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem tagging appliance event", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progressDialog.dismiss();
                if(success) {
                    // update the single changed event
                    applianceEvents.sortAndUpdate(null, new ApplianceEvent[]{updatedEvent});

                    //And then make sure the refresh runnable knows to get everything else
                    applianceEvents.flagForceUpdate();
                    applianceStatuses.flagForceUpdate();
                    // refreshCloudData skips the call if a refresh task is already running, so the
                    // flags may take effect on a later cycle.
                    refreshCloudData();
                    Toast.makeText(context, context.getResources().getString(R.string.toast_success_update),
                            Toast.LENGTH_LONG).show();
                    // The callback runs only on success and always receives true; on failure the
                    // user sees only the toast.
                    if (callback != null) callback.onTaggingFinished(success);
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.toast_failure_applianceInfoSave),
                            Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(success);
            }
        });
    }

    /**
     * tagApplianceEvent calls this only after a successful update.
     */
    public interface EventUpdateCallback {
        public void onTaggingFinished(boolean success);
    }

    /**
     * Update an appliance event with the confirmation attribute.
     */
    public static void  updateApplianceEventConfirmation(final Context context,
                                                         final ApplianceEvent applianceEvent) {
        // Like tagApplianceEvent, but with no progress dialog, no callback and no refresh after
        // success.
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    // update the data object locally
                    ArrayList<ApplianceEvent> applianceEventArrayList = new ArrayList<ApplianceEvent>
                            (Arrays.asList(CurrentData.applianceEvents.getResource()));
                    // The same precondition as in tagApplianceEvent: the event must already be in
                    // the list by equals.
                    int index = applianceEventArrayList.indexOf(applianceEvent);
                    applianceEventArrayList.set(index, applianceEvent);
                    CurrentData.applianceEvents.setResource(applianceEventArrayList.toArray(
                            new ApplianceEvent[applianceEventArrayList.size()]));

                    // Sends the event with its own isConfirmed value, so the caller sets that
                    // field before calling.
                    if (JallerioClient.confirmApplianceEvent(applianceEvent, applianceEvent.isConfirmed)) {
                        return true;
                    }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem updating event confirmation", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Only failure is reported to the user; success is silent.
                if(!success) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.toast_failure_applianceInfoSave),
                            Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(success);
            }
        });
    }

    /**
     * Get the current electricity price for the provided
     * sensor
     */
    public static double getEnergyRate(final String sensorId) {
        // Resolved before the user info check, so Configs.locationId may be updated even when this
        // method returns -1.0.
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        // Returns -1.0 when user info or its locations are not loaded.
        if (userInfoObj == null || userInfoObj.locations == null || userInfoObj.locations.length == 0) return -1.0;

        for (int x = 0; x < userInfoObj.locations.length; x++) {
            // Matches by location id; a null locationId matches nothing and ends in -1.0.
            if (userInfoObj.locations[x].id.equals(locationId)) return
                userInfoObj.locations[x].energyRate;
        }
        return -1.0;
    }

    /**
     * get monthly budget from location set by user
     */
    public static double getMonthlyBudget(final String sensorId) {
        // Same lookup as getEnergyRate, but the fallback is ForecastCard.DEFAULT_BUDGET rather
        // than -1.0.
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null ||
                userInfoObj.locations.length == 0) return ForecastCard.DEFAULT_BUDGET;

        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) return
                    userInfoObj.locations[x].budget;
        }
        return ForecastCard.DEFAULT_BUDGET;
    }

    /**
     * Same lookup as getEnergyRate; -1 is returned when the location is not found.
     */
    public static Integer getBillingCycleDay(final String sensorId)
    {
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null || userInfoObj.locations.length == 0) return -1;

        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) return
                    userInfoObj.locations[x].billingCycleDay;
        }
        return -1;
    }

    /**
     * updateLocation, updateNumOfTier, updateTieredEnergyRates, updateTierDetail and
     * updateAllTierInfo call this on the main thread in onPostExecute; updateAlwaysOnTarget,
     * updateHomeInformation and updateTimeOfUsePricing call it from the background thread.
     */
    public interface LocationUpdateCallback {
        public void onUpdateFinished(boolean success);
    }

    public static void updateLocation(
            final Context context,
            final String sensorId,
            final String fieldName,
            final Serializable value,
            final LocationUpdateCallback callback
    ) {
        //Validate the field name:
        boolean validFieldName = false;
        // getFields returns only public fields, so fieldName must name a public field of Location,
        // for example energyRate.
        Field[] allFields = Location.class.getFields();
        for(Field field : allFields) {
            if(fieldName.equals(field.getName())) {
                validFieldName = true;
                break;
            }
        }
        if(!validFieldName) {
            // Thrown on the caller's thread before any network work starts.
            throw new java.lang.IllegalArgumentException(
                "Location doesn't have a field named '" + fieldName + "'");
        }

        //The payload that we want to send
        final JSONObject updatePayload = new JSONObject();
        try {
            // Produces a payload with one key, for example {"energyRate": 0.12}; if put fails the
            // empty payload is still sent.
            updatePayload.put(fieldName, value);
        } catch (JSONException e) {
            Log.e(TAG, "Error happened creating the location update payload", e);
        }

        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    // The location id is resolved in the background at send time, with the
                    // Configs.locationId fallback of getLocationId.
                    return JallerioClient.updateLocation(
                        getLocationId(sensorId), updatePayload.toString());
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.e(TAG, "Problem updating electricity price", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The callback is called without a null check, so callers must pass one; it runs
                // before the refresh starts.
                callback.onUpdateFinished(success);
                if (success) {
                    // Forcing a userInfo update makes the next refresh pull the changed location
                    // back into the cache.
                    userInfo.flagForceUpdate();
                    refreshCloudData();
                } else {
                    Toast.makeText(context, "Failed to update electricity price!",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same flow as the Serializable overload, but the value is a NameScore sent as a nested JSON
     * object.
     */
    public static void updateLocation(
        final Context context,
        final String sensorId,
        final String fieldName,
        final Location.NameScore value,
        final LocationUpdateCallback callback
    ) {
        //Validate the field name:
        boolean validFieldName = false;
        Field[] allFields = Location.class.getFields();
        for(Field field : allFields) {
            if(fieldName.equals(field.getName())) {
                validFieldName = true;
                break;
            }
        }
        if(!validFieldName) {
            throw new java.lang.IllegalArgumentException(
                    "Location doesn't have a field named '" + fieldName + "'");
        }

        //The payload that we want to send
        final JSONObject updatePayload = new JSONObject();
        // The date adapter and format decide how date fields inside the NameScore are written.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String stringValue = gson.toJson(value);
        try {
            // Parsing Gson's output into a JSONObject makes the value nest as an object instead of
            // being sent as a quoted string.
            updatePayload.put(fieldName, new JSONObject(stringValue));
        } catch (JSONException e) {
            Log.e(TAG, "Error happened creating the location update payload", e);
        }

        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
            @Override
            protected Boolean doInBackground(Context... params) {
                try {
                    return JallerioClient.updateLocation(
                            getLocationId(sensorId), updatePayload.toString());
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.e(TAG, "Problem updating electricity price", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                callback.onUpdateFinished(success);
                if (success) {
                    userInfo.flagForceUpdate();
                    refreshCloudData();
                } else {
                    Toast.makeText(context, "Failed to update electricity price!",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Changes the cached location's alwaysOn list at once and then uploads the whole list; nothing
     * is refreshed afterwards.
     */
    public static void updateAlwaysOnTarget(final Context context, final String sensorId,
                                              final Location.NameScore nameScore,
                                              final LocationUpdateCallback callback) {
        final Location location = getLocation(sensorId);

        // No location means no change, no upload and no callback.
        if (location == null) { return; }

        //Modify it in place
        if (location.alwaysOn != null) {
            //Replace the value if there's one
            boolean found = false;
            // Entries are matched by name; with [{name "target"}] and a new "target", the entry is
            // replaced and the length stays 1.
            for(int x = 0; x < location.alwaysOn.length; x++) {
                if(location.alwaysOn[x].name.equals(nameScore.name)) {
                    location.alwaysOn[x] = nameScore;
                    found = true;
                    break;
                }
            }

            //Otherwise add it
            if(!found) {
                // No entry with that name, so the new one is appended; a one-entry list becomes
                // two entries.
                ArrayList l = new ArrayList<Location.NameScore>(
                        Arrays.asList(location.alwaysOn));
                l.add(nameScore);
                location.alwaysOn = (Location.NameScore[]) l.toArray(
                        new Location.NameScore[l.size()]);
            }
        } else {
            // A location with no list gets a list holding just the new entry.
            location.alwaysOn = new Location.NameScore[1];
            location.alwaysOn[0] = nameScore;
        }

        /**
         * Make it into a payload
         */
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JSONObject updatePayload = new JSONObject();
        try {
            // The full alwaysOn array is sent, not just the changed entry.
            updatePayload.put("alwaysOn", new JSONArray(gson.toJson(location.alwaysOn)));
        } catch (JSONException e) {
            Log.i(TAG,"Problem creating update AlwaysOn payload", e);
        }

        /**
         * Do the upload in the background
         */
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                Boolean result = false;
                try {
                    // The cached list was already changed above, so a failed upload leaves the
                    // cache ahead of the server.
                    result = JallerioClient.updateLocation(location.id, updatePayload.toString());
                    // Called from the background thread, and only when updateLocation did not
                    // throw.
                    if (callback != null) { callback.onUpdateFinished(result); }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG,"Problem updating AlwaysOn", e);
                }
                // The task's result is not used; no onPostExecute is defined.
                return null;
            }
        });
    }

    /**
     * Builds a new tier array of the requested size from the cached tiers and sends it; the cached
     * location is not changed here.
     */
    public static void updateNumOfTier(final Context context, final String sensorId, final int numOfTier,
                                       final LocationUpdateCallback callback) {
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null ||
                userInfoObj.locations.length == 0) return;
        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) {
                Location.PricingTier[] pricingTierNew = null;
                Location.PricingTier[] pricingTierOld = userInfoObj.locations[x].pricingTiers;
                // Every slot starts as null; slots are filled only when the new count is smaller
                // than the current one.
                pricingTierNew = new Location.PricingTier[numOfTier];
                // With 3 tiers reduced to 2, slot 0 gets tier 0's price and limit and slot 1 gets
                // tier 1's price with no limit, since the last tier carries none.
                if(numOfTier < pricingTierOld.length) {
                    for (int i = 0; i < numOfTier; i++) {
                        pricingTierNew[i] = new Location.PricingTier();
                        if (i != numOfTier - 1) pricingTierNew[i].maxConsumption = pricingTierOld[i].maxConsumption;
                        pricingTierNew[i].price = pricingTierOld[i].price;
                    }
                }

                final Location.PricingTier[] pricingTierFinal = pricingTierNew;
                //The payload that we want to send
                final JSONObject updatePayload = new JSONObject();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                try {
                    // Gson writes unfilled slots as null, so a count equal to or above the current
                    // one sends an array of nulls.
                    updatePayload.put("pricingTiers", new JSONArray(gson.toJson(pricingTierFinal)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error happened creating the location update payload", e);
                }

                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
                    @Override
                    protected Boolean doInBackground(Context... params) {
                        try {
                            return JallerioClient.updateLocation(locationId, updatePayload.toString());
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Problem updating tier detail", e);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Runs on the main thread; the callback must not be null.
                        callback.onUpdateFinished(success);
                        if (success) {
                            userInfo.flagForceUpdate();
                            refreshCloudData();
                        } else {
                            Toast.makeText(context, "Failed to update tier detail!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Only the first location with a matching id is used.
                return;
            }
        }
    }

    /**
     * Sets the price of every cached tier from the given strings, changing the cached location in
     * place, and then sends all tiers.
     */
    public static void updateTieredEnergyRates(final Context context, final String sensorId,
                                                 final String[] newInputRate,
                                                 final LocationUpdateCallback callback) {
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null ||
                userInfoObj.locations.length == 0) return;
        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) {
                Location.PricingTier[] pricingTier = userInfoObj.locations[x].pricingTiers;
                for (int i = 0; i < pricingTier.length; i++) {
                    // The input needs at least one entry per tier and each must parse as a double;
                    // ["0.10", "0.15"] sets two tiers to 0.10 and 0.15.
                    pricingTier[i].price = Double.parseDouble((newInputRate[i]));
                }

                //The payload that we want to send
                final JSONObject updatePayload = new JSONObject();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                try {
                    // The whole tier array is sent, including limits that were not edited.
                    updatePayload.put("pricingTiers", new JSONArray(gson.toJson(pricingTier)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error happened creating the location update payload", e);
                }

                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
                    @Override
                    protected Boolean doInBackground(Context... params) {
                        try {
                            return JallerioClient.updateLocation(locationId, updatePayload.toString());
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Problem updating tiered energy rate", e);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // The callback runs on the main thread and must not be null.
                        callback.onUpdateFinished(success);
                        if (success) {
                            userInfo.flagForceUpdate();
                            refreshCloudData();
                        } else {
                            Toast.makeText(context, "Failed to update tiered energy rate!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Sets the limits of all tiers but the last from the given strings, changing the cached tiers
     * in place, then sends them.
     */
    public static void updateTierDetail(final Context context, final String sensorId,
                                          final String[] newInputBudget,
                                          final LocationUpdateCallback callback) {
        String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null ||
                userInfoObj.locations.length == 0) return;
        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) {
                Location.PricingTier[] pricingTier = userInfoObj.locations[x].pricingTiers;

                // note that the last piece doesnot need to be changed
                for (int i = 0; i < pricingTier.length - 1; i++) {
                    // With 3 tiers only indices 0 and 1 are set, so the input needs at least tier
                    // count minus one entries.
                    pricingTier[i].maxConsumption = Double.parseDouble(newInputBudget[i]);
                }

                //The payload that we want to send
                final JSONObject updatePayload = new JSONObject();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                try {
                    // Same payload shape as updateTieredEnergyRates: the full pricingTiers array.
                    updatePayload.put("pricingTiers", new JSONArray(gson.toJson(pricingTier)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error happened creating the location update payload", e);
                }

                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
                    @Override
                    protected Boolean doInBackground(Context... params) {
                        try {
                            return JallerioClient.updateLocation(locationId, updatePayload.toString());
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Problem updating tier detail", e);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        callback.onUpdateFinished(success);
                        if (success) {
                            userInfo.flagForceUpdate();
                            refreshCloudData();
                        } else {
                            Toast.makeText(context, "Failed to update tier detail!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Sends the given tier array as is, rather than the cached one, and sets the billing type from
     * its length.
     */
    public static void updateAllTierInfo(final Context context, final String sensorId,
                                           final Location.PricingTier[] pricingTierArray,
                                           final LocationUpdateCallback callback) {
        final String locationId = getLocationId(sensorId);
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null ||
                userInfoObj.locations.length == 0) return;
        for (int x = 0; x < userInfoObj.locations.length; x++) {
            if (userInfoObj.locations[x].id.equals(locationId)) {
                Location.PricingTier[] pricingTier = userInfoObj.locations[x].pricingTiers;

                //The payload that we want to send
                final JSONObject updatePayload = new JSONObject();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                try {
                    updatePayload.put("pricingTiers", new JSONArray(gson.toJson(pricingTierArray)));
                    // More than one tier means "tiered"; one tier, or an empty array, means
                    // "flat".
                    updatePayload.put("billingType", (pricingTierArray.length > 1) ? "tiered" : "flat");
                } catch (JSONException e) {
                    Log.e(TAG, "Error happened creating the location update payload", e);
                }

                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
                    @Override
                    protected Boolean doInBackground(Context... params) {
                        try {
                            // The final locationId is captured at call time, not resolved again in
                            // the background.
                            return JallerioClient.updateLocation(locationId, updatePayload.toString());
                        } catch (JallerioClient.JallerioNotLoggedInException e) {
                            Log.e(TAG, "Problem updating all tier info!", e);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Main thread callback, not null-checked.
                        callback.onUpdateFinished(success);
                        if (success) {
                            userInfo.flagForceUpdate();
                            refreshCloudData();
                        } else {
                            Toast.makeText(context, "Failed to update all tier info!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Sends four home fields from details for the sensor's location; the cached location is not
     * changed.
     */
    public static void updateHomeInformation(final Context context, final String sensorId,
                                             final Location details, final LocationUpdateCallback callback) {
        final Location location = getLocation(sensorId);
        // Without a location nothing is sent and the callback is not called.
        if (location == null) { return; }

        JSONObject updatePayload = new JSONObject();
        try {
            updatePayload.put("homeSize", details.homeSize);
            updatePayload.put("homeType", details.homeType);
            updatePayload.put("residents", details.residents);
            updatePayload.put("postalCode", details.postalCode);
        } catch (JSONException e) {
            Log.i(TAG,"Problem creating HomeInfo update payload", e);
        }

        final JSONObject finalUpdatePayload = updatePayload;
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                Boolean result = false;
                try {
                    // The cached location supplies the id; details only supplies the field values.
                    result = JallerioClient.updateLocation(location.id, finalUpdatePayload.toString());
                    // The callback runs on the background thread, so it must not touch views
                    // directly.
                    if (callback != null) { callback.onUpdateFinished(result); }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG,"Problem updating location", e);
                }
                return null;
            }
        });
    }

    /**
     * Copies the pricing schedule and billing type from details into the cached location, then
     * sends both.
     */
    public static void updateTimeOfUsePricing(final Context context, final String sensorId,
                                              final Location details, final LocationUpdateCallback callback) {
        final Location location = CurrentData.getLocation(sensorId);
        if (location == null) { return; }

        // The cache is changed before the upload, so isTimeOfUse reflects the new billing type at
        // once.
        location.timeOfUsePricing = details.timeOfUsePricing;
        location.billingType = details.billingType;

        /**
         * Make it into a payload
         */
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JSONObject updatePayload = new JSONObject();

        try {
            // If this parse fails, the exception also skips the billingType put, and the payload
            // may be sent without either key.
            updatePayload.put("timeOfUsePricing", new JSONObject(gson.toJson(details.timeOfUsePricing)));
            updatePayload.put("billingType", details.billingType);
        } catch (JSONException e) {
            Log.e(TAG, "Error happened creating the location update payload", e);
        }

        final JSONObject finalUpdatePayload = updatePayload;
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                Boolean result = false;
                try {
                    result = JallerioClient.updateLocation(location.id, finalUpdatePayload.toString());
                    // Background-thread callback, as in updateHomeInformation.
                    if (callback != null) { callback.onUpdateFinished(result); }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG,"Problem updating location", e);
                } return null;
            }
        });
    }

    /**
     * True only for a billing type that is exactly "timeOfUse"; dailyCons passes this to its
     * request.
     */
    public static boolean isTimeOfUse() {
        Location location = getLocation(Configs.sensorId);
        return location != null && location.billingType != null &&
                location.billingType.equals("timeOfUse");
    }

    public static Location.NameScore getSolarBillingInfo() {
        Location location = getLocation(Configs.sensorId);
        // Null when the current sensor has no location in userInfo.
        return location == null ? null : location.solarBilling;
    }

    /**
     * is this installation solar
     * @param sensorId of installation to look up
     * @return isSolar
     */
    public static Boolean isSolar(final String sensorId) {
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null || userInfoObj.locations.length == 0) {
            return false;
        }
        for (int x = 0; x < userInfoObj.locations.length; x++)
        {
            if (userInfoObj.locations[x].sensors == null) continue;
            for (int y = 0; y < userInfoObj.locations[x].sensors.length; y++)
            {
                if (userInfoObj.locations[x].sensors[y].channels == null) {continue;}
                for (int z = 0; z < userInfoObj.locations[x].sensors[y].channels.length; z++) {
                    // Unlike getLocation, a matching channel of another type does not end the
                    // search; any matching channel of type "generation" anywhere gives true.
                    if (userInfoObj.locations[x].sensors[y].channels[z].sensorId.equals(sensorId) &&
                            userInfoObj.locations[x].sensors[y].channels[z].channelType.equals("generation")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Boolean isReseller() {
        // Null when userInfo is not valid, so callers must check before unboxing, as
        // refreshCloudData does.
        if (!userInfo.isDataValid()) { return null; }
        return userInfo.getResource().status.equals("reseller");
    }

    /*
    * return whether or not given sensor is pro
    * Outputs: TRUE if Pro, FALSE if not or if the
    * sensor is not found, NULL if user info is missing
    */
    public static Boolean isPro(final String sensorId) {
        UserInfo userInfoObj = userInfo.getResource();
        // Missing user info also requests a forced update, so a later call may get an answer.
        if (userInfoObj == null) {
            userInfo.flagForceUpdate();
            return null;
        }
        if (userInfoObj.locations == null || userInfoObj.locations.length == 0) {
            return false;
        }
        for (int x = 0; x < userInfoObj.locations.length; x++)
        {
            if (userInfoObj.locations[x].sensors == null) continue;
            for (int y = 0; y < userInfoObj.locations[x].sensors.length; y++)
            {
                // Matches the sensor's own id, not a channel's sensorId as getLocation does.
                if (userInfoObj.locations[x].sensors[y].id.equals(sensorId)) {
                    // Compared in lower case, so "PRO" or "Pro" both give true.
                    return userInfoObj.locations[x].sensors[y].platformType.toLowerCase().equals("pro");
                }
            }
        }
        return false;
    }

    public static String getSensorIpAddressCurrentLocation(final String sensorId) {
        UserInfo userInfoObj = userInfo.getResource();
        // Same lookup as isPro; missing user info requests a forced update and gives null.
        if (userInfoObj == null) {
            userInfo.flagForceUpdate();
            return null;
        }
        if (userInfoObj.locations == null || userInfoObj.locations.length == 0) {
            return null;
        }
        for (int x = 0; x < userInfoObj.locations.length; x++)
        {
            if (userInfoObj.locations[x].sensors == null) continue;
            for (int y = 0; y < userInfoObj.locations[x].sensors.length; y++)
            {
                if (userInfoObj.locations[x].sensors[y].id.equals(sensorId)) {
                    // Returns the first sensor with that id, whose ipAddress may itself be null.
                    return userInfoObj.locations[x].sensors[y].ipAddress;
                }
            }
        }
        return null;
    }

    public static Boolean userHasLocation() {
        UserInfo userInfoObj = userInfo.getResource();
        // Null means user info is not loaded, false means no locations, true means at least one.
        if (userInfoObj == null) { return null; }
        if (userInfoObj.locations == null || userInfoObj.locations.length == 0) {
            return false;
        }

        if(userInfoObj.locations.length > 0) {
            return true;
        }
        return null;
    }

    /*
    * return true if user has any sensors
    * Outputs: TRUE if any sensor, FALSE if not, NULL if
    * user info or locations are missing
    */
    public static Boolean userHasSensor() {
        UserInfo userInfoObj = userInfo.getResource();
        if (userInfoObj == null || userInfoObj.locations == null
                || userInfoObj.locations.length == 0) {
            return null;
        }
        for (int x = 0; x < userInfoObj.locations.length; x++)
        {
            // True as soon as any location has a non-empty sensor array.
            if (userInfoObj.locations[x].sensors != null && userInfoObj.locations[x].sensors.length != 0 &&
                    userInfoObj.locations[x].sensors != null && userInfoObj.locations[x].sensors.length > 0) {
                return true;
            }
        }
        return false;
    }

    public static Boolean userHasAda() {
        // Unlike isReseller, an invalid userInfo gives false here rather than null.
        if (!userInfo.isDataValid()) { return false; }
        return userInfo.getResource().hasFeature("ADAaccuracy");
    }

    public static Boolean userHasReferrals() {
        if (!userInfo.isDataValid()) { return false; }
        return userInfo.getResource().hasFeature("referral");
    }

    /*
    * Check to see if energy use is busy
    * determines a "busy index" based on how busy the past X minutes have been
    */
    private static double historicBusyIndex = -1;
    /**
     * Scores the current sample window, folds it into the smoothed index and reports busy when the
     * index is at least 0.5; the index changes on every call, so the result depends on how often
     * this is called.
     */
    public static boolean isBusyPeriod() {
        final InstantMeasurement[] resource = instMeasurement.getResource();
        // The length check only runs when the data is valid, because of the short-circuit.
        if (!instMeasurement.isDataValid() || resource.length == 0) return false;
        double timeSpanOfSamples = Math.abs(resource[0].timestamp.getTime() -
                resource[resource.length - 1].timestamp.getTime());
        // Converts the span between first and last sample from milliseconds to minutes.
        timeSpanOfSamples = timeSpanOfSamples / (60.0 * 1000.0);
        int largeChanges = 0;
        for (int i = 1; i < resource.length; i++) {
            // Counts neighbouring samples whose consumptionPower differs by 30 or more.
            if (Math.abs(resource[i].consumptionPower -
                    resource[i - 1].consumptionPower) >= 30.0) largeChanges += 1;
        }
        // Busy at more than 5 large changes per minute: 10 changes over 1.5 minutes is about 6.7,
        // busy. One sample gives 0/0, NaN, which compares false.
        boolean isCurrentlyBusy = (largeChanges / timeSpanOfSamples > 5);
        if (historicBusyIndex > -1) {
            // Each call gives the new window a weight of 0.04; starting from 0, 17 busy calls in a
            // row are needed to reach 0.5.
            historicBusyIndex = historicBusyIndex * 0.96 + (isCurrentlyBusy ? 1 : 0) * (0.04);
        } else {
            // The first scored window sets the index to 1 or 0 outright; starting at 1, 17 quiet
            // calls in a row bring it below 0.5.
            historicBusyIndex = (isCurrentlyBusy ? 1 : 0);
        }
        return historicBusyIndex >= 0.5;
    }

    /**
     * returns true if
     * Banner has not been seen
     */
    public static boolean homeComparisonBannerIsNotSeen() {
        try {
            // Calls JallerioClient directly on the caller's thread, unlike the update methods, which
            // use AsyncTask. The result is stored in locationFeatures, which
            // setHomeComparisonBannerStatus needs, so call this first. The first "home_comparison"
            // feature decides the answer. A missing feature or a failed call gives false.
            LocationFeature[] features = JallerioClient.getLocationFeatures(getLocationId(Configs.sensorId));
            locationFeatures.setResource(features);
            if(features == null) {
                return false;
            }
            for(LocationFeature feature : features) {
                // Other features are skipped; only the first "home_comparison" feature is used.
                if (feature.featureName.equals("home_comparison")) {
                    if(feature.featureStatus.equals("not_seen")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (JallerioClient.JallerioNotLoggedInException e) {
            Log.e(TAG, "Error while getting location features", e);
        }
        return false;
    }

    /**
     * returns true if the AlwaysOn
     * Banner has not been seen
     */
    public static boolean alwaysOnBannerIsNotSeen() {
        try {
            // A direct call on the caller's thread, with no AsyncTask.
            LocationFeature[] features = JallerioClient.getLocationFeatures(getLocationId(Configs.sensorId));
            locationFeatures.setResource(features);
            if(features == null) {
                return false;
            }
            for(LocationFeature feature : features) {
                if (feature.featureName.equals("always_on_target")) {
                    if(feature.featureStatus.equals("not_seen")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (JallerioClient.JallerioNotLoggedInException e) {
            Log.e(TAG, "Error while getting location features", e);
        }
        return false;
    }

    public static void setHomeComparisonBannerStatus (boolean isSeen) {
        // Does nothing until one of the banner checks has filled locationFeatures with valid data.
        if (!locationFeatures.isDataValid()) { return; }
        for(LocationFeature feature : locationFeatures.getResource()) {
            if (feature.featureName.equals("home_comparison")) {
                try {
                    // The cached status is changed before the server call, so it stays changed
                    // even when that call fails; every feature with this name is sent.
                    feature.featureStatus = isSeen ? "seen" : "not_seen";
                    JallerioClient.updateLocationFeature(feature);
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem updating home comparison banner status", e);
                }
            }
        }
    }

    /**
     * Same as setHomeComparisonBannerStatus for the "always_on_target" feature.
     */
    public static void setAlwaysOnBannerStatus (boolean isSeen) {
        if (!locationFeatures.isDataValid()) { return; }
        for(LocationFeature feature : locationFeatures.getResource()) {
            if (feature.featureName.equals("always_on_target")) {
                try {
                    feature.featureStatus = isSeen ? "seen" : "not_seen";
                    JallerioClient.updateLocationFeature(feature);
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem updating AlwaysOn banner status", e);
                }
            }
        }
    }

    /**
     * Null when the location or its alwaysOn list is missing.
     */
    public static Location.NameScore[] getAlwaysOn(String sensorId) {
        Location location = getLocation(sensorId);
        return (location == null || location.alwaysOn == null) ? null : location.alwaysOn ;
    }

    public static int getAlwaysOnTarget(String sensorId) {
        Location.NameScore[] scores = getAlwaysOn(sensorId);
        if (scores != null) {
            for (Location.NameScore score : scores) {
                // Uses the first entry named "target" and rounds half up, so 12.5 gives 13; no
                // such entry gives 0.
                if (score.name.equals("target")) return (int) Math.round(score.score);
            }
        }
        return 0;
    }

    /**
     * The updatedAt of the first "target" entry, or null when there is none.
     */
    public static Date getAlwaysOnTargetUpdatedAt(String sensorId) {
        Location location = getLocation(sensorId);
        if (location != null && location.alwaysOn != null) {
            for (Location.NameScore nameScore : location.alwaysOn) {
                if (nameScore.name.equals("target")) {
                    return nameScore.updatedAt;
                }
            }
        }
        return null;
    }

    /**
     * The key includes Configs.username, so each user on the device has their own flag; commit
     * writes it before returning.
     */
    public static void flagTutorialSeen(Context context) {
        context.getSharedPreferences("com.jallerio.neuriohome",
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Configs.username + "_seenTutorial", true)
                .commit();
    }

    /**
     * Reads the same per-user key; false until flagTutorialSeen has run for that user.
     */
    public static boolean isTutorialSeen(Context context) {
        return context.getSharedPreferences("com.jallerio.neuriohome",
                Context.MODE_PRIVATE)
                .getBoolean(Configs.username + "_seenTutorial", false);
    }

    /**
     * Sends the current time, converted from local to sensor time and then to UTC, as the
     * location's sensorSampleVisibility for the given location id.
     */
    public static void resetHistoricalData(final Context context, final String locationId) {
        //The payload that we want to send
        final JSONObject updatePayload = new JSONObject();
        try {
            // If building the payload fails, the exception is logged and the empty payload is
            // still sent.
            updatePayload.put("sensorSampleVisibility",
                    JallerioTime.sensorToUtc(JallerioTime.localToSensor(new Date())));
        } catch (JSONException e) {
            Log.i(TAG, "Problem creating reset data payload", e);
        }

        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean> () {
            @Override
            protected Boolean doInBackground(Context... params) {
                Boolean result = false;
                try {
                    result = JallerioClient.updateLocation(locationId, updatePayload.toString());
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.i(TAG, "Problem updating sensorSampleVisibility", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // Clears both the in-memory and cached daily consumption so the history page
                    // does not show data from before the reset.
                    dailyCons.resetDataAndCache();
                    // Reloads the history page only after the daily data is cleared, so the reload
                    // does not show the old numbers.
                    HistoryFragment.reloadPage();
                    Toast.makeText(context, "Historical data was reset!",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Failed to reset data",
                            Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(success);
            }
        });
    }
}
