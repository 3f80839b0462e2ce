/*
 * Keeps the app's static Configs settings in one private preferences file and offers shared
 * helpers for connectivity, money and date text, files, the process log, keyboard, sharing and
 * fragment arguments. readPreferences must run before code that reads Configs, including
 * getHeaderDateTitle, which uses Configs.timeZone, and storePreferences writes the same keys back
 * with matching types. executeWhenConnected and the receiver from registerWifiDropListener both
 * fall back to showNoWifiAlert, which shares one static dialog. Static state also lives in the
 * crash-report map and the set of events already shown as new, and both last as long as the
 * process. The file helpers all read and write UTF-8 text through readStream and writeStream,
 * which close the streams they get.
 */
package com.jallerio.neuriohome.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.BuildConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.activity.TestActivity;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the settings in the preferences, network checks, files, formatting and
 * small view helpers.
 */
public class Utils {
    /**
     * The fully qualified class name serves as the log tag for every message written here.
     */
    private static final String TAG = Utils.class.getName();

    /** The preferences file. Other code keeps its own keys there too, so it is never cleared. */
    public static final String PREFERENCES_FILE = "com.jallerio.neuriohome";

    // ---- settings ----

    /**
     * Loads every Configs setting from the preferences. A missing key gives the default, and a
     * nullable setting that was stored as null comes back null.
     */
    public static void readPreferences(Context context) {
        // Each key must be read with the same type that storePreferences writes it with.
        // SharedPreferences throws ClassCastException on a type mismatch.
        SharedPreferences p = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        // A missing token reads as null and a missing expiry as 0, so a fresh install looks logged
        // out.
        Configs.accessToken = p.getString("accessToken", null);
        Configs.accessTokenExpiry = p.getLong("accessTokenExpiry", 0);
        // With no stored domain the production API domain is used.
        Configs.apiDomain = p.getString("apiDomain", Configs.PRODUCTION_API_DOMAIN);
        // A missing username reads as the empty string, never null, unlike the other identity
        // fields.
        Configs.username = p.getString("username", "");
        Configs.password = p.getString("password", null);
        Configs.userId = p.getString("userId", null);
        Configs.displayName = p.getString("displayName", null);
        Configs.loggedIn = p.getBoolean("loggedIn", false);

        Configs.sensorId = p.getString("sensorId", "");
        Configs.locationId = p.getString("locationId", null);
        // A missing zone falls back to the device's current zone ID, so a fresh install formats
        // dates in local time.
        Configs.timeZone = p.getString("timeZone", TimeZone.getDefault().getID());
        // energyRate is stored as text, not as a float. contains() tells "never set" (null) apart
        // from a stored value, so a stored "0.12" comes back as 0.12.
        Configs.energyRate = p.contains("energyRate") ? Double.valueOf(p.getString("energyRate", "0")) : null;
        // budget is never null. A missing key parses "0" into 0.0.
        Configs.budget = Double.parseDouble(p.getString("budget", "0"));
        // billingCycleDay is null until one is stored. The 1 passed to getInt is never used,
        // because the key is known to exist by then.
        Configs.billingCycleDay = p.contains("billingCycleDay") ? p.getInt("billingCycleDay", 1) : null;
        Configs.numOfTiers = p.getInt("numOfTiers", 0);

        // These Boolean settings have three states: null when never stored, otherwise the stored
        // true or false.
        Configs.hasActiveSensors = readBoolean(p, "hasActiveSensors");
        Configs.hasApplianceRole = readBoolean(p, "hasApplianceRole");
        Configs.hasEnergyRole = readBoolean(p, "hasEnergyRole");
        Configs.isFirstTimeLaunch = readBoolean(p, "isFirstTimeLaunch");
        Configs.isProUser = readBoolean(p, "isProUser");
        Configs.isReseller = readBoolean(p, "isReseller");
        // Unlike the tri-state flags above, showEventsTab reads as false when missing.
        Configs.showEventsTab = p.getBoolean("showEventsTab", false);

        Configs.alreadyShowedNoDataAlert = p.getBoolean("alreadyShowedNoDataAlert", false);
        Configs.notifVerbose = p.getBoolean("notifVerbose", false);
    }

    /**
     * Writes every Configs setting to the preferences, synchronously, so a caller may end the
     * process right after. Only these keys are touched.
     */
    public static void storePreferences(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();

        // putString with null removes the key, so null reads back as null
        e.putString("accessToken", Configs.accessToken);
        // Every value written here is read back by readPreferences with the same type.
        e.putLong("accessTokenExpiry", Configs.accessTokenExpiry);
        e.putString("apiDomain", Configs.apiDomain);
        e.putString("username", Configs.username);
        e.putString("password", Configs.password);
        e.putString("userId", Configs.userId);
        e.putString("displayName", Configs.displayName);
        e.putBoolean("loggedIn", Configs.loggedIn);

        e.putString("sensorId", Configs.sensorId);
        e.putString("locationId", Configs.locationId);
        e.putString("timeZone", Configs.timeZone);
        // A null rate is written as a null string, which removes the key, so readPreferences sees
        // no key and returns null again.
        e.putString("energyRate", Configs.energyRate != null ? Double.toString(Configs.energyRate) : null);
        // budget is always written, so once stored it never reads back as missing.
        e.putString("budget", Double.toString(Configs.budget));
        // This mirrors the contains() check in readPreferences: removing the key is how null is
        // kept.
        if (Configs.billingCycleDay != null) {
            e.putInt("billingCycleDay", Configs.billingCycleDay);
        } else {
            e.remove("billingCycleDay");
        }
        // A null tier count is stored as 0 and reads back as 0, not null.
        e.putInt("numOfTiers", Configs.numOfTiers != null ? Configs.numOfTiers : 0);

        // storeBoolean removes the key for null, which keeps the null, true and false states that
        // readBoolean restores.
        storeBoolean(e, "hasActiveSensors", Configs.hasActiveSensors);
        storeBoolean(e, "hasApplianceRole", Configs.hasApplianceRole);
        storeBoolean(e, "hasEnergyRole", Configs.hasEnergyRole);
        storeBoolean(e, "isFirstTimeLaunch", Configs.isFirstTimeLaunch);
        storeBoolean(e, "isProUser", Configs.isProUser);
        storeBoolean(e, "isReseller", Configs.isReseller);
        // Here a null flag is stored as false, because this setting has no separate "unset" state.
        e.putBoolean("showEventsTab", Configs.showEventsTab != null && Configs.showEventsTab);

        e.putBoolean("alreadyShowedNoDataAlert", Configs.alreadyShowedNoDataAlert);
        e.putBoolean("notifVerbose", Configs.notifVerbose);

        e.commit();
    }

    /**
     * Returns null when the key was never stored, so a caller can tell "unknown" from false.
     */
    private static Boolean readBoolean(SharedPreferences p, String key) {
        return p.contains(key) ? p.getBoolean(key, false) : null;
    }

    /**
     * Removing the key for null, instead of writing false, keeps null distinct from false on the
     * next read.
     */
    private static void storeBoolean(SharedPreferences.Editor e, String key, Boolean value) {
        if (value != null) {
            e.putBoolean(key, value);
        } else {
            e.remove(key);
        }
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as not
        // connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Runs the task (on the default serial executor, with the context as its parameter) when
     * there is a connection; otherwise shows the no-connection alert and skips it.
     */
    public static void executeWhenConnected(Context context, AsyncTask<Context, Integer, Boolean> task) {
        if (isNetworkAvailable(context)) {
            // An AsyncTask instance can be executed only once; a second execute throws
            // IllegalStateException. Each call therefore needs a new task.
            task.execute(context);
        } else {
            showNoWifiAlert(context);
        }
    }

    /**
     * Holds the last no-connection dialog, so a second call while it is still showing does
     * nothing.
     */
    private static AlertDialog noWifiAlert = null;

    /**
     * An alert on an activity, at most one at a time; a toast for any other context.
     */
    public static void showNoWifiAlert(Context context) {
        final String title = "No Internet Connection";
        final String message = "Please check your network connection and try again.";

        // Dialogs need an activity window. For a service or application context the message falls
        // back to a toast.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = (Activity) context;
        // A finishing activity can no longer host a new window, so no dialog is built for it.
        if (activity.isFinishing() || (noWifiAlert != null && noWifiAlert.isShowing())) {
            return;
        }
        noWifiAlert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create();
        noWifiAlert.show();
    }

    /**
     * Listens for connectivity changes. On each change the listener (may be null) is told
     * whether there is a connection, and a lost connection shows the no-connection alert.
     * Returns the receiver to pass to unregisterWifiDropListener.
     */
    public static BroadcastReceiver registerWifiDropListener(final Context context, final JallerioActivity.ConnectivityListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // the sticky broadcast delivered on registering only tells the current state
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // Connectivity is checked again through the receiver's context, not taken from the
                // broadcast extras.
                boolean connected = isNetworkAvailable(c);
                if (!connected) {
                    // The outer context is used so that, when it is an activity, the
                    // lost-connection dialog appears on it.
                    showNoWifiAlert(context);
                }
                if (listener != null) {
                    listener.onConnectionNotificationReceived(connected);
                }
            }
        };
        // CONNECTIVITY_ACTION is sticky, so registering at once delivers the current state. The
        // isInitialStickyBroadcast check above ignores that delivery.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    public static void unregisterWifiDropListener(Context context, BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Catching it makes a second unregister, or one after a failed register, only log a
        // warning.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Connectivity receiver was not registered");
        }
    }

    // ---- money ----

    /**
     * The symbol of the device locale's currency, "$" when the locale names no country.
     */
    public static String getCurrencySymbol() {
        // Currency.getInstance throws IllegalArgumentException for a locale without a supported
        // country, for example a language-only locale.
        try {
            return Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (IllegalArgumentException e) {
            return "$";
        }
    }

    public static boolean currencyIsDollar() {
        // True for any locale whose currency symbol is "$", and also for the fallback case.
        return getCurrencySymbol().equals("$");
    }

    /**
     * The symbol and the amount with two decimals, e.g. 1234.5 gives "$1,234.50".
     */
    public static String getCostString(double cost) {
        // US symbols fix the grouping comma and the decimal point whatever the device locale.
        // Because the symbol is prepended, a negative cost such as -3.2 gives "$-3.20".
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return getCurrencySymbol() + format.format(cost);
    }

    // ---- device and app ----

    /**
     * The name of the device's first Google account, or "" when there is none (or no context).
     */
    public static String getUsername(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // Reading accounts may need a runtime permission. Without it SecurityException is
            // thrown, which is caught below.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to read the accounts");
        }
        return "";
    }

    public static String getDeviceInfo() {
        // The result has the form "<manufacturer> <model>, Android <release> (API <sdk level>)",
        // all taken from the Build fields.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getAppVersionName(Context context) {
        try {
            // versionName is null when the manifest sets none. That case, like a lookup failure,
            // falls back to BuildConfig.VERSION_NAME.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                return name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found", e);
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Insertion order is kept, so the crash log lists keys in the order they were first put.
     * Putting an existing key replaces its value but keeps its position.
     */
    private static final Map<String, String> crashReportData = new LinkedHashMap<>();

    /**
     * Keeps a key/value that is written to the log along with any uncaught exception.
     */
    public static void putCrashReportCustomData(String key, String value) {
        synchronized (crashReportData) {
            // Entries are never removed, so the map is empty only on the first put. The handler is
            // therefore installed once per process.
            if (crashReportData.isEmpty()) {
                // The handler already in place is captured so it still runs after the data is
                // logged.
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        // The same lock guards the map here, so a put on another thread cannot
                        // change it while it is being turned into text.
                        synchronized (crashReportData) {
                            Log.e(TAG, "Crash report data: " + crashReportData, throwable);
                        }
                        if (previous != null) {
                            // Passing the throwable on lets the earlier handler carry out its
                            // normal crash handling after the extra log line.
                            previous.uncaughtException(thread, throwable);
                        }
                    }
                });
            }
            crashReportData.put(key, value);
        }
    }

    // ---- process log ----

    /**
     * One line of this process's log.
     */
    public static class LogEntry implements Serializable {
        /**
         * time is the logcat timestamp exactly as printed, month-day plus time with milliseconds.
         * level is a single letter from V, D, I, W, E, F or A.
         */
        public String time;
        public String level;
        public String tag;
        public String message;

        public LogEntry(String time, String level, String tag, String message) {
            this.time = time;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    // "MM-DD HH:MM:SS.mmm  PID  TID L TAG: message" (logcat's threadtime format)
    private static final Pattern LOG_LINE = Pattern.compile(
            "^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\s+(\\d+)\\s+\\d+\\s+([VDIWEFA])\\s+(.*?)\\s*: (.*)$");

    /**
     * The log lines logcat holds for this process, oldest first; empty when logcat cannot be read.
     */
    public static ArrayList<LogEntry> getCurrentProcessLog() {
        ArrayList<LogEntry> entries = new ArrayList<>();
        // The PID is compared as text against the second regex group, the process column of each
        // log line.
        String pid = Integer.toString(android.os.Process.myPid());
        try {
            // "-d" dumps the current buffer and exits, so the read loop ends. The threadtime
            // format is the layout that LOG_LINE expects.
            java.lang.Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = LOG_LINE.matcher(line);
                // Lines that do not match the pattern, such as buffer separator lines, are
                // dropped, as are lines from other processes. The tag group is matched lazily, so
                // spaces before the colon are not kept in it.
                if (m.matches() && m.group(2).equals(pid)) {
                    entries.add(new LogEntry(m.group(1), m.group(3), m.group(4), m.group(5)));
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not read the process log", e);
        }
        return entries;
    }

    /**
     * Writes the object as JSON to "name.json" in the cache dir and returns that JSON, which
     * callers send on as the file's content. Static settings are included (so a Configs gives
     * its current values) and transient fields are not. Null if it cannot be written.
     */
    public static String uploadAsFile(Context context, Object object, String name) {
        // Dates go through the timezone-aware adapter instead of Gson's default date format.
        String json = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone())
                .create()
                .toJson(object);
        // The same name always maps to the same file, so each call overwrites the previous output.
        // A name containing slashes creates subfolders, because saveFile creates parent
        // directories.
        if (!saveFile(context, getAppCacheDir(context) + "/" + name + ".json", json)) {
            return null;
        }
        return json;
    }

    // ---- files ----

    public static String getAppCacheDir(Context context) {
        // Returns an absolute path string, which callers join with "/" to build file paths.
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * The whole file as a string, or null when it is missing or unreadable.
     */
    public static String loadFile(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            // readStream closes the stream and decodes it as UTF-8.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + path, e);
            return null;
        }
    }

    /**
     * Writes the string to the path, creating its folders. Returns whether it was written.
     */
    public static boolean saveFile(Context context, String path, String data) {
        File file = new File(path);
        // A bare relative name has no parent. The mkdirs result is ignored, and a failure surfaces
        // as the IOException from FileOutputStream, which makes this method return false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            // FileOutputStream truncates an existing file, so its old content is replaced, not
            // appended to.
            writeStream(new FileOutputStream(file), data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + path, e);
            return false;
        }
    }

    /**
     * Writes the string to "name.extension" in the app's private files (read back with
     * openFileInput). Returns whether it was written.
     */
    public static boolean saveFile(Context context, String name, String extension, String data) {
        try {
            // MODE_PRIVATE truncates any existing file of that name.
            writeStream(context.openFileOutput(name + "." + extension, Context.MODE_PRIVATE), data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + name + "." + extension, e);
            return false;
        }
    }

    /**
     * Fetches the URL (following redirects) into a file in the cache dir named after the URL's
     * last path segment. Null when the request fails or does not answer 200.
     */
    public static File downloadFile(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads. A timeout is
            // an IOException, so the method returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from http to https is not followed and its non-200 code returns null.
            connection.setInstanceFollowRedirects(true);
            // getResponseCode sends the request, so connection failures surface here as
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download of " + url + " answered " + connection.getResponseCode());
                return null;
            }

            // The query is not part of the path. For example, ".../files/report.pdf?v=2" gives
            // "report.pdf", and a URL with no path segments gives the name "download".
            String fileName = Uri.parse(url).getLastPathSegment();
            File file = new File(context.getCacheDir(), fileName != null ? fileName : "download");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // The finally block closes both streams even when the copy fails partway.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
            return null;
        } finally {
            // The connection is released on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Deletes everything in the cache dir (cached data, downloads, reports).
     */
    public static void trimCache(Context context) {
        // listFiles returns null when the cache dir cannot be listed. The cache dir itself is
        // kept; only its contents are deleted.
        File[] children = context.getCacheDir().listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // first because File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // Reads in 4096-char chunks until read returns -1, so files of any length are read in
            // full.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    private static void writeStream(OutputStream out, String data) throws IOException {
        try {
            // The whole string is encoded to UTF-8 at once and written in a single call.
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // ---- screen ----

    /** In pixels */
    public static float getDeviceScreenWidth(Activity activity) {
        // widthPixels follows the current orientation, so the value changes when the device
        // rotates.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** In dp */
    public static float getDeviceScreenHeightDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels are divided by the density factor. For example, 1920 px at density 3.0 gives 640
        // dp.
        return metrics.heightPixels / metrics.density;
    }

    // ---- dates ----

    /**
     * E.g. "Just now", "5 minutes ago", "1 hour ago", "3 days ago", "2 weeks ago".
     */
    public static String getHowLongAgo(Date date) {
        // A date in the future is clamped to 0 seconds and shows as "Just now". Each step
        // truncates by integer division: 119 s gives "1 minute ago", 89 minutes gives "1 hour
        // ago", and 13 days gives "1 week ago".
        long seconds = Math.max(0, (new Date().getTime() - date.getTime()) / 1000);
        if (seconds < 60) {
            return "Just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return plural(minutes, "minute") + " ago";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return plural(hours, "hour") + " ago";
        }
        long days = hours / 24;
        if (days < 7) {
            return plural(days, "day") + " ago";
        }
        // Weeks are the largest unit and have no upper bound, so 400 days gives "57 weeks ago".
        return plural(days / 7, "week") + " ago";
    }

    /**
     * E.g. 45 gives "45 secs", 300 gives "5 mins", 3900 gives "1 hr 5 mins".
     */
    public static String getDurationInString(long seconds) {
        long hours = seconds / 3600;
        // Leftover seconds are dropped once there is at least a minute. For example, 3630 gives "1
        // hr" and 125 gives "2 mins".
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return plural(hours, "hr") + (minutes > 0 ? " " + plural(minutes, "min") : "");
        }
        if (minutes > 0) {
            return plural(minutes, "min");
        }
        return plural(seconds, "sec");
    }

    private static String plural(long count, String unit) {
        // Only a count of exactly 1 is singular, so 0 gives "0 secs".
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * The header for a list row dated date under a row dated previous (null for the first row),
     * by days in the sensor's time zone: null when both fall on the same day, otherwise "Today",
     * "Yesterday" or the date, e.g. "Mon, Jun 01, 2015".
     */
    public static String getHeaderDateTitle(Date date, Date previous) {
        if (date == null) {
            return null;
        }
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        TimeZone zone = TimeZone.getTimeZone(Configs.timeZone);
        // Formatting as yyyyMMdd in the zone turns each instant into its calendar day, so
        // comparing strings compares days.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(zone);

        String dateDay = day.format(date);
        if (previous != null && day.format(previous).equals(dateDay)) {
            return null;
        }
        long now = new Date().getTime();
        if (day.format(new Date(now)).equals(dateDay)) {
            return "Today";
        }
        // Yesterday is taken as the day of the instant exactly 24 hours before now, in the same
        // zone.
        if (day.format(new Date(now - 24L * 3600 * 1000)).equals(dateDay)) {
            return "Yesterday";
        }
        SimpleDateFormat title = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
        title.setTimeZone(zone);
        return title.format(date);
    }

    /**
     * Holds the IDs of events already announced as new. Nothing removes them, so each ID counts as
     * new at most once per process.
     */
    private static final HashSet<String> shownNewEvents = new HashSet<>();

    /**
     * True once for the newest event of the list (its first) when it ended, or is running,
     * within the last five minutes, so a fresh event is shown arriving only the first time.
     */
    public static boolean isNewEvent(ApplianceEvent event, List<ApplianceEvent> events) {
        // The identity check (!=) requires the event to be the same instance as the list's first
        // element, not merely an equal one.
        if (event == null || event.id == null || events == null || events.isEmpty() || events.get(0) != event) {
            return false;
        }
        // A running event has no end yet, so its start time is used instead.
        Date when = event.end != null ? event.end : event.start;
        // 5 * 60 * 1000 is 300000 ms, or five minutes. An event that ended six minutes ago is
        // never new.
        if (when == null || new Date().getTime() - when.getTime() > 5 * 60 * 1000) {
            return false;
        }
        synchronized (shownNewEvents) {
            // HashSet.add returns true only when the ID was not yet in the set, which makes the
            // result true just once per event ID.
            return shownNewEvents.add(event.id);
        }
    }

    // ---- views ----

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Without a focused view, the decor view still provides a window token for hiding the
        // keyboard.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Brings the keyboard up: for an activity, whenever its window shows (call from onCreate).
     */
    public static void showKeyboard(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            // A non-activity context has no window to set a soft input mode on, so the input
            // method manager is used directly.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * A long press on the view opens TestActivity (the backend choice).
     */
    public static void addToTestActivityLaunchers(final Context context, View view) {
        // A null view gets no listener.
        if (view == null) {
            return;
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(context, TestActivity.class);
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                // Returning true consumes the long press, so no other long-press handling follows.
                return true;
            }
        });
    }

    /**
     * Opens the URL in whatever app views it (the browser).
     */
    public static void goToUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // When no installed app handles the URL, ActivityNotFoundException is caught and only
            // logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to open " + url, e);
        }
    }

    /**
     * Shares a picture of the view through the share chooser. The picture is put in the media
     * store so the receiving app can read it.
     */
    public static void shareCard(Context context, View view) {
        // A view that has not been laid out has zero size, and Bitmap.createBitmap would throw for
        // a zero dimension.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn at its current size onto the bitmap.
        view.draw(new Canvas(bitmap));

        String uri = null;
        try {
            // insertImage returns the new content URI as a string, or null on failure. A runtime
            // exception such as a missing storage permission is also caught, and either case ends
            // with the toast below.
            uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "card", null);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not store the card picture", e);
        }
        if (uri == null) {
            Toast.makeText(context, "Could not share this card", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        // The flag gives the app chosen in the chooser read access to the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, "Share");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // ---- fragments ----

    /**
     * Whether the activity's fragment manager holds any fragment.
     */
    public static boolean activityHasFragments(Activity activity) {
        // A plain Activity has no support fragment manager, so it always gives false.
        return activity instanceof FragmentActivity
                && !((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty();
    }

    /**
     * Reuses the fragment for the activity, now at the given section number (its argument
     * argSectionNumber). The fragment manager adds it again when the pager asks for it. Returns
     * the fragment.
     */
    public static Fragment attachFragmentToActivity(Activity activity, Fragment fragment, int sectionNumber, String argSectionNumber) {
        // getArguments returns the fragment's own Bundle, so putting the number into it updates
        // the arguments in place.
        if (fragment.getArguments() != null) {
            fragment.getArguments().putInt(argSectionNumber, sectionNumber);
        } else if (!fragment.isStateSaved()) {
            Bundle args = new Bundle();
            args.putInt(argSectionNumber, sectionNumber);
            fragment.setArguments(args);
        }
        return fragment;
    }
}
