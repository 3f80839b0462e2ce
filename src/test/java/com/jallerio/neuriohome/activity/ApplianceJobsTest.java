/*
 * Drives the signed-in app through the appliance and event jobs end to end. startApi seeds the API
 * from JSON, and api.snapshot reads back what it stored. seed builds that JSON from exampleSeed,
 * and each test starts MainActivity through startMain, taps views, follows started intents with
 * next, answers dialogs with yes, and uses waitFor wherever a result arrives later.
 * freshApplianceTypes clears two static fields before each test and closeMain destroys the main
 * screen after it, so no test sees another's appliance types or main screen. Helpers find rows by
 * their visible text or event id and click them as a user would.
 */
package com.jallerio.neuriohome.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.settings.AboutJallerioActivity;
import com.jallerio.neuriohome.activity.settings.ApplianceProfileActivity;
import com.jallerio.neuriohome.activity.settings.LocationActivity;
import com.jallerio.neuriohome.dialog.NewApplianceDialog;
import com.jallerio.neuriohome.fragment.AppliancesFragment;
import com.jallerio.neuriohome.fragment.HistoryFragment;
import com.jallerio.neuriohome.listadapter.ApplianceEventListAdapter;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.UserRole;
import com.jallerio.neuriohome.utils.JavaScriptInterface;
import com.jallerio.neuriohome.utils.Utils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The appliance and event jobs, from the signed-in app start, against the API stand-in: the
 * More tab and its live page, the Events tab, the appliance screen, its editor and the web pages.
 */
public class ApplianceJobsTest extends AppTestSupport {
    /**
     * startMain asserts that Configs.sensorId ends up equal to this id once signed in.
     */
    private static final String SENSOR = "0x00000000000000A1";

    /**
     * The example seed, its sensor named by the id its channel carries (so the location is pro),
     * with a washing machine and an oven to add, and recent events.
     */
    private JsonObject seed() throws Exception {
        // A plain text replace over the whole seed, so every quoted "sensor-1", on the sensor and
        // on its channels, gets the new id.
        JsonObject s = json(exampleSeed().replace("\"sensor-1\"", "\"" + SENSOR + "\"")).getAsJsonObject();
        // The washing machine type is auto-detected with a 1000 W maximum, and the oven is not
        // auto-detected. That is why the add dialog later refuses a second refrigerator but
        // accepts an oven.
        s.getAsJsonArray("applianceSpecs").add(json("{name:'washing_machine',label:'Washing Machine',autoDisagg:true,powerMax:1000}"));
        s.getAsJsonArray("applianceSpecs").add(json("{name:'oven',label:'Oven',autoDisagg:false,powerMax:3000}"));
        // The washer has an empty label, so the screens show it by its type label, "Washing
        // Machine", as openAppliance looks it up.
        s.getAsJsonArray("appliances").add(json("{id:'appliance-washer',name:'washing_machine',label:'',locationId:'loc-home',"
                + "tags:[],attributes:{autoDisagg:false,autoTagged:false}}"));
        // today (an hour back, or from midnight): a confirmed dryer run, a fridge run and an
        // unknown one; 35 washes yesterday; fridge runs two and three days ago
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        // today is the later of one hour ago and midnight. At 14:30, for example, it is 13:30, so
        // the fridge run starts at 13:40, the dryer run at 13:50 and the unknown run at 14:10.
        long now = System.currentTimeMillis(), minute = 60000, today = Math.max(now - 60 * minute, midnight.getTimeInMillis());
        JsonArray events = new JsonArray();
        events.add(event(s, "event-dryer", "appliance-dryer", today + 20 * minute, true, "{washing_machine:0.6}"));
        events.add(event(s, "event-fridge", "appliance-fridge", today + 10 * minute, false, "{}"));
        events.add(event(s, "event-unknown", null, today + 40 * minute, false, "{dryer:0.7}"));
        for (int i = 0; i < 35; i++)
            events.add(event(s, "event-wash-" + i, "appliance-washer", midnight.getTimeInMillis() - (18 * 60 - i * 10) * minute, false, "{}"));
        for (int days = 2; days <= 3; days++)
            events.add(event(s, "event-fridge-" + days, "appliance-fridge", now - days * 1440 * minute, false, "{}"));
        s.add("events", events);
        return s;
    }

    /** A ten-minute 3 kW event; a null appliance id is the unknown appliance. */
    private static JsonObject event(JsonObject seed, String id, String applianceId, long start, boolean confirmed, String guesses) {
        // The unknown appliance is kept when no seed appliance matches. A null applianceId never
        // equals a seed id, so it always gets the unknown one. A match is deep-copied, so later
        // edits to the event's appliance do not change the seed's appliances array.
        JsonObject appliance = json("{id:'',name:'unidentified',label:'',locationId:'loc-home',tags:[]}").getAsJsonObject();
        for (JsonElement a : seed.getAsJsonArray("appliances"))
            if (a.getAsJsonObject().get("id").getAsString().equals(applianceId)) appliance = a.getAsJsonObject().deepCopy();
        // 1800000 equals 3000 W × 600 s, which is the energy of a ten-minute run at 3 kW.
        JsonObject e = json("{sensorId:'" + SENSOR + "',energy:1800000,averagePower:3000,cycleCount:1}").getAsJsonObject();
        e.addProperty("id", id);
        e.add("appliance", appliance);
        e.addProperty("start", at(start));
        // The end is 600000 ms, or ten minutes, after the start.
        e.addProperty("end", at(start + 600000));
        e.addProperty("isConfirmed", confirmed);
        e.add("guesses", json(guesses));
        // Each event gets a one-element group list of its own, named from its id.
        e.add("groupIds", json("['group-" + id + "']"));
        return e;
    }

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    private static String at(long time) {
        // The pattern ends in a literal 'Z', so it is only correct because the formatter is set to
        // UTC on the next line.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** The appliance types (and the context) are kept app-wide: drop those of an earlier test. */
    @Before
    public void freshApplianceTypes() throws Exception {
        // Both fields are static, so they are read and set with a null target. setAccessible is
        // called because getDeclaredField may return a field that is not public.
        for (Field field : new Field[]{ApplianceConfig.class.getDeclaredField("instance"), Configs.class.getDeclaredField("self")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Null when no main screen is open. The web page test destroys its screen itself and sets this
     * to null, so closeMain does not destroy it twice.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void closeMain() {
        if (mainController != null) mainController.pause().stop().destroy();
    }

    /** The app start after a sign-in: the login has kept the session and the first location. */
    private MainActivity startMain() {
        // The credentials must match the seed's user, since the rest of startMain relies on the
        // session and sensor the sign-in left.
        signedIn("ann@example.com", "ann-password-1");
        assertEquals(SENSOR, Configs.sensorId);
        // The flag is stored before the activity is built, so the main screen sees it and builds
        // all five tabs that the wait below counts.
        Configs.showEventsTab = true;
        Utils.storePreferences(context);
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class)).setup();
        MainActivity main = mainController.get();
        // The tab fragments may be added after setup returns, so the test waits until all five are
        // in the manager.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 5);
        return main;
    }

    /** Opens the screen the activity started last (checking which it is). */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the
        // following start. If nothing was started, getComponent throws on the null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Grid cells use textViewDeviceName and list rows use textViewApplianceName, and the text is
     * trimmed before comparing. Only rows on screen are searched; the result is an adapter
     * position (the child index plus the first visible position), or -1 when the text is not on
     * screen.
     */
    private static int position(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewDeviceName);
            if (name == null) name = list.getChildAt(i).findViewById(R.id.textViewApplianceName);
            if (name != null && name.getText().toString().trim().equals(text)) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /** The row of the event on screen (the list scrolled to it). */
    private static View row(ListView list, String eventId) {
        // Events are matched in the adapter by id. The list is scrolled to the match and the
        // looper idled so its row is laid out, and the row is then returned. An event the adapter
        // leaves out gives null.
        for (int p = 0; p < list.getCount(); p++) {
            if (((ApplianceEvent) list.getItemAtPosition(p)).id.equals(eventId)) {
                list.setSelection(p);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(p - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static void click(AdapterView<?> list, int position) {
        // performItemClick needs the on-screen child for the position, so the position must be
        // visible; it is passed again as the row id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private static void yes() {
        // The looper is idled so work the positive button posts, such as a save, starts before the
        // caller waits on the API.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject stored(String kind, String id) {
        // The snapshot is parsed on every call, so the result reflects the API's current contents;
        // null means no item of that kind has this id, for example after a removal.
        for (JsonElement e : json(api.snapshot()).getAsJsonObject().getAsJsonArray(kind))
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void moreTabOpensItsScreensAndTheLivePageAddsOpensAndRemovesAppliances() throws Exception {
        startApi(seed().toString());
        MainActivity main = startMain();
        TextView topBarWatts = main.findViewById(R.id.textViewConsumptionPower);
        // The reading is sent again on every poll, because readings sent before the stream
        // connects are not shown; the top bar shows 1234 with a thousands separator.
        waitFor(() -> { // the sensor sends on until the stream is up
            api.ingest(SENSOR, "{consumptionPower:1234,generationPower:0}");
            return topBarWatts.getText().toString().startsWith("1,234");
        });
        main.findViewById(R.id.buttonMore).performClick();

        ListView more = main.findViewById(R.id.more_list);
        // The order of the More list's first four rows; each click must start its screen.
        Class<?>[] screens = {SettingsActivity.class, ReferralsActivity.class, EnergyTipsActivity.class, AboutJallerioActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(more, i);
            // Because each intent is taken off the queue, each pass checks only the start made by
            // its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // the live page: watts now and the appliances of the location
        assertEquals("1,234", ((TextView) main.findViewById(R.id.textViewInstConsumption)).getText().toString());
        GridView grid = main.findViewById(R.id.gridViewDevices);
        // The dryer is shown by its type name and the fridge by its label.
        waitFor(() -> position(grid, "Dryer") >= 0 && position(grid, "Kitchen fridge") >= 0);

        click(grid, position(grid, "Dryer"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplianceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("appliance-dryer", ((Appliance) opened.getSerializableExtra("SELF_APPLIANCE")).id);

        // add: one of each auto-detected type only; a new oven is saved at the API and opened
        waitFor(() -> ApplianceConfig.instance().getByName("oven") != null); // the types, loaded after the first pass
        main.findViewById(R.id.buttonAddAppliance).performClick();
        NewApplianceDialog adding = (NewApplianceDialog) ShadowDialog.getLatestDialog();
        ListView types = adding.findViewById(R.id.listViewAppliances);
        shadowOf(Looper.getMainLooper()).idle();
        // A refrigerator already exists and the type is auto-detected, so choosing it shows an
        // alert and adds nothing.
        click(types, position(types, "Refrigerator"));
        assertEquals("You can only have one refrigerator.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(types, position(types, "Oven"));
        adding.dismissAllDialogs(); // as the live page's view goes while it saves: the save still ends
        // peekNextStartedActivity leaves the intent in the queue for the getNextStartedActivity
        // call below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Appliance added = (Appliance) shadowOf(main).getNextStartedActivity().getSerializableExtra("SELF_APPLIANCE");
        // The new appliance is checked where it was saved, at the API: the right type and the
        // signed-in location.
        assertEquals("oven", stored("appliances", added.id).get("name").getAsString());
        assertEquals("loc-home", stored("appliances", added.id).get("locationId").getAsString());
        waitFor(() -> position(grid, "Oven") >= 0);

        // long-press, remove, confirm: gone at the API and from the grid
        int at = position(grid, "Oven");
        View cell = grid.getChildAt(at - grid.getFirstVisiblePosition());
        // The long-click listener is called directly, which puts the remove button in the cell
        // clicked next.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, at, at);
        cell.findViewById(R.id.imageButtonRemoveAppliance).performClick();
        // The remove button only asks for confirmation, so the appliance is still stored until
        // yes().
        assertNotNull(stored("appliances", added.id));
        yes();
        waitFor(() -> stored("appliances", added.id) == null && position(grid, "Oven") < 0);
        assertTrue(position(grid, "Dryer") >= 0);
        // the events, dropped with the appliance, load again from the first page
        main.findViewById(R.id.buttonEvent).performClick();
        ListView events = main.findViewById(R.id.listViewEvents);
        // 31 is the dryer run plus the first page of 30 washes; the unknown run and the
        // auto-detected fridge runs are not listed.
        waitFor(() -> events.getCount() == 31);
    }

    @Test
    public void eventsTabListsPagesFiltersHidesConfirmsAndRetags() throws Exception {
        startApi(seed().toString());
        MainActivity main = startMain();
        main.findViewById(R.id.buttonEvent).performClick();
        ListView list = main.findViewById(R.id.listViewEvents);
        ApplianceEventListAdapter events = (ApplianceEventListAdapter) list.getAdapter();
        // today's dryer run and the first page of yesterday's washes; the unknown and the
        // auto-detected fridge runs are loaded but left out
        waitFor(() -> events.getCount() == 31);
        String loaded = "";
        // The shared resource holds every loaded event, including the ones the adapter leaves out.
        for (ApplianceEvent e : CurrentData.applianceEvents.getResource()) loaded += e.id + " ";
        assertTrue(loaded.contains("event-unknown") && loaded.contains("event-fridge"));
        assertEquals("event-dryer", events.getItem(0).id);
        assertNull(row(list, "event-unknown"));
        assertNull(row(list, "event-fridge"));
        // scrolled to the end, the second page comes
        list.setSelection(30);
        waitFor(() -> events.getCount() == 36);

        ((EditText) main.findViewById(R.id.editTextFilter)).setText("dry");
        assertEquals(1, events.getCount());
        main.findViewById(R.id.buttonClearFilter).performClick();
        assertEquals(36, events.getCount());
        // Filtering and resetting directly on the adapter must also bring all 36 rows back.
        events.filter("dry");
        events.resetFilter();
        assertEquals(36, events.getCount());

        // unconfirm, then confirm again
        row(list, "event-dryer").findViewById(R.id.imageButtonConfirmTag).performClick();
        waitFor(() -> !stored("events", "event-dryer").get("isConfirmed").getAsBoolean());
        assertFalse(row(list, "event-dryer").findViewById(R.id.imageButtonConfirmTag).isActivated());
        row(list, "event-dryer").findViewById(R.id.imageButtonConfirmTag).performClick();
        waitFor(() -> stored("events", "event-dryer").get("isConfirmed").getAsBoolean());
        assertTrue(row(list, "event-dryer").findViewById(R.id.imageButtonConfirmTag).isActivated());

        // hide the washing machine: kept across a restart, until reset
        row(list, "event-wash-3").findViewById(R.id.imageButtonHide).performClick();
        assertEquals(1, events.getCount());
        mainController.pause().stop().destroy();
        main = startMain();
        main.findViewById(R.id.buttonEvent).performClick();
        ListView restarted = main.findViewById(R.id.listViewEvents);
        ApplianceEventListAdapter again = (ApplianceEventListAdapter) restarted.getAdapter();
        // After the restart at least the first page is loaded, yet only the dryer run shows, so
        // the hidden appliance was kept.
        waitFor(() -> again.getDataCount() >= 31);
        assertEquals(1, again.getCount());
        // The reset shows every loaded event again, so the visible count equals the loaded count.
        main.findViewById(R.id.buttonResetHiddenAppliances).performClick();
        assertEquals(again.getDataCount(), again.getCount());

        // retag the dryer run as the washing machine its guess names
        row(restarted, "event-dryer").findViewById(R.id.imageButtonRemoveTag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup options = row(restarted, "event-dryer").findViewById(R.id.layoutRetagOptions);
        assertEquals(2, options.getChildCount()); // not sure, washing machine
        assertEquals("Washing Machine", ((TextView) options.getChildAt(1).findViewById(R.id.textViewDeviceName)).getText().toString());
        options.getChildAt(1).performClick();
        // The guess names a type, and the API then holds the event against appliance-washer, the
        // location's only washing machine.
        waitFor(() -> stored("events", "event-dryer").getAsJsonObject("appliance").get("id").getAsString().equals("appliance-washer"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Washing Machine", ((TextView) row(restarted, "event-dryer").findViewById(R.id.textViewDeviceName)).getText().toString());
    }

    /** The appliance screen as a tap on the live page's grid opens it. */
    private ApplianceActivity openAppliance(MainActivity main, String name) {
        // The grid is on the More tab's live page, so that tab is opened before searching.
        main.findViewById(R.id.buttonMore).performClick();
        GridView grid = main.findViewById(R.id.gridViewDevices);
        waitFor(() -> position(grid, name) >= 0);
        click(grid, position(grid, name));
        return next(main, ApplianceActivity.class);
    }

    @Test
    public void applianceScreenShowsEventsQuestionsTrainingAndAutoDetectedStats() throws Exception {
        startApi(seed().toString());
        MainActivity main = startMain();
        // The events are loaded before the appliance screen opens, since that screen lists some of
        // them.
        waitFor(() -> CurrentData.applianceEvents.isDataValid());

        // a trained appliance: its own events; in training, the unknown runs its guess names
        ApplianceActivity dryer = openAppliance(main, "Dryer");
        ListView list = dryer.findViewById(R.id.listViewEvents);
        // Only the dryer's own confirmed run is listed; the unknown run appears only in training
        // mode.
        waitFor(() -> list.getCount() == 1);
        assertEquals("event-dryer", ((ApplianceEvent) list.getItemAtPosition(0)).id);
        waitFor(() -> !((SwipeRefreshLayout) dryer.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
        // The average comes from the run's averagePower of 3000.
        assertEquals("3,000 Watts avg", ((TextView) dryer.findViewById(R.id.textViewAveragePower)).getText().toString());
        dryer.findViewById(R.id.imageViewTrainingIndicator).performClick();
        // In training the unknown run joins the list, because its guess {dryer:0.7} names this
        // appliance's type.
        waitFor(() -> list.getCount() == 2);
        View question = row(list, "event-unknown");
        assertEquals("Was this your Dryer?", ((TextView) question.findViewById(R.id.textViewDeviceName)).getText().toString());
        question.findViewById(R.id.imageButtonConfirmTag).performClick();
        // Confirming the question assigns the unknown run to the dryer at the API and marks it
        // confirmed.
        waitFor(() -> stored("events", "event-unknown").getAsJsonObject("appliance").get("id").getAsString().equals("appliance-dryer"));
        assertTrue(stored("events", "event-unknown").get("isConfirmed").getAsBoolean());
        assertEquals("", ((TextView) row(list, "event-unknown").findViewById(R.id.textViewDeviceName)).getText().toString());
        dryer.findViewById(R.id.imageViewEdit).performClick();
        assertEquals("appliance-dryer", ((Appliance) shadowOf(dryer).getNextStartedActivity().getSerializableExtra("SELF_APPLIANCE")).id);

        // an auto-detected appliance: a day's stats a row over the last 7 days, with feedback
        ApplianceActivity fridge = openAppliance(main, "Kitchen fridge");
        ListView stats = fridge.findViewById(R.id.listViewEvents);
        // Both rows must be in the adapter and laid out before their child views are used.
        waitFor(() -> stats.getCount() == 2 && stats.getChildCount() == 2);
        waitFor(() -> !((SwipeRefreshLayout) fridge.findViewById(R.id.pullToRefreshLayout)).isRefreshing());
        // 0.50 kWh is one run's 1800000 J divided by 3600000 J per kWh.
        assertEquals("0.50 kWh", ((TextView) stats.getChildAt(0).findViewById(R.id.textViewUsagePower)).getText().toString());
        TextView day = stats.getChildAt(0).findViewById(R.id.textViewDate);
        assertTrue(day.isShown() && !day.getText().toString().isEmpty());
        assertEquals("3000 Watts avg", ((TextView) fridge.findViewById(R.id.textViewAveragePower)).getText().toString());
        // Confirming a stats row stores "correct" as the detection accuracy; removing the tag
        // opens an options dialog, and the second option stores "incorrectLess".
        stats.getChildAt(0).findViewById(R.id.imageButtonConfirmTag).performClick();
        waitFor(() -> api.snapshot().contains("\"detectionAccuracy\":\"correct\""));
        waitFor(() -> stats.getChildAt(0).findViewById(R.id.imageButtonConfirmTag).isActivated());
        stats.getChildAt(1).findViewById(R.id.imageButtonRemoveTag).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.listViewOptions), 1);
        waitFor(() -> api.snapshot().contains("\"detectionAccuracy\":\"incorrectLess\""));
        waitFor(() -> stats.getChildAt(1).findViewById(R.id.imageButtonRemoveTag).isActivated());
    }

    /** The editor as the appliance screen's pencil opens it. */
    private static EditApplianceActivity edit(ApplianceActivity appliance) {
        appliance.findViewById(R.id.imageViewEdit).performClick();
        return next(appliance, EditApplianceActivity.class);
    }

    private JsonObject attributes(String applianceId) {
        return stored("appliances", applianceId).getAsJsonObject("attributes");
    }

    @Test
    public void editApplianceSavesLabelTagsNotifyAutoDetectMergesAndRemoves() throws Exception {
        JsonObject seed = seed();
        // A second dryer, so turning on auto-detect for the first one below asks to merge.
        seed.getAsJsonArray("appliances").add(json("{id:'appliance-dryer-2',name:'dryer',label:'Basement dryer',"
                + "locationId:'loc-home',tags:[],attributes:{autoDisagg:false,autoTagged:false}}"));
        startApi(seed.toString());
        MainActivity main = startMain();

        ApplianceActivity dryer = openAppliance(main, "Dryer");
        dryer.findViewById(R.id.imageViewEdit).performClick();
        // peek leaves the request in the queue for next(), and the intent is kept so the result
        // can be delivered to it and so the editor can be opened again from it.
        Intent editing = shadowOf(dryer).peekNextStartedActivityForResult().intent;
        EditApplianceActivity edit = next(dryer, EditApplianceActivity.class);
        ((EditText) edit.findViewById(R.id.editTextLabel)).setText("Garage dryer");
        ((EditText) edit.findViewById(R.id.editTextTags)).setText("garage, loud");
        edit.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> stored("appliances", "appliance-dryer").get("label").getAsString().equals("Garage dryer"));
        assertEquals("[\"garage\",\"loud\"]", stored("appliances", "appliance-dryer").get("tags").toString());
        edit.findViewById(R.id.checkBoxNotifyOff).performClick();
        edit.onBackPressed();
        // The editor's result is handed to the appliance screen by hand with the original request,
        // so the screen shows the new label and tags.
        shadowOf(dryer).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TextView title = dryer.findViewById(R.id.textViewActionBarTitle);
        TextView tags = dryer.findViewById(R.id.textViewTags);
        waitFor(() -> title.getText().toString().equals("Garage dryer") && tags.getText().toString().equals("garage, loud"));

        // opened again and paused (its listeners go) and resumed: the notify choices kept;
        // auto-detect on with another dryer asks, then merges
        int sampleListeners = listeners(CurrentData.instMeasurement);
        ActivityController<EditApplianceActivity> editor = Robolectric.buildActivity(EditApplianceActivity.class, editing).setup();
        editor.pause();
        assertEquals(sampleListeners, listeners(CurrentData.instMeasurement));
        EditApplianceActivity again = editor.resume().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxNotifyOn)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxNotifyOff)).isChecked());
        // Auto-detect switched on while another dryer exists asks to merge. Confirming removes
        // appliance-dryer, turns on auto-detect for appliance-dryer-2 and moves the dryer run to
        // it.
        again.findViewById(R.id.switchAda).performClick();
        assertEquals("Merge with your Dryer?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(stored("appliances", "appliance-dryer"));
        yes();
        waitFor(() -> stored("appliances", "appliance-dryer") == null);
        assertTrue(attributes("appliance-dryer-2").get("autoDisagg").getAsBoolean());
        assertEquals("appliance-dryer-2", stored("events", "event-dryer").getAsJsonObject("appliance").get("id").getAsString());

        // under 400 W auto-detect stays on
        EditApplianceActivity fridge = edit(openAppliance(main, "Kitchen fridge"));
        Switch fridgeSwitch = fridge.findViewById(R.id.switchAda);
        // Switching the fridge off is refused with an alert; the switch stays on and the API still
        // has autoDisagg true.
        fridgeSwitch.performClick();
        assertEquals("Automatic detection cannot be turned off for the refrigerator.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertTrue(fridgeSwitch.isChecked());
        assertTrue(attributes("appliance-fridge").get("autoDisagg").getAsBoolean());

        // auto-detect on with no other washing machine known to the app: saved without a merge,
        // even though another phone has just added one at the API
        EditApplianceActivity washer = edit(openAppliance(main, "Washing Machine"));
        // The status refresh finishes before the other washer is added directly at the API, so the
        // app does not know about it and turning on auto-detect saves without a merge.
        waitFor(() -> !CurrentData.applianceStatuses.pendingRefresh());
        Appliance other = JallerioClient.addAppliance(new Appliance("washing_machine", "Basement washer", "loc-home"));
        washer.findViewById(R.id.switchAda).performClick();
        waitFor(() -> attributes("appliance-washer").get("autoDisagg").getAsBoolean());
        assertNotNull(stored("appliances", other.id));

        // remove, confirmed
        washer.findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor(() -> stored("appliances", "appliance-washer") == null && washer.isFinishing());
        // After a confirmed removal the editor finishes with RESULT_APPLIANCE_DELETED, so its
        // caller can tell the appliance is gone.
        assertEquals(EditApplianceActivity.RESULT_APPLIANCE_DELETED, shadowOf(washer).getResultCode());
    }

    @SuppressWarnings("unchecked")
    private static int listeners(Object of) throws Exception {
        // A ViewPager's private listener list is read for the pager, and any other object is read
        // as a TimedResource's refreshListeners.
        Field list = of instanceof ViewPager ? ViewPager.class.getDeclaredField("mOnPageChangeListeners")
                : TimedResource.class.getDeclaredField("refreshListeners");
        list.setAccessible(true);
        return ((List<Object>) list.get(of)).size();
    }

    @Test
    public void tabsRebuiltWithFewerTabsKeepTheLastTabSelected() throws Exception {
        JsonObject seed = seed();
        // The user's status becomes reseller before the API starts, so the session has the
        // reseller's roles.
        seed.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("status", "reseller");
        startApi(seed.toString());
        MainActivity main = startMain();
        main.findViewById(R.id.buttonMore).performClick();
        ViewPager pager = main.findViewById(R.id.pager);
        // The More tab is the fifth of five tabs, so its index is 4.
        assertEquals(4, pager.getCurrentItem());
        // the reseller's roles come without the appliance role: the Appliances and Events tabs go
        CurrentData.userRoles.setResource(new Gson().fromJson("[{name:'energy data'}]", UserRole[].class));
        assertEquals(View.GONE, main.findViewById(R.id.buttonEvent).getVisibility());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.buttonMore).isActivated());
        // Rebuilding the tabs leaves one page-change listener on the pager, not one per build.
        assertEquals(1, listeners(pager));
    }

    private static String loaded(Fragment page) {
        // Returns the last URL the fragment's WebView loaded.
        return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void webPagesGetTheSessionAndTheAppliancesPageOpensAnAppliance() throws Exception {
        startApi(seed().toString());
        MainActivity main = startMain();
        waitFor(() -> CurrentData.applianceStatuses.isDataValid());
        // Both tab pages and the appliance profile page must end in this query, which carries the
        // session token and the location.
        String session = "accessToken=" + Configs.accessToken + "&locationId=loc-home";
        assertNotNull(Configs.accessToken);
        Fragment history = null, appliances = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) history = f;
            if (f instanceof AppliancesFragment) appliances = f;
        }
        assertTrue(loaded(history), loaded(history).endsWith("/#webview/trends?" + session));
        assertTrue(loaded(appliances), loaded(appliances).endsWith("/#webview/appliances/usage/cycle?showNav&" + session));

        // The interface the appliances page calls is taken from the WebView under the name
        // "AndroidInterface".
        JavaScriptInterface page = (JavaScriptInterface) shadowOf((WebView) appliances.getView().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidInterface");
        page.loadTrainingForApplianceId("appliance-dryer");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplianceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("appliance-dryer", ((Appliance) opened.getSerializableExtra("SELF_APPLIANCE")).id);
        // An id that matches no appliance starts nothing.
        page.loadTrainingForApplianceId("appliance-gone");
        assertNull(shadowOf(main).getNextStartedActivity());

        // More, Settings, the location, its appliance profile
        main.findViewById(R.id.buttonMore).performClick();
        click(main.findViewById(R.id.more_list), 0);
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.buttonCurrentLocation).performClick();
        LocationActivity location = next(settings, LocationActivity.class);
        location.findViewById(R.id.layoutApplianceProfile).performClick();
        ApplianceProfileActivity profile = next(location, ApplianceProfileActivity.class);
        assertTrue(shadowOf((WebView) profile.findViewById(R.id.webViewApplianceProfile)).getLastLoadedUrl()
                .endsWith("/#webview/settings/appliance_profile?" + session));

        // the page reports its end once the tab's screen has gone: nothing is left to stop
        mainController.pause().stop().destroy();
        // Set to null so closeMain skips the screen already destroyed here; the test passes if
        // setLoadingDone does not throw.
        mainController = null;
        page.setLoadingDone("appliance-profile");
    }

    @Test
    public void anApplianceAddedSignedOutIsNotKept() {
        // No sign-in happens in this test, and with empty appliances add returns null and the list
        // stays empty.
        CurrentData.applianceStatuses.setResource(new ApplianceStatus[0]);
        CurrentData.appliances.setResource(new Appliance[0]);
        assertNull(CurrentData.add(new Appliance("oven", "Oven", "loc-home")));
        assertEquals(0, CurrentData.appliances.getResource().length);
    }
}
