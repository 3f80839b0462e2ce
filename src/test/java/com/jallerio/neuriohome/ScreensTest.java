/*
 * Opens every screen under Robolectric with the extras its callers pass, once signed out and once
 * signed in from a JSON user, and records each screen that breaks. setUp resets the shared data
 * holders and preferences before each test. signIn then writes the session, role flags and
 * location into Configs and CurrentData. open drives each controller through setup and an idle
 * main looper, and checkViews walks the fragment managers recursively. tearDown takes down every
 * opened controller and then drains the paused background executor. Failures pile up in a list, so
 * one assertion per test reports all of them.
 */
package com.jallerio.neuriohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.jallerio.neuriohome.activity.*;
import com.jallerio.neuriohome.activity.settings.*;
import com.jallerio.neuriohome.activity.settings.HomeInfo.*;
import com.jallerio.neuriohome.fragment.*;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.notification.TimerLauncher;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every activity of the manifest opens, with the extras its callers pass, and every fragment
 * inflates, signed out and signed in to a solar location with a tiered plan. No API runs here
 * (apiDomain is this machine), so screens that fetch get nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The same id is used for the sensor and for the sensorId of both channels, so the channels
     * belong to that sensor.
     */
    private static final String SENSOR = "0x00000000000000A1";
    /**
     * Gson reads this single-quoted, unquoted-key JSON in signIn. It has one location with three
     * price tiers (the last with no maxConsumption), time-of-use periods that cover hours 0 to 24,
     * solar settings, and one sensor with a consumption channel and a generation channel.
     */
    private static final String USER = "{id:'user-ann',email:'ann@example.com',name:'Ann Example',status:'active',"
            + "releaseFeatures:[{releaseFeature:{name:'referral'}},{releaseFeature:{name:'ADAaccuracy'}}],"
            + "locations:[{id:'loc-home',name:'Home',timezone:'America/Vancouver',energyRate:0.12,fixedCharge:10,"
            + "billingType:'tiered',billingCycleDay:1,budget:100,homeSize:1500,homeType:'house',residents:3,"
            + "postalCode:'V5K0A1',taxRate:5,alwaysOn:[{name:'target',score:150}],"
            + "pricingTiers:[{price:0.1,maxConsumption:600},{price:0.15,maxConsumption:1200},{price:0.2}],"
            + "timeOfUsePricing:{weekends:'excluded',pricingPeriods:[{start:0,end:7,price:0.08,type:'offPeak'},"
            + "{start:7,end:19,price:0.2,type:'peak'},{start:19,end:24,price:0.08,type:'offPeak'}]},"
            + "solarBilling:{name:'netMetering',score:0.1},solarServiceCost:{name:'ownership',score:0},solarIncentive:0.05,"
            + "sensors:[{id:'" + SENSOR + "',name:'Main panel',sensorType:'pro',ipAddress:'',platformType:'pro',"
            + "channels:[{id:'c1',channel:1,sensorId:'" + SENSOR + "',channelType:'consumption'},"
            + "{id:'c2',channel:2,sensorId:'" + SENSOR + "',channelType:'generation'}]}]}]}";

    /**
     * Every controller built by open goes in here before its setup runs, so tearDown can take it
     * down even if setup threw.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Entries read "ScreenName: reason", and each test asserts the list is empty, with the whole
     * list as the failure message.
     */
    private final List<String> failures = new ArrayList<>();
    /** Holds the fetches while the screens are checked, so each shows the data given here. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Set before each test, so helpers and signIn need not look up the application again.
     */
    private Context app;
    /**
     * Set only by signIn, so it stays null in the signed-out test.
     */
    private Location location;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work now queues on the paused executor instead of running, until tearDown
        // calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // CurrentData is reached through static calls, so refreshes are paused and its data wiped
        // to drop anything a previous test left behind.
        CurrentData.pauseDataRefresh();
        CurrentData.stopBroadcastingAndWipe();
        Utils.readPreferences(app); // empty preferences: every setting back to its default
        // Assigned after readPreferences so the defaults just read do not replace it, then stored
        // so screens that read preferences also see this domain.
        Configs.apiDomain = "localhost";
        Utils.storePreferences(app);
    }

    /** The state the app keeps after a sign in: token, user flags, the location and the user info. */
    private void signIn() {
        // Parsed fresh on each call, so the location a test edits is never shared with another
        // test.
        UserInfo user = new Gson().fromJson(USER, UserInfo.class);
        // The first and only location becomes the one the location editors and the appliances
        // below refer to.
        location = user.locations[0];
        Configs.username = user.email;
        Configs.userId = user.id;
        Configs.loggedIn = true;
        Configs.accessToken = "token";
        // One hour ahead (3600 × 1000 ms), so the token is still valid for the whole test.
        Configs.accessTokenExpiry = System.currentTimeMillis() + 3600 * 1000;
        // These flags are set together so the role-dependent parts are available;
        // signedInMainShowsEveryTab expects all five tabs from them.
        Configs.hasActiveSensors = true;
        Configs.isProUser = true;
        Configs.isReseller = false;
        Configs.hasEnergyRole = true;
        Configs.hasApplianceRole = true;
        Configs.showEventsTab = true;
        // Set before storePreferences on the next line, so the stored preferences include the
        // location.
        Configs.setLastLocation(location, user.name);
        Utils.storePreferences(app);
        // CurrentData gets the parsed user and is marked as just checked, as after a real sign in.
        CurrentData.userInfo.setResource(user);
        CurrentData.userInfo.updateLastChecked();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : opened) {
            try {
                // A screen that threw in setup may be in any state, so each teardown is tried on
                // its own and the loop goes on to the next controller.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself may refuse to be taken down again
            }
        }
        // The fetches queued while screens were open run only now, after every screen is down;
        // shutdown then releases the executor.
        CurrentData.pauseDataRefresh();
        background.runAll();
        background.shutdown();
    }

    /**
     * Extras come as key, value pairs: an odd count throws at extras[k + 1], and a key that is not
     * a String throws ClassCastException. String, Integer and Boolean use their own putExtra
     * overloads. Anything else, such as the Double 0.12 for ElectricityPriceActivity or the
     * location's fields, goes through the Serializable overload.
     */
    private static Intent intent(Class<?> screen, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            String key = (String) extras[k];
            if (v instanceof String) i.putExtra(key, (String) v);
            else if (v instanceof Integer) i.putExtra(key, (Integer) v);
            else if (v instanceof Boolean) i.putExtra(key, (Boolean) v);
            else i.putExtra(key, (java.io.Serializable) v);
        }
        return i;
    }

    /**
     * Opens each screen as its caller does. A screen comes up when it shows its layout and stays,
     * with a view for every fragment it holds, or hands over to the screen it starts. What fails is
     * collected, so one run names every broken screen.
     */
    private Activity open(Intent... intents) {
        // Holds the last activity that set up without throwing. It is null when no intent is given
        // or every screen failed; signedInMainShowsEveryTab casts it.
        Activity a = null;
        for (Intent i : intents) {
            String name = i.getComponent().getShortClassName();
            // The started-activity queue is cleared, so the hand-over check below only sees starts
            // made by this screen.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            try {
                // The class is loaded by the intent's component name, so one loop serves every
                // screen type.
                ActivityController<? extends Activity> c = Robolectric.buildActivity(
                        Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
                opened.add(c);
                // setup runs the activity through create, start, resume and visible, as a normal
                // launch does.
                a = c.setup().get();
                // Work the screen posted during setup runs now, before its views are checked.
                ShadowLooper.idleMainLooper();
                // A screen fails only when it started nothing and is either finishing or has an
                // empty content root. TimerLauncher, for example, passes by starting another
                // activity even though its own content may be empty.
                if (shadowOf(a).getNextStartedActivity() == null
                        && (a.isFinishing() || ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() == 0)) {
                    failures.add(name + ": shows nothing");
                }
                // Only FragmentActivity has a support fragment manager to check.
                if (a instanceof FragmentActivity) {
                    checkViews(name, ((FragmentActivity) a).getSupportFragmentManager());
                }
            } catch (Throwable t) {
                failures.add(name + ": " + t);
                t.printStackTrace();
            }
        }
        return a;
    }

    /**
     * Each fragment is checked for a view and then its child fragments, to any depth; a fragment
     * with no view is recorded, and its children are still walked.
     */
    private void checkViews(String screen, FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f.getView() == null) failures.add(screen + " " + f.getClass().getSimpleName() + ": no view");
            checkViews(screen, f.getChildFragmentManager());
        }
    }

    @Test
    public void signedOutScreensOpen() {
        // The signed-out screens; only the signup screen takes extras, an email and an install
        // code.
        open(intent(MainActivity.class),
                intent(LoginActivity.class),
                intent(SignupActivity.class, "email", "ann@example.com", "installCode", "INSTALL-1"),
                intent(TermsActivity.class),
                intent(PolicyActivity.class),
                intent(TestActivity.class));
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void signedInScreensOpen() {
        signIn();
        // The fridge has attributes with autoDisagg set. The dryer has an empty label and no
        // attributes, and it is opened three times: as just created, as existing, and in the
        // editor.
        Appliance fridge = new Appliance("refrigerator", "Kitchen fridge", location.id);
        fridge.id = "appliance-fridge";
        fridge.attributes = new Appliance.Attributes();
        fridge.attributes.autoDisagg = true;
        Appliance dryer = new Appliance("dryer", "", location.id);
        dryer.id = "appliance-dryer";
        // The screens follow their callers' extras: the settings screens, then the location
        // editors, each given the location's current value where its caller passes one.
        open(intent(TutorialActivity.class),
                intent(ReferralsActivity.class),
                intent(ReferActivity.class),
                intent(EnergyTipsActivity.class),
                intent(AlwaysOnGameActivity.class),
                intent(ApplianceActivity.class, "SELF_APPLIANCE", fridge),
                intent(ApplianceActivity.class, "SELF_APPLIANCE", dryer, ApplianceActivity.JUST_CREATED, true),
                intent(EditApplianceActivity.class, "SELF_APPLIANCE", dryer, ApplianceActivity.JUST_CREATED, false),
                intent(TimerLauncher.class, "appliance", fridge),
                // settings
                intent(SettingsActivity.class),
                intent(AccountNameActivity.class),
                intent(ChangePasswordActivity.class),
                intent(LocationListActivity.class),
                intent(RecentlyCommissionedActivity.class),
                intent(AboutJallerioActivity.class),
                // the location and its editors
                intent(LocationActivity.class),
                intent(LocationNameActivity.class, "FIELD_PLANTYPE", "notset"),
                intent(TimeZoneActivity.class),
                intent(ApplianceProfileActivity.class),
                intent(AlwaysOnTargetActivity.class, "FIELD_ALWAYSON_TARGET", 150),
                intent(BillingCycleActivity.class, LocationActivity.RESULT_BILLING_CYCLE_START_DAY, 1),
                intent(FixedChargeActivity.class),
                intent(ElectricityPriceActivity.class, LocationActivity.RESULT_ELEC_PRICE, 0.12),
                intent(MonthlyBudgetActivity.class, LocationActivity.RESULT_MONTHLY_BUDGET, 100.0),
                intent(TaxActivity.class),
                intent(PlanTypeActivity.class, "FIELD_PLANTYPE", "tiered"),
                intent(NumOfTierActivity.class, NumOfTierActivity.RESULT_NUM_OF_TIER, 3),
                intent(TierDetailActivity.class),
                intent(TierDetailActivity.class, TierDetailActivity.RESULT_NUM_OF_TIER_CHANGING, 4),
                intent(EnergyRateActivity.class, "FIELD_PLANTYPE", "notset"),
                intent(TimeOfUseActivity.class, "SELF_LOCATION", location),
                intent(ExcludeWeekendActivity.class, "FIELD_WEEKEND_EXCLUSION", "excluded"),
                intent(SolarProviderActivity.class, "FILED_SOLAR_SERVICE", location.solarServiceCost),
                intent(SolarIncentiveActivity.class, "FILED_SOLAR_INCENTIVE", location.solarIncentive),
                intent(SolarPricingActivity.class, "FIELD_GENERATION_BILLING", location.solarBilling),
                intent(HomeInfoActivity.class, LocationActivity.RESULT_HOME_INFO, "notset"),
                intent(ZipCodeActivity.class, "FIELD_ZIP", location.postalCode),
                intent(HomeTypeActivity.class, "FIELD_HOMETYPE", location.homeType),
                intent(HomeSizeActivity.class, "FIELD_HOMESIZE", location.homeSize),
                intent(PeopleCountActivity.class, "FIELD_PEOPLECOUNT", location.residents));
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void signedInMainShowsEveryTab() {
        signIn();
        // The failure assertion runs before main is used, so a failed start reports its message
        // rather than a null pointer.
        FragmentActivity main = (FragmentActivity) open(intent(MainActivity.class));
        assertTrue(failures.toString(), failures.isEmpty());
        List<String> tabs = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tabs.add(f.getClass().getSimpleName());
        }
        // The order is the order in which the main screen added its tab fragments to the manager.
        assertEquals("[EnergyFragment, HistoryFragment, AppliancesFragment, EventsFragment, MoreFragment]", tabs.toString());
        // The fifth tab (index 4, the More tab) holds a RealtimeFragment as its first child
        // fragment.
        assertEquals(RealtimeFragment.class, main.getSupportFragmentManager().getFragments().get(4)
                .getChildFragmentManager().getFragments().get(0).getClass());
    }

    @Test
    public void timerLauncherWithoutATimerAppFinishes() {
        // With activity checking on, Robolectric makes startActivity throw when nothing resolves
        // the intent, and the launcher is expected to finish instead of staying open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes SET_TIMER
        assertTrue(Robolectric.buildActivity(TimerLauncher.class, intent(TimerLauncher.class)).setup().get().isFinishing());
    }
}
