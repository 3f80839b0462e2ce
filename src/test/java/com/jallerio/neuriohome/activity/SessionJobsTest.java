/*
 * Drives the app's session flows through Robolectric against a local API: launch, sign-in,
 * password reset, sign-up, stored sessions, deep links, sign-out, token refresh, the tutorial and
 * the backend choice. The open helper builds each activity and records its controller, and next
 * waits for the activity an earlier screen started, then opens it from that intent. In this way
 * one test can walk a chain of screens as the app would. awaitTabs polls the main screen's visible
 * tab labels. The preferences, the static Configs fields and the CurrentData caches are shared
 * between screens, and the tests inspect them directly to check what a flow stored or wiped.
 */
package com.jallerio.neuriohome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, forgot password, sign up, session, sign out, tutorial and backend choice, from the launcher. */
public class SessionJobsTest extends AppTestSupport {
    private static final String ANN = "ann@example.com", ANN_PW = "ann-password-1";
    /**
     * These are the tab labels expected for the first seeded user once her sensor matches the
     * channels.
     */
    private static final List<String> PRO_TABS = Arrays.asList("Power", "History", "Appliances", "More");

    /**
     * Every controller that open builds is kept here, so closeActivities can pause, stop and
     * destroy any activity a test left running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<?> c : opened) close(c.get());
    }

    /** The example seed, its sensor's id the channels' sensor id (as the app matches a pro sensor). */
    private static String proSeed() throws Exception {
        // Only the sensor's id is rewritten, which leaves every other part of the example seed as
        // it is.
        return exampleSeed().replace("\"id\": \"sensor-1\"", "\"id\": \"0x00000000000000A1\"");
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, giving the same preferences file the app itself writes.
        return context.getSharedPreferences(Utils.PREFERENCES_FILE, 0);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        // setup runs the activity through create, start and resume, so its views and started work
        // exist on return.
        return controller.setup().get();
    }

    private void close(Activity activity) {
        // The isDestroyed check lets a test close an activity itself without closeActivities
        // destroying it a second time.
        for (ActivityController<?> c : opened) if (c.get() == activity && !activity.isDestroyed()) c.pause().stop().destroy();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // The start may come from a delayed or background step, so the test polls with peek, which
        // leaves the intent in place. getNextStartedActivity then consumes it, so later checks
        // only see newer starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The session as LoginActivity leaves it: token, user info and the chosen location stored. */
    private void signIn() {
        signedIn(ANN, ANN_PW);
    }

    private static List<String> tabs(Activity main) {
        List<String> shown = new ArrayList<>();
        // All five tab buttons are checked, but only shown ones are counted. For example, the
        // event tab is absent from every expected list.
        for (int id : new int[]{R.id.buttonEnergy, R.id.buttonHistory, R.id.buttonAppliances, R.id.buttonEvent, R.id.buttonMore}) {
            TextView tab = main.findViewById(id);
            if (tab.isShown()) shown.add(tab.getText().toString());
        }
        return shown;
    }

    private static void awaitTabs(Activity main, List<String> expected) {
        try {
            // The adapter check keeps the test from comparing labels before the pager has been set
            // up.
            waitFor(() -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null && tabs(main).equals(expected));
        } catch (AssertionError e) {
            // On timeout, this re-compares the labels so the failure shows the expected and actual
            // tabs. If the labels happen to match by now, the original timeout is rethrown.
            assertEquals(expected, tabs(main));
            throw e;
        }
    }

    private static LoginActivity typeCredentials(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        return login;
    }

    @Test
    public void loggedOutStartShowsTheSplashThenLoginAfterOneSecond() {
        MainActivity splash = open(MainActivity.class, null);
        long shown = System.currentTimeMillis();
        // The splash has no pager, and nothing has been started right after creation.
        assertNull(splash.findViewById(R.id.pager));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        next(splash, LoginActivity.class);
        // The check allows 900 ms rather than a full second, as a small margin for timing.
        assertTrue(System.currentTimeMillis() - shown >= 900);
    }

    @Test
    public void signInOpensTheUsersTabs() throws Exception {
        startApi(proSeed());
        // The email is typed in mixed case, and sign-in still succeeds.
        LoginActivity login = typeCredentials(open(LoginActivity.class, null), "Ann@Example.com", ANN_PW);
        login.findViewById(R.id.buttonSubmit).performClick();
        awaitTabs(next(login, MainActivity.class), PRO_TABS);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndAnEmptyOneDisablesSubmit() throws Exception {
        startApi(SEED);
        LoginActivity login = typeCredentials(open(LoginActivity.class, null), ANN, "wrong-password");
        login.findViewById(R.id.buttonSubmit).performClick();
        EditText password = login.findViewById(R.id.editTextPassword);
        // After the failed submit, the password field is expected to use the visible-password
        // variation with suggestions off.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                password.getInputType());
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.dialog_loginFailed_badCredential_message), password.getError().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
        password.setText("");
        // Emptying the password disables submit at once, without another click.
        assertFalse(login.findViewById(R.id.buttonSubmit).isEnabled());
    }

    @Test
    public void forgotPasswordShowsTheSuccessOrErrorDialog() throws Exception {
        startApi(SEED);
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.buttonForgotPassword).performClick();
        for (String email : new String[]{ANN, "nobody@example.com"}) {
            ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
            login.findViewById(R.id.buttonSubmit).performClick();
            // ProgressDialog is itself an AlertDialog, so the test waits until the latest one is
            // no longer the loading dialog.
            waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(login.getString(email.equals(ANN) ? R.string.dialog_resetpassword_message_success
                    : R.string.dialog_resetpassword_message_error), shadowOf(dialog).getMessage().toString());
            // Dismissing here leaves the next loop to wait for a fresh dialog.
            dialog.dismiss();
        }
    }

    @Test
    public void aStoredSessionStartsOnTheTabsAndADeepLinkOnItsPage() throws Exception {
        startApi(proSeed());
        signIn();
        MainActivity first = open(MainActivity.class, null); // learns and stores the user's flags
        awaitTabs(first, PRO_TABS);
        assertNull(shadowOf(first).peekNextStartedActivity());
        close(first);
        // The token that sign-in stored is kept so each deep-link start can be compared against
        // it.
        String token = prefs().getString("accessToken", null);

        // Each pair is a link path and a fragment the web page's URL must then contain. The loop's
        // page number is the pager index each path should open: history is 1, appliance profile is
        // 2.
        String[][] links = {{"main/history", "#webview/trends/energy/solar"}, {"main/appliances/profile", "#webview/settings/appliance_profile"}};
        for (int page = 1; page <= 2; page++) {
            // the next start has only what the preferences kept
            JallerioClient.resetToken();
            CurrentData.stopBroadcastingAndWipe();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/" + links[page - 1][0]));
            // setClass keeps the ACTION_VIEW action and the link's Uri but makes the intent open
            // MainActivity directly.
            MainActivity main = open(MainActivity.class, link.setClass(context, MainActivity.class));
            // The token is read back from the preferences unchanged, and the client counts it as
            // valid.
            assertTrue(JallerioClient.isTokenValid() && token.equals(Configs.accessToken));
            awaitTabs(main, PRO_TABS);
            ViewPager pager = main.findViewById(R.id.pager);
            assertEquals(page, pager.getCurrentItem());
            // getItem(page) is the fragment at that index. Its WebView's last URL shows which page
            // the link loaded.
            WebView web = ((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.webView);
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(links[page - 1][1]));
            // The same token is still in use after the page loaded, so opening the link did not
            // sign in again.
            assertEquals(token, Configs.accessToken);
            close(main);
        }
    }

    @Test
    public void signOutFromMoreStaysSignedOutAndTheNextUserSeesNothingOfTheLast() throws Exception {
        // a second user of the seed: Bo, with the energy role only and a home without a sensor yet
        JsonObject seed = JsonParser.parseString(proSeed()).getAsJsonObject();
        // The new user is written with single quotes and unquoted keys. This parses because
        // JsonParser.parseString reads JSON leniently.
        seed.getAsJsonArray("users").add(JsonParser.parseString("{id:'user-bo',email:'bo@example.com',name:'Bo Example',"
                + "status:'active',password:'bo-password-1',locationIds:['loc-bo'],roles:[{name:'energy data'}]}"));
        seed.getAsJsonArray("locations").add(JsonParser.parseString("{id:'loc-bo',name:'Cabin',timezone:'UTC',sensors:[]}"));
        startApi(seed.toString());
        signIn();
        MainActivity main = open(MainActivity.class, null);
        awaitTabs(main, PRO_TABS);
        awaitStartedTasks(); // what her screens started has ended, as by the time she signs out
        main.findViewById(R.id.buttonMore).performClick();
        ListView more = main.findViewById(R.id.more_list);
        // Position 4 of the More list is the sign-out entry. performItemClick passes that row's
        // child view, as a real tap would.
        assertEquals("Sign out", more.getItemAtPosition(4));
        more.performItemClick(more.getChildAt(4), 4, 4);
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        close(main);
        // The login screen is opened with the sign-out action, and the email field keeps the last
        // user's address.
        assertEquals(LoginActivity.ACTION_SIGNOUT, login.getIntent().getAction());
        assertEquals(ANN, ((EditText) login.findViewById(R.id.editTextEmail)).getText().toString());

        // a new start has only what the preferences kept: the splash, then the login screen
        MainActivity splash = open(MainActivity.class, null);
        assertNull(splash.findViewById(R.id.pager));
        next(splash, LoginActivity.class);

        // The login screen from the sign-out is reused, so the second user signs in from the same
        // screen the first user left.
        typeCredentials(login, "bo@example.com", "bo-password-1").findViewById(R.id.buttonSubmit).performClick();
        MainActivity bo = next(login, MainActivity.class);
        // Only More is shown, because the second user's home has no sensor and only the energy
        // role is granted.
        awaitTabs(bo, Arrays.asList("More"));
        assertEquals(Boolean.FALSE, Configs.hasApplianceRole);
        // no data of Ann's home in memory, the preferences or the cache files
        StringBuilder kept = new StringBuilder(prefs().getAll().toString());
        for (Field f : CurrentData.class.getFields())
            if (TimedResource.class.isAssignableFrom(f.getType())) kept.append(new Gson().toJson(((TimedResource<?>) f.get(null)).getResource()));
        for (File f : Files.walk(context.getCacheDir().toPath()).map(Path::toFile).filter(File::isFile).toArray(File[]::new))
            kept.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertTrue(kept.toString(), kept.toString().contains("loc-bo"));
        assertFalse(kept.toString(), kept.toString().contains("loc-home") || kept.toString().contains("00000000000000A1"));
    }

    @Test
    public void signUpChecksNameAndPasswordThenSignsInThroughTheTutorial() throws Exception {
        startApi(SEED);
        // opened without the link's extras: the link's session ends (unreachable here) and its
        // loading dialog goes
        open(SignupActivity.class, new Intent(context, SignupActivity.class));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (String email : new String[]{ANN, "bo@example.com"}) {
            Intent link = new Intent(context, SignupActivity.class).putExtra("email", email).putExtra("installCode", "INSTALL-1");
            SignupActivity signup = open(SignupActivity.class, link);
            // A link with both extras shows no loading dialog on opening.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            EditText name = signup.findViewById(R.id.editTextName), password = signup.findViewById(R.id.editTextPassword);
            password.setText("abc");
            // Enter on the password field runs the checks. A blank name and a weak password each
            // get an error, and submit stays disabled.
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(signup.getString(R.string.error_field_empty), name.getError().toString());
            assertEquals(signup.getString(R.string.error_weak_password), password.getError().toString());
            assertFalse(signup.findViewById(R.id.buttonSubmit).isEnabled());

            name.setText("Bo Example");
            password.setText("Bo-Example-2024!");
            signup.findViewById(R.id.buttonSubmit).performClick();
            // The first user already exists, so the API refuses the sign-up with a toast. continue
            // skips the tutorial steps for this address.
            if (email.equals(ANN)) {
                waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(signup.getString(R.string.error_user_exists), ShadowToast.getTextOfLatestToast());
                continue;
            }
            TutorialActivity tutorial = next(signup, TutorialActivity.class);
            ViewPager pages = tutorial.findViewById(R.id.viewPagerTutorial);
            // This user's tutorial has six pages, and index 5 is the last. There, the exit text
            // reads Done instead of Skip.
            assertEquals(6, pages.getAdapter().getCount());
            pages.setCurrentItem(5);
            TextView done = tutorial.findViewById(R.id.textViewExit);
            assertEquals(tutorial.getString(R.string.action_done), done.getText().toString());
            done.performClick();
            // The new account sees Power, History and More, a different set from the first user's
            // four tabs.
            awaitTabs(next(tutorial, MainActivity.class), Arrays.asList("Power", "History", "More"));
            assertEquals("bo@example.com", Configs.username);
        }
        // opened again by a link for Ann while Bo is signed in: back to his tabs, still signed in
        SignupActivity again = open(SignupActivity.class, new Intent(context, SignupActivity.class)
                .putExtra("email", ANN).putExtra("installCode", "INSTALL-1"));
        // The activity finishes at once. Its one started intent carries LOGIN_REDIRECT, and a
        // second getNextStartedActivity returns null. The second user stays signed in.
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra(SignupActivity.LOGIN_REDIRECT, false));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(Configs.loggedIn);
        assertEquals("bo@example.com", Configs.username);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndStoredByTheListeners() throws Exception {
        // Tokens now last 2 seconds, so they expire during the test.
        startApi(proSeed().replace("\"tokenLifetimeSeconds\": 3600", "\"tokenLifetimeSeconds\": 2"));
        signIn();
        String first = Configs.accessToken;
        long firstExpiry = Configs.accessTokenExpiry;
        MainActivity main = open(MainActivity.class, null);
        // the live data keeps calling the API; once the token expired MainActivity stores the new one
        waitFor(() -> !first.equals(prefs().getString("accessToken", first)));
        // The refreshed token's stored expiry is later than the first one's.
        assertTrue(prefs().getLong("accessTokenExpiry", 0) > firstExpiry);
        close(main);

        String second = Configs.accessToken;
        LoginActivity login = typeCredentials(open(LoginActivity.class, null), ANN, ANN_PW);
        // Waiting 2.5 seconds puts the current token past its 2-second lifetime before submitting.
        long expired = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > expired);
        login.findViewById(R.id.buttonSubmit).performClick();
        // The sign-in stores a new token in place of the expired one.
        waitFor(() -> !second.equals(prefs().getString("accessToken", second)));
    }

    @Test
    public void tutorialHasTheSolarPageAndSkipOpensTheTabsOnlyTheFirstTime() throws Exception {
        // A generation channel is added on the same sensor id, and the tutorial then has seven
        // pages, one more than in the sign-up test.
        startApi(exampleSeed().replace("\"channelType\": \"consumption\", \"start\": \"2024-01-01T00:00:00.000Z\"}",
                "\"channelType\": \"consumption\"}, {\"id\": \"channel-2\", \"channel\": 2, \"sensorId\": \"0x00000000000000A1\", \"channelType\": \"generation\"}"));
        signIn();
        for (boolean seen : new boolean[]{false, true}) {
            // The second round marks the tutorial as seen before opening it.
            if (seen) CurrentData.flagTutorialSeen(context);
            TutorialActivity tutorial = open(TutorialActivity.class, null);
            assertEquals(7, ((ViewPager) tutorial.findViewById(R.id.viewPagerTutorial)).getAdapter().getCount());
            if (!seen) { // turned on a Turkish phone: the recreated pages show their sections (History has an I)
                Locale locale = Locale.getDefault();
                // The Turkish locale is set only for the recreate and restored in finally, so
                // later tests run under the old default.
                Locale.setDefault(new Locale("tr", "TR"));
                try {
                    // The last recorded controller is the tutorial just opened. recreate rebuilds
                    // it under the temporary locale.
                    tutorial = (TutorialActivity) opened.get(opened.size() - 1).recreate().get();
                } finally {
                    Locale.setDefault(locale);
                }
                // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>,
                // so this fetches the page at index 3.
                View history = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPagerTutorial + ":3").getView();
                assertEquals(tutorial.getString(R.string.tutorial_title_history), ((TextView) history.findViewById(R.id.textViewTitle)).getText().toString());
                assertNotNull(((ImageView) history.findViewById(R.id.imageViewScreenshot)).getDrawable());
            }
            TextView skip = tutorial.findViewById(R.id.textViewExit);
            assertEquals(tutorial.getString(R.string.action_skip), skip.getText().toString());
            skip.performClick();
            assertTrue(tutorial.isFinishing());
            // Once the tutorial has been seen, skip only finishes it. The first time, skip also
            // starts MainActivity.
            if (seen) assertNull(shadowOf(tutorial).peekNextStartedActivity());
            else assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backendChoiceRejectsBadCustomDomainsAndStoresAValidOne() {
        LoginActivity login = open(LoginActivity.class, null);
        // A long click on the logo is the way into the backend chooser.
        login.findViewById(R.id.imageViewLogo).performLongClick();
        TestActivity backends = next(login, TestActivity.class);
        EditText domain = backends.findViewById(R.id.editTextMiscEndpoint);
        String api = Configs.PRODUCTION_API_DOMAIN;
        String[][] bad = {{"", "Cannot be empty!"}, {"api.example.com", "Invalid domain name!"},
                {"http://" + api, "http:// not allowed!"}, {"www." + api, "www not allowed!"}};
        for (String[] c : bad) {
            domain.setText(c[0]);
            backends.findViewById(R.id.buttonSubmit).performClick();
            assertEquals(c[1], domain.getError().toString());
        }
        // None of the rejected inputs changed the stored domain.
        assertEquals("localhost", prefs().getString("apiDomain", null));

        // a valid choice is stored, then the app ends its process (kept here from ending the test run)
        domain.setText("dev-" + api);
        SecurityManager keep = System.getSecurityManager();
        // This manager permits everything except exit. It turns the app's System.exit into a
        // SecurityException, which travels up out of performClick.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            backends.findViewById(R.id.buttonSubmit).performClick();
            // This line is reached only if the click returned without trying to exit.
            throw new AssertionError("the process did not end");
        } catch (SecurityException exited) {
            // Before exiting, the app stored the new domain and removed the access token.
            assertEquals("dev-" + api, prefs().getString("apiDomain", null));
            assertNull(prefs().getString("accessToken", null));
        } finally {
            // The earlier security manager is put back whether or not the exit happened.
            System.setSecurityManager(keep);
        }
    }
}
