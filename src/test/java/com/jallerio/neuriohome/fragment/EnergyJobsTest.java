/*
 * Robolectric tests of the Energy tab, driven through MainActivity against a local API that seed()
 * fills. Each test starts the API, signs in, builds the main screen and waits for the forecast
 * before reading its cards. Helpers read text by view id, find the first view of a type
 * depth-first, and use reflection to reach private graph series and the pull-to-refresh listener.
 * Both the JDK and Joda default zones are set to UTC before each test and restored afterwards,
 * together with the locale, which one test changes.
 */
package com.jallerio.neuriohome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.AlwaysOnGameActivity;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.activity.settings.AlwaysOnTargetActivity;
import com.jallerio.neuriohome.customComponents.ForecastGraph;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.collection.LiveSamples;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Energy tab against the API stand-in. The home is solar, in UTC, on a flat 0.12/kWh with 5%
 * tax and a fixed charge of 10; its billing cycle began 9 to 12 days ago. Eight days ago the
 * sensor measured 5000 W used and 1000 W made for 20 h (100 kWh used, 20 kWh made, 80 kWh net),
 * the dryer used 3 kWh and the fridge 1 kWh; since then nothing.
 */
public class EnergyJobsTest extends AppTestSupport {
    private static final String SENSOR = "0x00000000000000A1";
    /**
     * Midnight today in UTC, fixed when the class loads; every seeded time is counted back from
     * it.
     */
    private static final ZonedDateTime TODAY = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);

    /**
     * The defaults in place before the test, put back in restoreZone().
     */
    private TimeZone savedZone;
    private Locale savedLocale;
    private DateTimeZone savedJodaZone;
    private MainActivity main;

    @Before
    public void utc() {
        savedZone = TimeZone.getDefault();
        savedJodaZone = DateTimeZone.getDefault();
        savedLocale = Locale.getDefault();
        // Both the JDK and Joda defaults are set, because date code may read either.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        DateTimeZone.setDefault(savedJodaZone);
        // Restores the locale that cardsShowTheHomesData switches to Germany.
        Locale.setDefault(savedLocale);
    }

    private String seed() throws Exception {
        // back starts at 9 and grows until that day of the month is 28 or less, so the cycle day
        // exists in every month. For example, if nine days ago was the 31st, back steps to 12,
        // which lands on the 28th.
        int back = 9;
        while (TODAY.minusDays(back).getDayOfMonth() > 28) back++;
        // Samples and events all fall on the day eight days ago, which is inside the current
        // cycle.
        ZonedDateTime day = TODAY.minusDays(8);
        JsonObject seed = JsonParser.parseString(exampleSeed()).getAsJsonObject();
        JsonObject loc = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        loc.addProperty("timezone", "UTC");
        loc.addProperty("taxRate", 5);
        loc.addProperty("billingCycleDay", TODAY.minusDays(back).getDayOfMonth());
        // The percentile score 120 is what the Always On card shows as 120W, and its percentage 80
        // is shown as the top 20%.
        loc.add("rank", JsonParser.parseString("{category:{code:13,metric:'always_on',percentiles:"
                + "[{percentage:0,score:400},{percentage:100,score:50}]},percentile:{percentage:80,score:120}}"));
        JsonObject sensor = loc.getAsJsonArray("sensors").get(0).getAsJsonObject();
        sensor.addProperty("id", SENSOR);
        // A second channel, of type generation, gives the home generation power and the solar
        // card.
        sensor.getAsJsonArray("channels").add(JsonParser.parseString(
                "{id:'channel-2',channel:2,sensorId:'" + SENSOR + "',channelType:'generation'}"));
        // Two samples: power holds from day to day+20h and then drops to zero, so 5 kW × 20 h =
        // 100 kWh used and 1 kW × 20 h = 20 kWh made.
        seed.add("samples", JsonParser.parseString("{'" + SENSOR + "':["
                + "{timestamp:'" + day.toInstant() + "',consumptionPower:5000,generationPower:1000},"
                + "{timestamp:'" + day.plusHours(20).toInstant() + "',consumptionPower:0,generationPower:0}]}"));
        // Event energy is in joules: 10,800,000 J ÷ 3,600,000 J per kWh = 3 kWh for the dryer.
        String dryer = "{id:'e2',sensorId:'" + SENSOR + "',appliance:{id:'appliance-dryer',name:'dryer'},start:'"
                + day.plusHours(1).toInstant() + "',end:'" + day.plusHours(2).toInstant() + "',energy:10800000}";
        // The fridge event is the dryer's text with its id, name and energy swapped, giving
        // 3,600,000 J = 1 kWh over the same hour.
        seed.add("events", JsonParser.parseString("[" + dryer + "," + dryer.replace("e2", "e3")
                .replace("dryer", "fridge").replace("10800000", "3600000") + "]"));
        return seed.toString();
    }

    /**
     * Signed in as LoginActivity leaves it (its first location's sensor chosen), the app starts;
     * once the forecast shows, user info and roles are in and the tabs are built for good.
     */
    private void startApp() {
        signedIn("ann@example.com", "ann-password-1");
        // setup() creates, starts and resumes the screen, but data arrives in the background,
        // hence the wait.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card is null until the tabs are built, and its text stays empty until the forecast
        // arrives.
        waitFor(() -> main.findViewById(R.id.cardForecast) != null
                && !text(main.findViewById(R.id.cardForecast), R.id.textViewCurrentForecast).isEmpty());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String top(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * Checks the root first, then the children in order, depth-first; returns null when no view of
     * the type exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The field is looked up on class c, which may be a superclass of o's runtime class, as with
     * SwipeRefreshLayout.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The location as the API keeps it. */
    private JsonObject stored() {
        return JsonParser.parseString(api.snapshot()).getAsJsonObject().getAsJsonArray("locations").get(0).getAsJsonObject();
    }

    /**
     * Null unless the latest dialog is showing and its message starts with the given text, so
     * waitFor() can poll it.
     */
    private static AlertDialog dialogSaying(String start) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return m != null && m.getText().toString().startsWith(start) ? d : null;
    }

    /** The points of the graph's consumption series (added last). */
    private static GraphViewDataInterface[] consumption(GraphView graph) {
        try {
            List<?> series = (List<?>) field(graph, GraphView.class, "series");
            // getValues is taken from the first series' class but called on the last, so every
            // series must share that class.
            Method values = series.get(0).getClass().getDeclaredMethod("getValues");
            values.setAccessible(true);
            return (GraphViewDataInterface[]) values.invoke(series.get(series.size() - 1));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void livePowerFollowsTheSensor() throws Exception {
        startApi(seed());
        startApp();
        // With no live samples the app warns that data is missing; the dialog is dismissed so it
        // does not cover later checks.
        waitFor(() -> dialogSaying("We are not receiving data") != null);
        dialogSaying("We").dismiss();

        // Timestamps 3, 2 and 1 seconds back keep the samples recent.
        long now = System.currentTimeMillis();
        api.ingest(SENSOR, "[{timestamp:" + (now - 3000) + ",consumptionPower:1200,generationPower:300},"
                + "{timestamp:" + (now - 2000) + ",consumptionPower:1400,generationPower:350},"
                + "{timestamp:" + (now - 1000) + ",consumptionPower:1500,generationPower:400}]");
        // The listener is read from SwipeRefreshLayout's private field and called directly, as a
        // pull would.
        View energy = main.findViewById(R.id.pullToRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) field(energy, SwipeRefreshLayout.class, "mListener")).onRefresh();
        // the refetch gets all three recent samples (the stream alone would bring one at a time)
        waitFor(() -> CurrentData.instMeasurement.isDataValid() && CurrentData.instMeasurement.getResource().length == 3);
        // Shows the newest sample, 1500 W, with a grouping comma.
        waitFor(() -> top(R.id.textViewConsumptionPower).equals("1,500 Watts"));
        GraphView graph = find(energy, GraphView.class);
        waitFor(() -> consumption(graph).length == 3); // the graph has the refetch before the next sample comes

        waitFor(() -> CurrentData.userInfo.isDataValid()); // refetched too, with the price
        // A sample without a timestamp, pushed on the stream; it becomes the fourth point.
        api.ingest(SENSOR, "{consumptionPower:2000,generationPower:500}");
        waitFor(() -> top(R.id.textViewConsumptionPower).equals("2,000 Watts"));
        // cost per hour = 0.12/kWh * kW * 1.05
        assertEquals("$0.25/hr", top(R.id.textViewConsumptionCost));
        // Consumption is 0.12 × 2 kW × 1.05 = 0.252, shown as $0.25; generation is 0.12 × 0.5 kW ×
        // 1.05 = 0.063, shown as $0.06.
        assertEquals("500 Watts", top(R.id.textViewGenerationPower));
        assertEquals("$0.06/hr", top(R.id.textViewGenerationCost));

        waitFor(() -> consumption(graph).length == 4);
        GraphViewDataInterface[] points = consumption(graph);
        // X values are milliseconds, and the refetched points keep their seeded timestamps.
        assertEquals(now - 3000, (long) points[0].getX());
        assertEquals(now - 1000, (long) points[2].getX());
        List<Double> watts = new ArrayList<>();
        for (GraphViewDataInterface p : points) watts.add(p.getY());
        assertEquals(Arrays.asList(1200.0, 1400.0, 1500.0, 2000.0), watts);
        // Draws onto a bitmap of the graph's own size, so rendering the four points must not
        // throw.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aFailedLiveFetchIsNotRetriedForASensorSwitchedFrom() throws Exception {
        startApi(SEED);
        signedIn("ann@example.com", "ann-password-1");
        // Each sensor gets a different power, 100 W or 200 W, so the value read shows which fetch
        // landed last.
        api.ingest("sensor-1", "{consumptionPower:100,generationPower:0}");
        api.ingest(SENSOR, "{consumptionPower:200,generationPower:0}");
        LiveSamples live = new LiveSamples();
        // The session is saved so it can be put back after the signed-out fetch.
        String token = Configs.accessToken;
        long expiry = Configs.accessTokenExpiry;
        JallerioClient.resetToken();
        Configs.loggedIn = false;
        live.fetchForSensor("sensor-1"); // fails signed out; a retry is due in a second
        // Gives the failing fetch time to run before the session is restored.
        Thread.sleep(300);
        Configs.loggedIn = true;
        Configs.accessToken = token;
        Configs.accessTokenExpiry = expiry;
        // Switches sensors before the one-second retry for sensor-1 is due.
        live.fetchForSensor(SENSOR);
        waitFor(live::isDataValid);
        // 300 ms plus 1500 ms is past that retry, so a retry for sensor-1 would already have
        // replaced the 200 W reading.
        Thread.sleep(1500); // past the retry
        assertEquals(200, live.getResource()[0].consumptionPower, 0);
        // Stops the stream so it does not run on into later tests.
        live.pauseStream();
    }

    /**
     * Each row is the name and the usage joined by a space.
     */
    private static List<String> rows(View card) {
        ViewGroup list = card.findViewById(R.id.layoutUsageBreakdownContainer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.textViewName) + " " + text(list.getChildAt(i), R.id.textViewUsage));
        return rows;
    }

    @Test
    public void cardsShowTheHomesData() throws Exception {
        startApi(seed());
        api.ingest(SENSOR, "{consumptionPower:0,generationPower:0}");
        startApp();
        View forecast = main.findViewById(R.id.cardForecast);
        // forecast = (0.12 * 80 kWh + 10) * 1.05 = 20.58, nothing used in the last week to project
        waitFor(() -> text(forecast, R.id.textViewCurrentForecast).equals("$21"));
        assertEquals("Forecast for this billing cycle", text(forecast, R.id.textViewEstimateCopy));
        // cost so far, at the end of each day since the cycle began: 0.12 * 80 * 1.05 = 10.08
        List<?> days = (List<?>) field(forecast.findViewById(R.id.forecastGraph), ForecastGraph.class, "usedSummary");
        // The last day's price matches the cycle's cost so far, since every sample lies on one
        // day.
        assertEquals(10.08, ((ForecastGraph.PricedConsumptionSummary) days.get(days.size() - 1)).price, 1e-9);
        // Green because $21 is under the pre-filled budget of 100; after the budget drops to 20
        // below, the same text turns red.
        assertEquals(main.getColor(R.color.jallerioGreen), ((TextView) forecast.findViewById(R.id.textViewCurrentForecast)).getCurrentTextColor());

        // its share button hands the card's picture to the share chooser
        forecast.findViewById(R.id.imageButtonShare).performClick();
        // The share button starts a chooser that wraps a send intent carrying a PNG by content
        // URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        forecast.findViewById(R.id.buttonSetBudget).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("100.00", input.getText().toString());
        // Pairs of input and expected error; 10000.01 is just over the upper limit, and each
        // refusal must leave the dialog open.
        String[] refused = {"abc", "Enter a valid number.", "10000.01", "Enter a budget from -$10,000 to $10,000."};
        for (int i = 0; i < refused.length; i += 2) {
            input.setText(refused[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(refused[i + 1], String.valueOf(input.getError()));
            assertTrue(dialog.isShowing());
        }
        input.setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        // The new budget is kept in Configs and also written to the API's location.
        assertEquals(20.0, Configs.budget, 0);
        assertEquals(20.0, stored().get("budget").getAsDouble(), 0);
        // Red now, since the $21 forecast is over the $20 budget.
        assertEquals(main.getColor(R.color.jallerioAlertRed), ((TextView) forecast.findViewById(R.id.textViewCurrentForecast)).getCurrentTextColor());

        View alwaysOn = main.findViewById(R.id.cardAlwaysOn);
        waitFor(() -> text(alwaysOn, R.id.textViewAlwaysOnValue).equals("120W"));
        assertEquals("You are in the 20% top", text(alwaysOn, R.id.textViewRankingLabelFirstLine) + " "
                + text(alwaysOn, R.id.textViewRankingValue) + " " + text(alwaysOn, R.id.textViewRankingLabelSecondLine));
        assertEquals("Compared with houses with 3 residents", text(alwaysOn, R.id.textViewComparisonCategory));
        assertEquals("150W", text(alwaysOn, R.id.textViewTargetValue));

        View solar = main.findViewById(R.id.cardSolarSavings);
        // From solar: 20 kWh made; from the grid: 100 − 20 = 80 kWh.
        assertEquals("20.0 kWh used from solar", text(solar, R.id.textViewSolarUsed));
        assertEquals("80.0 kWh used from the grid", text(solar, R.id.textViewGridUsed));

        View breakdown = main.findViewById(R.id.cardUsageBreakdown);
        waitFor(() -> rows(breakdown).size() == 4);
        // Total is the event energy, 3 + 1 = 4 kWh, with nothing always on.
        assertEquals(Arrays.asList("Total 4.0 kWh", "Dryer 3.0 kWh", "Kitchen fridge 1.0 kWh", "Always On 0.0 kWh"), rows(breakdown));
        breakdown.findViewById(R.id.textViewPercent).performClick();
        waitFor(() -> rows(breakdown).get(1).endsWith("%"));
        // Shares of the total: 3 ÷ 4 = 75% and 1 ÷ 4 = 25%.
        assertEquals(Arrays.asList("Total 4.0 kWh", "Dryer 75.0%", "Kitchen fridge 25.0%", "Always On 0.0%"), rows(breakdown));

        View banner = main.findViewById(R.id.cardBannerAlwaysOn);
        waitFor(() -> banner.getVisibility() == View.VISIBLE); // always_on_target not seen yet
        banner.findViewById(R.id.imageViewClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Closing the banner marks the feature as seen in the API.
        waitFor(() -> api.snapshot().contains("\"always_on_target\",\"featureStatus\":\"seen\""));

        // on a phone that writes decimals with a comma, OK on the pre-filled budget keeps it
        Locale.setDefault(Locale.GERMANY);
        forecast.findViewById(R.id.buttonSetBudget).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK on the text exactly as the dialog filled it must pass the check and save the
        // same 20.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(null, find(again.getWindow().getDecorView(), EditText.class).getError());
        waitFor(() -> !again.isShowing());
        assertEquals(20.0, stored().get("budget").getAsDouble(), 0);
    }

    /** The always-on target the API keeps for the location. */
    private double storedTarget() {
        for (com.google.gson.JsonElement score : stored().getAsJsonArray("alwaysOn"))
            if (score.getAsJsonObject().get("name").getAsString().equals("target"))
                return score.getAsJsonObject().get("score").getAsDouble();
        // -1 when no score is named "target", so a missing target fails the assertion instead of
        // throwing.
        return -1;
    }

    @Test
    public void alwaysOnTargetFromLivePowerOrByHand() throws Exception {
        startApi(seed());
        api.ingest(SENSOR, "{consumptionPower:300,generationPower:0}");
        startApp();
        View card = main.findViewById(R.id.cardAlwaysOn);
        TextView edit = card.findViewById(R.id.buttonEditTarget);
        waitFor(() -> edit.getVisibility() == View.VISIBLE && text(card, R.id.textViewTargetValue).equals("150W"));
        assertEquals("Edit target", edit.getText().toString());
        edit.performClick();
        // The started intent is taken from main's shadow and the game is built with it, since
        // Robolectric does not launch it.
        AlwaysOnGameActivity game = Robolectric.buildActivity(AlwaysOnGameActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = game.getWindow().getDecorView();
        assertEquals("Current target: 150 W", text(screen, R.id.textViewCurrentTarget));
        assertEquals("Set a new target", text(screen, R.id.buttonGameAction));

        // 240.6 W is shown rounded as 241 W.
        api.ingest(SENSOR, "{consumptionPower:240.6,generationPower:0}");
        waitFor(() -> text(screen, R.id.textViewCurrentPower).equals("241 W"));
        // The action takes the current live power as the new target and stores it as 241.
        screen.findViewById(R.id.buttonGameAction).performClick();
        waitFor(() -> text(screen, R.id.textViewSuccessBanner).equals("Well done! You are below your 241 W target."));
        assertEquals(241, storedTarget(), 0);

        screen.findViewById(R.id.textViewSetTargetManually).performClick();
        Intent manual = shadowOf(game).getNextStartedActivity();
        AlwaysOnTargetActivity byHand = Robolectric.buildActivity(AlwaysOnTargetActivity.class, manual).setup().get();
        EditText field = byHand.findViewById(R.id.editTextNewTarget);
        // The manual editor is pre-filled with the stored target.
        assertEquals("241", field.getText().toString());
        String range = "Enter a value from 0 to 1000000.";
        // Decimals are refused, and the range is inclusive: -1 and 1000001 fail, while 1000000 is
        // accepted below.
        String[] refused = {"12.5", "Enter a whole number.", "-1", range, "1000001", range};
        for (int i = 0; i < refused.length; i += 2) {
            field.setText(refused[i]);
            // Back is the save path; a refused value sets the error and keeps the screen open.
            byHand.onBackPressed();
            assertEquals(refused[i + 1], String.valueOf(field.getError()));
        }
        field.setText("1000000");
        byHand.onBackPressed();
        waitFor(() -> byHand.isFinishing());
        assertEquals(1000000, storedTarget(), 0);
        // The editor's result is handed to the game by hand, and the game then finishes.
        shadowOf(game).receiveResult(manual, shadowOf(byHand).getResultCode(), shadowOf(byHand).getResultIntent());
        assertTrue(game.isFinishing());
    }
}
