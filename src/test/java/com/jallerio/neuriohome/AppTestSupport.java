/*
 * Shared base for Robolectric tests run against the local JallerioApiStub. freshApp resets the
 * app's static state before each test: listeners, cached data, fragments and stored settings, with
 * requests sent to localhost. stopApi pauses refreshes and drains the background executor before
 * it stops the server. waitFor and awaitStartedTasks let a test advance the main looper until
 * background work has delivered.
 */
package com.jallerio.neuriohome;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.jallerio.neuriohome.activity.LoginActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.collection.LiveSamples;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.stub.JallerioApiStub;
import com.jallerio.neuriohome.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: a fresh app state (empty preferences, no token, no cached data) pointed
 * at the API stand-in on this machine, which each test starts with the seed it needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /** The stand-in's example seed: user ann@example.com / ann-password-1, location loc-home. */
    public static final String SEED = "stubs/api-stub-seed.json";

    protected Context context;
    /**
     * Set by startApi; stays null in tests that never start the server, and stopApi allows for
     * that.
     */
    protected JallerioApiStub api;

    @Before
    public void freshApp() throws Exception {
        // earlier tests' screens are never destroyed: their listeners would still act (and flag
        // refreshes) on this test's data; a fresh start has none and no stream to an old stand-in
        for (Field f : CurrentData.class.getFields())
            if (TimedResource.class.isAssignableFrom(f.getType())) ((TimedResource<?>) f.get(null)).removeAllRefreshListeners();
        CurrentData.instMeasurement = new LiveSamples();
        // nor tab fragments kept from an earlier test's MainActivity, which its tabs would reuse
        for (String tab : new String[]{"Energy", "History", "Appliances", "Events", "More", "Realtime"}) {
            // Sets the static self field to null on each of the six fragment classes; a misspelt
            // tab name throws here and fails every test.
            Field self = Class.forName("com.jallerio.neuriohome.fragment." + tab + "Fragment").getDeclaredField("self");
            self.setAccessible(true);
            self.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // Reading first loads the defaults; only apiDomain is then changed and stored, so the
        // stored preferences hold the defaults plus localhost.
        Utils.readPreferences(context); // empty preferences: every setting back to its default
        Configs.apiDomain = "localhost";
        Utils.storePreferences(context);
        JallerioClient.resetToken();
        CurrentData.stopBroadcastingAndWipe();
        // the wiped appliance statuses are due at once, as at a fresh start (no screen asks for them)
        Field checked = TimedResource.class.getDeclaredField("lastChecked");
        checked.setAccessible(true);
        checked.set(CurrentData.applianceStatuses, null);
        // a refresh pass an earlier test left RUNNING (its end never delivered) would stop every pass here
        Field refresh = CurrentData.class.getDeclaredField("dataRefreshTask");
        refresh.setAccessible(true);
        refresh.set(null, null);
    }

    @After
    public void stopApi() {
        // The order counts: refreshes are paused, queued tasks finish, the looper delivers their
        // results, and only then is the server stopped.
        CurrentData.pauseDataRefresh();
        // let a refresh pass end on this test's looper: a task left RUNNING blocks every later pass
        awaitStartedTasks();
        shadowOf(Looper.getMainLooper()).idle();
        if (api != null) api.stop();
    }

    /** Starts the API stand-in on this machine with the given seed (JSON text or file path). */
    protected JallerioApiStub startApi(String seedJson) throws Exception {
        // Listens on port 443, the HTTPS default port.
        api = JallerioApiStub.start(seedJson, 443);
        return api;
    }

    protected static String exampleSeed() throws Exception {
        // The path is relative, so it resolves against the working directory the tests run in.
        return new String(Files.readAllBytes(new File(SEED).toPath()), "UTF-8");
    }

    /** A signed-in session as LoginActivity leaves it: token, user info and the chosen location. */
    protected void signedIn(String email, String password) {
        Configs.username = email;
        Configs.password = password;
        Configs.loggedIn = true;
        Utils.storePreferences(context);
        // A one-element array, because the lambda may only capture effectively final locals yet
        // must record that the login ended.
        boolean[] done = {false};
        LoginActivity.performLogin(context, (c, result) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Waits until the background tasks started so far (the app's serial executor) have ended. */
    public static void awaitStartedTasks() {
        boolean[] ended = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every earlier task has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended[0] = true);
        waitFor(() -> ended[0]);
    }

    /** Runs the main looper (and its clock) until the condition holds; background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up with an AssertionError after 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            // Each turn advances the main looper's clock by 50 ms and runs whatever is due, then
            // sleeps 20 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
