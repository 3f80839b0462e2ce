/*
 * Base class for the settings tests. seed() and homeOf() shape the example seed, and signIn()
 * starts the API with it and signs in. start() and open() build each screen through a Robolectric
 * controller, and the class keeps those controllers so handBack() can move a child and its parent
 * through the lifecycle. Calls go in order: start() for the first screen, open() for each editor
 * from its parent, then handBack() once that editor finishes. home() reads back what the API
 * stored, and any leftover plan state machine is destroyed before each test.
 */
package com.jallerio.neuriohome.activity.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The settings screens signed in to the API stand-in, with the user info loaded and the home
 * location current, as after a sign in. Editors are opened by clicking their row in the parent
 * and their results handed back to it as Android does.
 */
public abstract class SettingsTestSupport extends AppTestSupport {
    /**
     * The sensor id written into the seed, so samples and settings can be matched to it.
     */
    protected static final String SENSOR = "0x00000000000000A1";

    /**
     * Controller of every screen started, keyed by its activity, so later calls can pause, stop,
     * restart or resume it; entries are never removed.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    /**
     * For each child, the request its parent made, so handBack() knows the intent and request
     * code.
     */
    private final Map<Activity, IntentForResult> startedBy = new HashMap<>();

    @Before
    public void noPendingPlan() {
        if (TieredPricingStateMachine.getInstance() != null) TieredPricingStateMachine.destroyInstance();
    }

    /** The example seed, its sensor named by its hardware id as the API does; tests adjust it. */
    protected JsonObject seed() throws Exception {
        // The seed is parsed afresh on each call, so each test gets its own tree to change.
        JsonObject seed = JsonParser.parseString(exampleSeed()).getAsJsonObject();
        // Only the first sensor of the first location gets the id.
        homeOf(seed).getAsJsonArray("sensors").get(0).getAsJsonObject().addProperty("id", SENSOR);
        return seed;
    }

    protected static JsonObject homeOf(JsonObject seed) {
        return seed.getAsJsonArray("locations").get(0).getAsJsonObject();
    }

    protected void signIn(JsonObject seed) throws Exception {
        startApi(seed.toString());
        signedIn("ann@example.com", "ann-password-1");
    }

    /** Starts the screen and brings it to the front. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Clicks the view and starts the screen it asks for, which covers the parent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity parent, int viewId) throws Exception {
        parent.findViewById(viewId).performClick();
        // The request is read right after the click, so the click must start the screen without
        // waiting; the next started request is consumed.
        IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        // The parent is paused before the child is built and stopped only once the child is up,
        // the order Android uses when one screen covers another.
        screens.get(parent).pause();
        // The class comes from the intent's component, so the parent must start the child with an
        // explicit intent.
        T child = start((Class<T>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
        screens.get(parent).stop();
        startedBy.put(child, started);
        return child;
    }

    /** Waits until the editor closes; the parent comes back and gets its result, as on Android. */
    protected void handBack(Activity parent, Activity child) {
        // Blocks until the child calls finish(), for example after a save on Back through enter().
        waitFor(child::isFinishing);
        screens.get(child).pause();
        // The parent restarts before the result is delivered and resumes after it, so its result
        // handler runs before onResume as on Android.
        screens.get(parent).restart();
        IntentForResult started = startedBy.get(child);
        // A negative request code means no result was asked for, so nothing is delivered.
        if (started.requestCode >= 0) {
            shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        screens.get(parent).resume();
    }

    /**
     * Waits for a screen that follows the user info to show what the condition asks. The refresh
     * is asked for as the next screen start would: LocationActivity misses one that lands while
     * it is stopped or between its onStart and onResume.
     */
    protected static void afterRefresh(BooleanSupplier condition) {
        // Marks the cached user info for a forced update so the screen's next read fetches it
        // again.
        CurrentData.userInfo.flagForceUpdate();
        waitFor(condition);
    }

    /** Types the text into the editor's field and presses Back, which saves. */
    protected static void enter(Activity editor, int field, String text) {
        ((TextView) editor.findViewById(field)).setText(text);
        // Back is the save path: the editor checks the field and may finish, after which a test
        // calls handBack().
        editor.onBackPressed();
    }

    /** The home location as the API stores it. */
    protected JsonObject home() {
        // A fresh snapshot is read each time, so writes made since the last call show up.
        for (JsonElement l : JsonParser.parseString(api.snapshot()).getAsJsonObject().getAsJsonArray("locations")) {
            if (l.getAsJsonObject().get("id").getAsString().equals("loc-home")) return l.getAsJsonObject();
        }
        // Null when no location has the id "loc-home".
        return null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into "null", so a test can compare errors as
        // strings.
        return String.valueOf(((TextView) screen.findViewById(id)).getError());
    }
}
