/*
 * Drives SettingsActivity and the editors it opens against the test API, checking both what the
 * server stores and what the settings screen shows afterwards. Each test seeds an account, signs
 * in, starts SettingsActivity and opens one editor. Bad input is checked first while the editor
 * stays open, then a good value is handed back to the settings screen. Server checks read the API
 * snapshot, and the in-app checks read CurrentData and Configs.
 */
package com.jallerio.neuriohome.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.SettingsActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** SettingsActivity's jobs: account name, password, switching location, commissioned sensors. */
public class AccountSettingsTest extends SettingsTestSupport {

    /**
     * Parses a fresh snapshot on every call, so it sees saves made since the test began. It takes
     * the first user, so the seeded account must stay first in the users array.
     */
    private JsonObject apiUser() {
        return JsonParser.parseString(api.snapshot()).getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void accountName() throws Exception {
        signIn(seed());
        SettingsActivity settings = start(SettingsActivity.class, null);
        Activity editor = open(settings, R.id.layoutChangeName);
        // A single space gets the empty-name error, so blank input counts as empty.
        enter(editor, R.id.editTextNewAccountName, " ");
        assertEquals("Name cannot be empty!", error(editor, R.id.editTextNewAccountName));
        // This sentence is 51 characters, one over the limit of 50, so it trips the length rule
        // rather than the empty one.
        enter(editor, R.id.editTextNewAccountName, "A name that goes on and on, well past fifty letters");
        assertEquals("The name can be at most 50 characters long.", error(editor, R.id.editTextNewAccountName));
        assertFalse(editor.isFinishing());

        enter(editor, R.id.editTextNewAccountName, "Ann Other");
        handBack(settings, editor);
        assertEquals("Ann Other", apiUser().get("name").getAsString());
        // The label is polled after a refresh rather than read at once.
        afterRefresh(() -> "Ann Other".equals(text(settings, R.id.textViewAccountName)));
    }

    @Test
    public void accountNameKeptWhenTheSaveFails() throws Exception {
        signIn(seed());
        Activity editor = open(start(SettingsActivity.class, null), R.id.layoutChangeName);
        // With the API stopped the save fails. The in-memory user must keep the seeded name, and
        // the editor must not close.
        api.stop();
        enter(editor, R.id.editTextNewAccountName, "Ann Other");
        waitFor(() -> "Name change unsuccessful!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ann Example", CurrentData.userInfo.getResource().name);
        // Back tries the save again rather than closing as if nothing changed.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
    }

    private static void password(Activity editor, int field, String value) {
        ((TextView) editor.findViewById(field).findViewById(R.id.editTextPassword)).setText(value);
    }

    private static String passwordError(Activity editor, int field) {
        return String.valueOf(((TextView) editor.findViewById(field).findViewById(R.id.editTextPassword)).getError());
    }

    @Test
    public void changePassword() throws Exception {
        signIn(seed());
        Activity editor = open(start(SettingsActivity.class, null), R.id.buttonChangePassword);
        // One save checks all three rules at once: a wrong current password, a weak new one, and a
        // confirmation that differs in its last letter. Each field gets its own error.
        password(editor, R.id.passwordFieldOld, "not-my-password");
        password(editor, R.id.passwordField1, "abcdefgh");
        password(editor, R.id.passwordField2, "abcdefgi");
        editor.findViewById(R.id.actionBarEditButton).performClick();
        assertEquals("The current password is wrong.", passwordError(editor, R.id.passwordFieldOld));
        assertEquals("This password is too weak.", passwordError(editor, R.id.passwordField1));
        assertEquals("The passwords do not match.", passwordError(editor, R.id.passwordField2));

        password(editor, R.id.passwordFieldOld, "ann-password-1");
        password(editor, R.id.passwordField1, "Kettle-Drum-42!");
        password(editor, R.id.passwordField2, "Kettle-Drum-42!");
        editor.findViewById(R.id.actionBarEditButton).performClick();
        // The editor finishes only once the change is accepted. Both the server record and
        // Configs.password must then hold the new password.
        waitFor(editor::isFinishing);
        assertEquals("Kettle-Drum-42!", apiUser().get("password").getAsString());
        assertEquals("Kettle-Drum-42!", Configs.password);
    }

    @Test
    public void switchLocationMakesTheAppFollowItsSensor() throws Exception {
        JsonObject seed = seed();
        // A second location with its own sensor and channel is added and linked to the user, so
        // the location list has something to switch to.
        seed.getAsJsonArray("locations").add(JsonParser.parseString("{id:'loc-cabin',name:'Cabin',timezone:'America/Vancouver',"
                + "energyRate:0.1,billingType:'flat',budget:50,sensors:[{id:'0x00000000000000B2',name:'Cabin panel',sensorType:'pro',"
                + "platformType:'pro',channels:[{id:'channel-9',channel:1,sensorId:'0x00000000000000B2',channelType:'consumption'}]}]}"));
        seed.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("locationIds").add("loc-cabin");
        signIn(seed);
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertEquals("Home", text(settings, R.id.buttonCurrentLocation));

        Activity list = open(settings, R.id.buttonSwitchLocation);
        // Clicking position 0 picks Cabin, as the asserts show. Switching must move both
        // Configs.sensorId and Configs.locationId to the cabin's sensor and location.
        org.robolectric.Shadows.shadowOf((ListView) list.findViewById(R.id.listViewLocations)).performItemClick(0);
        handBack(settings, list);
        assertEquals("0x00000000000000B2", Configs.sensorId);
        assertEquals("loc-cabin", Configs.locationId);
        waitFor(() -> "Cabin".equals(text(settings, R.id.buttonCurrentLocation)));
    }

    @Test
    public void recentlyCommissionedSensorWithItsLiveWatts() throws Exception {
        JsonObject seed = seed();
        JsonObject user = seed.getAsJsonArray("users").get(0).getAsJsonObject();
        // The reseller status and the commissioned sensor share one channel list with the
        // cabin-style location, so the sensor can be resolved to a location.
        user.addProperty("status", "reseller");
        String channels = "channels:[{id:'channel-7',channel:1,sensorId:'0x00000000000000C3',channelType:'consumption'}]";
        user.add("commissionedSensors", JsonParser.parseString("[{sensorId:'0x00000000000000C3',email:'dee@example.com',ipAddress:''," + channels + "}]"));
        seed.getAsJsonArray("locations").add(JsonParser.parseString("{id:'loc-dee',name:'Dee',timezone:'America/Vancouver',"
                + "sensors:[{id:'0x00000000000000C3',platformType:'pro'," + channels + "}]}"));
        signIn(seed);
        // Ingesting 1234.4 W of consumption gives the sensors screen a live reading. It is shown
        // as whole watts with a grouping comma, 1,234 W.
        api.ingest("0x00000000000000C3", "{consumptionPower:1234.4,generationPower:0}");
        // The flag is set and stored before the screen starts, so the commissioned-sensors button
        // is already visible on creation.
        Configs.isReseller = true; // as MainActivity keeps it
        Utils.storePreferences(context);
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.buttonRecentlyCommissioned).getVisibility());

        Activity sensors = open(settings, R.id.buttonRecentlyCommissioned);
        waitFor(() -> "1,234 W".equals(text(sensors, R.id.textViewActionbarConsumption)));
        assertEquals("0x00000000000000C3", text(sensors, R.id.textViewActionBarTitle));
    }
}
