/*
 * Checks that Utils.storePreferences and readPreferences round-trip every Configs setting, and how
 * Configs.setLastLocation fills the settings taken from a location. setAll writes one of two full
 * sets of values, and settings reads every static field back by reflection. location joins the
 * location-derived settings into one string for comparison.
 */
package com.jallerio.neuriohome;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings the app keeps across restarts, and the current location's derived settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigsTest {

    /** Every setting: given values (filled), or the empty / null ones. */
    private static void setAll(boolean filled) {
        // The filled and empty values differ for every field, so a setting left out of storing or
        // reading shows up as a mismatch.
        Configs.accessToken = filled ? "token-1" : null;
        Configs.accessTokenExpiry = filled ? 1234567890123L : 0;
        Configs.apiDomain = filled ? "api.example.com" : "localhost";
        Configs.username = filled ? "ann@example.com" : "";
        Configs.password = filled ? "ann-password-1" : null;
        Configs.userId = filled ? "user-ann" : null;
        Configs.displayName = filled ? "Ann Example" : null;
        Configs.loggedIn = filled;
        Configs.sensorId = filled ? "0x00000000000000A1" : "";
        Configs.locationId = filled ? "loc-home" : null;
        Configs.timeZone = filled ? "America/Vancouver" : "UTC";
        Configs.energyRate = filled ? 0.125 : null;
        Configs.budget = filled ? 99.5 : 0;
        Configs.billingCycleDay = filled ? 31 : null;
        Configs.numOfTiers = filled ? 3 : 0;
        Configs.hasActiveSensors = filled ? true : null;
        Configs.hasApplianceRole = filled ? false : null;
        Configs.hasEnergyRole = filled ? true : null;
        Configs.isFirstTimeLaunch = filled ? false : null;
        Configs.isProUser = filled ? true : null;
        Configs.isReseller = filled ? false : null;
        Configs.showEventsTab = filled;
        Configs.alreadyShowedNoDataAlert = filled;
        Configs.notifVerbose = filled;
    }

    /** The values of every setting (the static fields of Configs but its instance). */
    private static Map<String, Object> settings() throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field f : Configs.class.getDeclaredFields()) {
            // Static and not final picks out the settings; the type check leaves out a field that
            // holds a Configs instance.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() != Configs.class) {
                f.setAccessible(true);
                values.put(f.getName(), f.get(null));
            }
        }
        return values;
    }

    @Test
    public void everySettingSurvivesARestartAndOtherKeysStay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences file = context.getSharedPreferences(Utils.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // A key outside the settings, written beforehand, must still be there after both stores.
        file.edit().putBoolean("showRefreshJallerioButton", true).commit(); // TestActivity's key
        // Both directions are tried, so null, empty and zero values must survive as well as filled
        // ones.
        for (boolean filled : new boolean[] {true, false}) {
            setAll(filled);
            Map<String, Object> stored = settings();
            Utils.storePreferences(context);
            // Overwriting with the other set means only readPreferences can bring the stored
            // values back.
            setAll(!filled);
            Utils.readPreferences(context);
            assertEquals(stored, settings());
        }
        assertEquals(true, file.getBoolean("showRefreshJallerioButton", false));
    }

    private static String location() {
        // Nulls print as "null", and an empty sensor id leaves a leading space, as the expected
        // strings show.
        return Configs.sensorId + " " + Configs.locationId + " " + Configs.timeZone + " " + Configs.energyRate + " "
                + Configs.budget + " " + Configs.billingCycleDay + " " + Configs.numOfTiers + " " + Configs.displayName;
    }

    @Test
    public void lastLocationGivesItsSensorAndBilling() {
        // Gson reads this lenient JSON with unquoted names and single-quoted strings.
        Location home = new Gson().fromJson("{id:'loc-home',timezone:'America/Vancouver',energyRate:0.12,budget:100,"
                + "billingCycleDay:15,pricingTiers:[{price:0.1},{price:0.15},{price:0.2}],"
                + "sensors:[{channels:[{sensorId:'0xA1'},{sensorId:'0xA2'}]},{channels:[{sensorId:'0xB1'}]}]}", Location.class);
        Configs.displayName = "Old";
        Configs.setLastLocation(home, "Ann");
        // The sensor is the first channel of the first sensor, 0xA1; numOfTiers counts the three
        // pricing tiers, and the name "Ann" replaces "Old".
        assertEquals("0xA1 loc-home America/Vancouver 0.12 100.0 15 3 Ann", location());

        // no sensor, time zone, tiers or name: the sensor is cleared, the zone and the name are kept
        Configs.setLastLocation(new Gson().fromJson("{id:'loc-2',energyRate:0.2}", Location.class), "");
        // When the location lacks them, budget falls to 0.0, the billing day to null and the tier
        // count to 0.
        assertEquals(" loc-2 America/Vancouver 0.2 0.0 null 0 Ann", location());

        Configs.setLastLocation(home, "Ann");
        Configs.setLastLocation(null, null);
        // A null location clears the id and the energy rate and sets the device's default zone,
        // while a null name keeps "Ann".
        assertEquals(" null " + TimeZone.getDefault().getID() + " null 0.0 null 0 Ann", location());
    }
}
