/*
 * Every API method goes through fetch or call: fetch serializes the body and reads the reply with
 * Gson, while call makes sure there is a token, sends the request through Http and retries once
 * after a 401. ensureToken and resetToken lock on the class, so concurrent callers share one token
 * request, and listeners hear of a new token while that lock is held. The live sample stream uses
 * its own Jersey client whose filter reads Configs.accessToken on every connect, which is why
 * openSampleStream ensures a token before it opens the stream.
 */
package com.jallerio.neuriohome.neuriowrapper;

import android.util.Log;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.neuriowrapper.helper.SampleStream;
import com.jallerio.neuriohome.neuriowrapper.jallerioOAuth.Http;
import com.jallerio.neuriohome.neuriowrapper.jallerioOAuth.JallerioSse;
import com.jallerio.neuriohome.neuriowrapper.jallerioOAuth.PasswordAuthentication;
import com.jallerio.neuriohome.neuriowrapper.model.AccuracyConfirmation;
import com.jallerio.neuriohome.neuriowrapper.model.AnalyticsResult;
import com.jallerio.neuriohome.neuriowrapper.model.ApiError;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStat;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;
import com.jallerio.neuriohome.neuriowrapper.model.CommissionedSensor;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.LocationFeature;
import com.jallerio.neuriohome.neuriowrapper.model.NewUser;
import com.jallerio.neuriohome.neuriowrapper.model.Referral;
import com.jallerio.neuriohome.neuriowrapper.model.Surveys;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.neuriowrapper.model.UserRole;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import org.glassfish.jersey.media.sse.EventListener;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.glassfish.jersey.media.sse.SseFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;

/**
 * Static client of the Jallerio cloud API ("https://" + Configs.apiDomain). It keeps the session
 * token in Configs.accessToken / Configs.accessTokenExpiry and gets a new one by the OAuth password
 * grant with Configs.username and Configs.password whenever it has none, it expired, or the API
 * refused it. Listeners hear of every new token.
 *
 * Unless a method says otherwise, null (or false) means the request could not be made or the API
 * answered with an error other than 401; JallerioNotLoggedInException means there is no session.
 */
public class JallerioClient {
    private static final String TAG = JallerioClient.class.getName();

    /** The app's own registration with the API's OAuth server. */
    public static final String CLIENT_ID = "jallerio-home-android";
    public static final String CLIENT_SECRET = "c8f3b1e2-home-android-secret";

    /**
     * Appended to baseUrl(), so token requests go to the same domain as the API calls.
     */
    public static final String TOKEN_PATH = "/oauth2/token";

    /**
     * Guarded by its own monitor rather than the class lock, so listeners can be added or removed
     * while a token request is running.
     */
    private static final ArrayList<OnAccessTokenListener> accessTokenListeners =
            new ArrayList<OnAccessTokenListener>();

    /**
     * One Gson serves request bodies, replies and stream events; Gson instances can be shared
     * between threads.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone()).create();

    /** Jersey client of the sample streams, made on first use. */
    private static Client sseClient;

    /**
     * Called on the thread that got the token while JallerioClient's class lock is held, so a slow
     * listener delays every other caller that is waiting for a token.
     */
    public interface OnAccessTokenListener {
        void onAccessTokenRefreshed(String accessToken, Date accessTokenExpiry);
    }

    /**
     * Thrown when there is no session: no stored credentials, or the API refused them or the token.
     */
    public static class JallerioNotLoggedInException extends Exception {
        public JallerioNotLoggedInException(String message) {
            super(message);
        }

        public JallerioNotLoggedInException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Session
     * ------------------------------------------------------------------------------------------ */

    public static boolean isTokenValid() {
        // The expiry is in epoch milliseconds; resetToken sets it to -1, so the check fails until
        // ensureToken stores a new token.
        return Configs.accessToken != null && !Configs.accessToken.isEmpty()
                && Configs.accessTokenExpiry > System.currentTimeMillis();
    }

    /**
     * Shares the class lock with ensureToken, so a reset cannot interleave with a token refresh.
     */
    public static synchronized void resetToken() {
        Configs.accessToken = null;
        Configs.accessTokenExpiry = -1;
        Http.setAccessToken(null);
    }

    public static void addOnAccessTokenListener(OnAccessTokenListener listener) {
        synchronized (accessTokenListeners) {
            // Null and duplicate listeners are ignored, so each listener is called once per token.
            if (listener != null && !accessTokenListeners.contains(listener))
                accessTokenListeners.add(listener);
        }
    }

    public static void removeOnAccessTokenListener(OnAccessTokenListener listener) {
        synchronized (accessTokenListeners) {
            accessTokenListeners.remove(listener);
        }
    }

    /**
     * Makes sure a valid token is set on Http, asking the token endpoint for a new one (password
     * grant) when needed. IOException means the token endpoint could not be reached.
     */
    private static synchronized void ensureToken() throws JallerioNotLoggedInException, IOException {
        // When the token is still valid, nothing is requested and the token is only applied to
        // Http again at the end.
        if (!isTokenValid()) {
            // The stored credentials are checked before any network use, so a signed-out app fails
            // fast with JallerioNotLoggedInException.
            if (!Configs.loggedIn || Configs.username == null || Configs.username.isEmpty()
                    || Configs.password == null) {
                throw new JallerioNotLoggedInException("No session: not signed in");
            }
            TokenResponse token;
            try {
                // Password grant against baseUrl() + TOKEN_PATH; the client id and the user's
                // credentials are handed to PasswordAuthentication.
                token = new TokenRequest(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                        new GenericUrl(baseUrl() + TOKEN_PATH), "password")
                        .setClientAuthentication(new PasswordAuthentication(CLIENT_ID, CLIENT_SECRET,
                                Configs.username, Configs.password))
                        .execute();
            } catch (TokenResponseException e) {
                // Both 400 and 401 from the token endpoint mean the credentials were refused; any
                // other status is rethrown as TokenResponseException, an IOException, which the
                // callers treat as a failed request.
                if (e.getStatusCode() == 400 || e.getStatusCode() == 401)
                    throw new JallerioNotLoggedInException("The API refused the credentials", e);
                throw e;
            }
            Long expiresIn = token.getExpiresInSeconds();
            Configs.accessToken = token.getAccessToken();
            // Example: expires_in 3600 gives now + 3,600,000 ms; with no expires_in the same
            // one-hour default is used. A token that expires during a request is handled by call's
            // 401 retry.
            Configs.accessTokenExpiry = System.currentTimeMillis()
                    + (expiresIn != null ? expiresIn * 1000 : 3600 * 1000);
            Http.setAccessToken(Configs.accessToken);

            ArrayList<OnAccessTokenListener> listeners;
            // The listeners are copied under their lock, so a listener may register or unregister
            // itself while it is being called.
            synchronized (accessTokenListeners) {
                listeners = new ArrayList<OnAccessTokenListener>(accessTokenListeners);
            }
            for (OnAccessTokenListener listener : listeners) {
                listener.onAccessTokenRefreshed(Configs.accessToken, new Date(Configs.accessTokenExpiry));
            }
        }
        // Applied on every pass, so Http always sends the token held in Configs, even when that
        // token was set there directly.
        Http.setAccessToken(Configs.accessToken);
    }

    private static String baseUrl() {
        return "https://" + Configs.apiDomain;
    }

    /**
     * Sends one request and returns the reply body. A 401 drops the token and tries once more with
     * a new one; a second 401 means the session is gone.
     */
    private static String call(Http.Verb verb, String path, String body, boolean requiresAuth)
            throws JallerioNotLoggedInException, IOException {
        // Allows at most two sends. After the first 401 the token is reset and the loop fetches a
        // new one; a second 401 ends the session.
        boolean retried = false;
        while (true) {
            // Runs on each pass, so after resetToken the second pass requests a fresh token before
            // sending again.
            if (requiresAuth) ensureToken();
            try {
                HttpResponse response = Http.request(verb, baseUrl() + path, body, requiresAuth).execute();
                try {
                    // The body is read before disconnect, and the finally block releases the
                    // connection even when reading fails.
                    return response.parseAsString();
                } finally {
                    response.disconnect();
                }
            } catch (HttpResponseException e) {
                // Calls without auth and all non-401 errors leave as HttpResponseException for the
                // caller to read.
                if (!requiresAuth || e.getStatusCode() != 401) throw e;
                resetToken();
                if (retried) throw new JallerioNotLoggedInException("The API refused the session", e);
                retried = true;
            }
        }
    }

    /** Authenticated request whose JSON reply is read as the given type; null if it failed. */
    private static <T> T fetch(Http.Verb verb, String path, Object body, Class<T> type)
            throws JallerioNotLoggedInException {
        try {
            // Null sends no body, a String is sent as prebuilt JSON (as updateUserInfo does with
            // body.toString()), and any other object is serialized.
            String content = body == null ? null : body instanceof String ? (String) body : gson.toJson(body);
            // Gson returns null for an empty reply, so a successful request with an empty body
            // also comes back as null.
            return gson.fromJson(call(verb, path, content, true), type);
        } catch (IOException e) {
            Log.e(TAG, "Request failed: " + verb + " " + path, e);
        } catch (JsonParseException e) {
            Log.e(TAG, "Unreadable reply: " + verb + " " + path, e);
        }
        return null;
    }

    /**
     * Returns null when the error body is not JSON, and Gson also gives null for an empty body.
     */
    private static ApiError readApiError(HttpResponseException e) {
        try {
            return gson.fromJson(e.getContent(), ApiError.class);
        } catch (JsonParseException jpe) {
            return null;
        }
    }

    private static String enc(String value) {
        try {
            // Null becomes the empty string; for example, enc(null) in getCurrentUserRoles yields
            // the path "/v1/users//roles".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Dates in query strings: UTC, ISO 8601. */
    private static String enc(Date date) {
        // A new format object is made for each call because SimpleDateFormat is not thread-safe.
        // Example: 09:05 on 2 Jan at UTC+1 formats as 08:05:00.000Z, and URL-encoding then turns
        // each colon into %3A.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return enc(format.format(date));
    }

    /* ------------------------------------------------------------------------------------------
     * Users
     * ------------------------------------------------------------------------------------------ */

    public static UserInfo getCurrentUserInfo() throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/users/current", null, UserInfo.class);
    }

    public static UserRole[] getCurrentUserRoles(String userId) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/users/" + enc(userId) + "/roles", null, UserRole[].class);
    }

    public static CommissionedSensor[] getRecentlyCommissionedSensors(String userId)
            throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/users/" + enc(userId) + "/sensors/recent", null,
                CommissionedSensor[].class);
    }

    /**
     * Sends the name of the cached user info (callers change it there first).
     */
    public static boolean updateUserInfo() throws JallerioNotLoggedInException {
        // Only the name of the cached user info is sent; with no cached info the request is
        // skipped and false is returned.
        UserInfo userInfo = CurrentData.userInfo.getResource();
        if (userInfo == null) return false;
        JsonObject body = new JsonObject();
        body.addProperty("name", userInfo.name);
        return fetch(Http.Verb.PUT, "/v1/users/" + enc(userInfo.id), body.toString(), UserInfo.class) != null;
    }

    /**
     * @return "OK", the API's error code (e.g. "WEAK_PASSWORD"), or null if the request failed.
     */
    public static String updatePassword(String oldPassword, String newPassword)
            throws JallerioNotLoggedInException {
        JsonObject body = new JsonObject();
        body.addProperty("oldPassword", oldPassword);
        body.addProperty("newPassword", newPassword);
        try {
            // Uses the signed-in user's id from Configs, not an argument.
            call(Http.Verb.PUT, "/v1/users/" + enc(Configs.userId) + "/password", body.toString(), true);
            return "OK";
        } catch (HttpResponseException e) {
            ApiError error = readApiError(e);
            // When the error body has no code, the status is returned as text; for example, a 400
            // without JSON gives "400".
            return error != null && error.code != null ? error.code : String.valueOf(e.getStatusCode());
        } catch (IOException e) {
            Log.e(TAG, "Problem updating password", e);
            return null;
        }
    }

    /**
     * @return 0 registered, 1 a user with this email exists, 2 registration failed.
     */
    public static int registerUser(NewUser newUser) {
        try {
            // requiresAuth false means no token is requested and a 401 is not retried.
            call(Http.Verb.POST, "/v1/users", gson.toJson(newUser), false);
            return 0;
        } catch (HttpResponseException e) {
            Log.e(TAG, "Registration refused", e);
            // 409 (conflict) means the email is already registered; any other status counts as a
            // failed registration.
            return e.getStatusCode() == 409 ? 1 : 2;
        } catch (Exception e) {
            Log.e(TAG, "Problem registering user", e);
            return 2;
        }
    }

    public static boolean restorePassword(String email) throws JallerioNotLoggedInException {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        try {
            call(Http.Verb.POST, "/v1/users/password/restore", body.toString(), false);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Password restore failed", e);
            return false;
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Cobrand and referrals
     * ------------------------------------------------------------------------------------------ */

    public static Cobrand getCurrentCobrand(String sensorId) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/sensors/" + enc(sensorId) + "/cobrand", null, Cobrand.class);
    }

    public static Referral[] getReferrals(String userId, Boolean reseller) throws JallerioNotLoggedInException {
        // A null or false reseller flag sends "?reseller=false".
        return fetch(Http.Verb.GET, "/v1/users/" + enc(userId) + "/referrals?reseller="
                + (reseller != null && reseller), null, Referral[].class);
    }

    /**
     * @return Boolean.TRUE when sent, the API's ApiError when it refused, otherwise Boolean.FALSE.
     */
    public static Object referFriend(Referral referral) throws JallerioNotLoggedInException {
        try {
            call(Http.Verb.POST, "/v1/users/" + enc(Configs.userId) + "/referrals", gson.toJson(referral), true);
            return Boolean.TRUE;
        } catch (HttpResponseException e) {
            ApiError error = readApiError(e);
            // The ApiError is returned only when it lists field errors; callers must test the type
            // of the result to tell its three outcomes apart.
            if (error != null && error.errors != null) return error;
            return Boolean.FALSE;
        } catch (IOException e) {
            Log.e(TAG, "Problem sending referral", e);
            return Boolean.FALSE;
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Locations
     * ------------------------------------------------------------------------------------------ */

    /**
     * @param jsonPatch JSON object of the fields to change (JSON merge patch)
     */
    public static boolean updateLocation(String locationId, String jsonPatch) throws JallerioNotLoggedInException {
        try {
            // The patch string is sent unchanged, so the caller must pass valid JSON.
            call(Http.Verb.PATCH, "/v1/locations/" + enc(locationId), jsonPatch, true);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Problem updating location " + locationId, e);
            return false;
        }
    }

    public static LocationFeature[] getLocationFeatures(String locationId) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/locations/" + enc(locationId) + "/features", null,
                LocationFeature[].class);
    }

    public static boolean updateLocationFeature(LocationFeature feature) throws JallerioNotLoggedInException {
        // The whole feature object is serialized as the request body.
        return fetch(Http.Verb.PUT, "/v1/locations/" + enc(feature.locationId) + "/features/"
                + enc(feature.id), feature, LocationFeature.class) != null;
    }

    public static Surveys getApplianceProfile(String locationId) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/locations/" + enc(locationId) + "/surveys", null, Surveys.class);
    }

    public static ApplianceStat[] getUsageBreakdown(String locationId, Date start, Date end)
            throws JallerioNotLoggedInException {
        // Both dates are sent as encoded UTC timestamps.
        return fetch(Http.Verb.GET, "/v1/locations/" + enc(locationId) + "/usage-breakdown?start="
                + enc(start) + "&end=" + enc(end), null, ApplianceStat[].class);
    }

    /* ------------------------------------------------------------------------------------------
     * Appliances
     * ------------------------------------------------------------------------------------------ */

    public static ApplianceStatus[] getApplianceStatuses(String sensorId) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/appliances/statuses?sensorId=" + enc(sensorId), null,
                ApplianceStatus[].class);
    }

    public static Appliance addAppliance(Appliance appliance) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.POST, "/v1/appliances", appliance, Appliance.class);
    }

    public static boolean removeAppliance(String applianceId) throws JallerioNotLoggedInException {
        try {
            call(Http.Verb.DELETE, "/v1/appliances/" + enc(applianceId), null, true);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Problem removing appliance " + applianceId, e);
            return false;
        }
    }

    /**
     * @param merge merge into the location's other appliance of the same name; the reply is then
     *              that appliance, so its id may differ from the one sent
     */
    public static Appliance updateAppliance(Appliance appliance, boolean merge) throws JallerioNotLoggedInException {
        // The merge flag travels as a query parameter, and the appliance itself is the request
        // body.
        return fetch(Http.Verb.PUT, "/v1/appliances/" + enc(appliance.id) + "?merge=" + merge, appliance,
                Appliance.class);
    }

    public static ApplianceConfig.ApplianceConfigItem[] getApplianceSpecs() throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/appliances/specs", null, ApplianceConfig.ApplianceConfigItem[].class);
    }

    public static ApplianceStat[] getApplianceStats(String applianceId, Date start, Date end)
            throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/appliances/" + enc(applianceId) + "/stats?start=" + enc(start)
                + "&end=" + enc(end), null, ApplianceStat[].class);
    }

    public static boolean sendApplianceStatFeedback(AccuracyConfirmation feedback) throws JallerioNotLoggedInException {
        try {
            call(Http.Verb.POST, "/v1/appliances/stats/feedback", gson.toJson(feedback), true);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Problem sending stat feedback", e);
            return false;
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Appliance events
     * ------------------------------------------------------------------------------------------ */

    /** Events that started, ended or are still running since the given date, newest first. */
    public static ApplianceEvent[] getApplianceEvents(String sensorId, Date since) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/appliances/events?sensorId=" + enc(sensorId) + "&since=" + enc(since),
                null, ApplianceEvent[].class);
    }

    /** One page (from 1) of the events that started in [start, end), newest first. */
    public static ApplianceEvent[] getApplianceEvents(String sensorId, Date start, Date end, int page, int perPage)
            throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/appliances/events?sensorId=" + enc(sensorId) + "&start=" + enc(start)
                + "&end=" + enc(end) + "&page=" + page + "&perPage=" + perPage, null, ApplianceEvent[].class);
    }

    /**
     * Retags the event with event.appliance; with all, also the events that share a group with it.
     */
    public static ApplianceEvent updateApplianceEvent(ApplianceEvent event, boolean all)
            throws JallerioNotLoggedInException {
        // The event is serialized in full; all is sent as a query parameter.
        return fetch(Http.Verb.PUT, "/v1/appliances/events/" + enc(event.id) + "?all=" + all, event,
                ApplianceEvent.class);
    }

    public static boolean confirmApplianceEvent(ApplianceEvent event, boolean confirmed)
            throws JallerioNotLoggedInException {
        JsonObject body = new JsonObject();
        body.addProperty("isConfirmed", confirmed);
        // The body is passed as a String, so fetch sends it unchanged.
        return fetch(Http.Verb.PUT, "/v1/appliances/events/" + enc(event.id) + "/confirmation", body.toString(),
                ApplianceEvent.class) != null;
    }

    /* ------------------------------------------------------------------------------------------
     * Energy
     * ------------------------------------------------------------------------------------------ */

    /**
     * Consumption from midnight (in timeZone) the given number of days ago until now, one summary
     * a day, or one an hour for time-of-use pricing; oldest first.
     */
    public static ConsumptionSummary[] getDailyCons(String sensorId, long days, boolean timeOfUse, String timeZone)
            throws JallerioNotLoggedInException {
        // A null or empty zone falls back to the device zone; an ID the system does not recognize
        // gives GMT.
        TimeZone tz = timeZone == null || timeZone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        Calendar start = Calendar.getInstance(tz);
        // Example: days = 7 on a Wednesday at 15:20 sets the time to 00:00 and then moves back to
        // 00:00 on the previous Wednesday; days = 0 gives today's midnight.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, (int) -days);
        // The same zone ID that was used to find midnight is sent as the timezone parameter.
        return getConsumption(sensorId, start.getTime(), new Date(), timeOfUse ? "hours" : "days", tz.getID());
    }

    /** One summary of the consumption in [start, end). */
    public static ConsumptionSummary[] getTotalConsumption(String sensorId, Date start, Date end, String timeZone)
            throws JallerioNotLoggedInException {
        return getConsumption(sensorId, start, end, "total", timeZone);
    }

    private static ConsumptionSummary[] getConsumption(String sensorId, Date start, Date end, String granularity,
                                                       String timeZone) throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/sensors/" + enc(sensorId) + "/samples/stats?start=" + enc(start)
                + "&end=" + enc(end) + "&granularity=" + granularity + "&timezone=" + enc(timeZone), null,
                ConsumptionSummary[].class);
    }

    public static AnalyticsResult[] getAnalyticsArraySensor(String sensorId, String type)
            throws JallerioNotLoggedInException {
        return fetch(Http.Verb.GET, "/v1/sensors/" + enc(sensorId) + "/analytics?type=" + enc(type), null,
                AnalyticsResult[].class);
    }

    /** The samples of the last minutes, newest first (empty when the sensor sent none). */
    public static InstantMeasurement[] getRecentPower(String sensorId)
            throws JallerioNotLoggedInException, SocketTimeoutException {
        try {
            // Calls call directly instead of fetch, so that a SocketTimeoutException can reach the
            // caller.
            return gson.fromJson(call(Http.Verb.GET, "/v1/sensors/" + enc(sensorId) + "/samples/recent", null, true),
                    InstantMeasurement[].class);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Problem getting recent power", e);
        } catch (JsonParseException e) {
            Log.e(TAG, "Unreadable recent power", e);
        }
        return null;
    }

    /**
     * Opens the server-sent event stream of the sensor's samples; each sample goes to the receiver.
     * If the API cannot be reached the returned source is not open (isOpen() false).
     */
    public static EventSource openSampleStream(String sensorId, final SampleStream.SampleStreamReceiver receiver)
            throws JallerioNotLoggedInException {
        // Only the target is built here; the Authorization header is added by sseClient's filter
        // when the source connects.
        EventSource eventSource = EventSource.target(sseClient().target(baseUrl() + "/v1/sensors/"
                + enc(sensorId) + "/samples/live")).build();
        eventSource.register(new EventListener() {
            @Override
            public void onEvent(InboundEvent inboundEvent) {
                // Events that carry no data are skipped.
                if (inboundEvent.isEmpty()) return;
                try {
                    JallerioSse sse = gson.fromJson(inboundEvent.readData(), JallerioSse.class);
                    // Only events that carry data.resource reach the receiver, which is called on
                    // the EventSource's own thread.
                    if (sse != null && sse.data != null && sse.data.resource != null)
                        receiver.onSampleReceived(sse.data.resource);
                } catch (JsonParseException e) {
                    Log.e(TAG, "Unreadable stream event", e);
                }
            }
        });
        try {
            // Runs after the listener is registered and before open, so the filter reads a current
            // token; JallerioNotLoggedInException propagates and the source is left unopened.
            ensureToken();
        } catch (IOException e) {
            Log.e(TAG, "Problem getting a token for the sample stream", e);
            return eventSource;
        }
        eventSource.open();
        return eventSource;
    }

    /**
     * Closes the stream without waiting: its reader thread ends at the stream's next message.
     */
    public static void disconnectSampleStream(EventSource eventSource) {
        // A timeout of zero returns at once instead of waiting for the reader thread to end.
        if (eventSource != null) eventSource.close(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so that concurrent callers share one Jersey client.
     */
    private static synchronized Client sseClient() {
        if (sseClient == null) {
            sseClient = ClientBuilder.newBuilder()
                    .register(SseFeature.class)
                    .register(new ClientRequestFilter() {
                        @Override
                        public void filter(ClientRequestContext requestContext) {
                            // Read on every (re)connect, so a refreshed token is used.
                            requestContext.getHeaders().putSingle("Authorization", "Bearer " + Configs.accessToken);
                        }
                    })
                    .build();
        }
        return sseClient;
    }
}
