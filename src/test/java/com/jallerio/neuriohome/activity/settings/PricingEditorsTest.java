/*
 * Drives the billing plan, tier, time-of-use and solar editors reached from LocationActivity. It
 * checks the pricing fields saved on the home location at the API and the summaries shown
 * afterwards. Each test seeds a known plan with at, signs in and starts LocationActivity. A new
 * tiered plan is built over several editors, limits first and prices second. The billing type at
 * the API changes only once the prices are saved. The chosen tier count is kept in the
 * TieredPricingStateMachine singleton, which one test reads directly.
 */
package com.jallerio.neuriohome.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.customComponents.TierRateRowView;
import com.jallerio.neuriohome.customComponents.TierRowView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The billing plan and solar editors of LocationActivity save to the location at the API. */
public class PricingEditorsTest extends SettingsTestSupport {
    /**
     * Two tiers: the first capped at 600 at 0.1, the last uncapped at 0.2.
     */
    private static final String TWO_TIERS = "[{price:0.1,maxConsumption:600},{price:0.2}]";

    private LocationActivity location;

    /** The home location with this plan (and a generation channel when solar), on screen. */
    private void at(String billingType, String tiers, boolean solar) throws Exception {
        JsonObject seed = seed();
        JsonObject home = homeOf(seed);
        home.addProperty("billingType", billingType);
        if (tiers != null) home.add("pricingTiers", JsonParser.parseString(tiers));
        // Adds a generation channel to the first sensor of the home, for the solar tests.
        if (solar) home.getAsJsonArray("sensors").get(0).getAsJsonObject().getAsJsonArray("channels").add(JsonParser.parseString(
                "{id:'channel-2',channel:2,sensorId:'" + SENSOR + "',channelType:'generation'}"));
        signIn(seed);
        location = start(LocationActivity.class, null);
    }

    private static void pick(Activity screen, int list, int position) {
        shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static TierRowView limitRow(Activity screen, int tier) {
        // Tiers are zero-based here: 0 is the first row, and 3 or more throws an index error.
        return screen.findViewById(new int[]{R.id.tierRowViewTier1, R.id.tierRowViewTier2, R.id.tierRowViewTier3}[tier]);
    }

    private static TierRateRowView rateRow(Activity screen, int tier) {
        return screen.findViewById(new int[]{R.id.tierRateRowViewTier1, R.id.tierRateRowViewTier2, R.id.tierRateRowViewTier3}[tier]);
    }

    private static void assertJson(String expected, JsonElement actual) {
        // Both sides are compared as parsed JSON, so key order and the unquoted keys in expected
        // do not matter.
        assertEquals(JsonParser.parseString(expected), actual);
    }

    @Test
    public void tieredPlanSetUpFromFlat() throws Exception {
        at("flat", null, false);
        Activity plan = open(location, R.id.layoutPlanType);
        // Position 1 is Tiered; the tests use 0 for Flat and 2 for Time of Use.
        pick(plan, R.id.listViewPlanType, 1);
        handBack(location, plan);
        assertEquals("Tiered", text(location, R.id.textViewPlanType));
        // Details start as Not set because the flat plan had no tiers.
        assertEquals("Not set", text(location, R.id.textViewTierDetails));

        // A 2-tier plan needs only the first limit; the last tier has none.
        TierDetailActivity limits = open(location, R.id.layoutTierDetails);
        // rows made in code find their fields as inflated ones do
        TierRowView made = new TierRowView(limits);
        // Built in code rather than inflated, the rows must still find their child views.
        made.setTierNumber(4);
        assertEquals("Tier 4", ((TextView) made.findViewById(R.id.textViewTierName)).getText().toString());
        TierRateRowView madeRate = new TierRateRowView(limits);
        madeRate.init();
        assertTrue(((TextView) madeRate.findViewById(R.id.textViewValueUnit)).getText().toString().endsWith("/kWh"));
        click(limits, R.id.actionBarEditButton);
        // Only the first limit is entered, which is all two tiers need.
        limitRow(limits, 0).setEditTextToValue("500");
        click(limits, R.id.actionBarSaveButton);
        limits.onBackPressed();
        handBack(location, limits);
        // After the limits are saved, prices still show Not set and the plan at the API is still
        // flat. The tiered plan stays pending until it has prices.
        assertEquals("All set", text(location, R.id.textViewTierDetails));
        assertEquals("Not set", text(location, R.id.textViewEnergyRates));
        assertEquals("flat", home().get("billingType").getAsString());

        // Every tier of the new count needs a price.
        EnergyRateActivity rates = open(location, R.id.layoutEnergyRates);
        click(rates, R.id.actionBarEditButton);
        rateRow(rates, 0).setEditTextRateValue("0.1");
        click(rates, R.id.actionBarSaveButton);
        // Saving with only the first price fails on Tier 2, so the pending plan needs a price for
        // every tier.
        assertEquals("In Tier 2, the price cannot be empty.", ShadowToast.getTextOfLatestToast());
        rateRow(rates, 1).setEditTextRateValue("0.2");
        click(rates, R.id.actionBarSaveButton);
        handBack(location, rates);
        assertEquals("tiered", home().get("billingType").getAsString());
        // The saved tiers join the 500 limit from the limits editor with the two prices, and the
        // last tier has no cap.
        assertJson("[{maxConsumption:500,price:0.1},{price:0.2}]", home().get("pricingTiers"));
        afterRefresh(() -> "Tiered".equals(text(location, R.id.textViewPlanType)) && "2".equals(text(location, R.id.textViewNumOfTiers)));

        // saving ended the pending plan; another plan type can still be chosen in this visit
        plan = open(location, R.id.layoutPlanType);
        // Picking Time of Use right after the save shows the finished tiered plan no longer holds
        // up a type change.
        pick(plan, R.id.listViewPlanType, 2);
        handBack(location, plan);
        assertEquals("Time of Use", text(location, R.id.textViewPlanType));
    }

    @Test
    public void flatPlanSavedAtOnce() throws Exception {
        at("tiered", TWO_TIERS, false);
        Activity plan = open(location, R.id.layoutPlanType);
        // Flat needs no more detail, so it is written at the API as soon as it is picked, and the
        // fixed-plan rows become visible.
        pick(plan, R.id.listViewPlanType, 0);
        handBack(location, plan);
        assertEquals("flat", home().get("billingType").getAsString());
        assertEquals("Flat", text(location, R.id.textViewPlanType));
        assertEquals(View.VISIBLE, location.findViewById(R.id.layoutFixedPlan).getVisibility());
    }

    @Test
    public void fewerTiersSavedOnBack() throws Exception {
        at("tiered", "[{price:0.1,maxConsumption:600},{price:0.15,maxConsumption:1200},{price:0.2}]", false);
        Activity count = open(location, R.id.layoutNumOfTiers);
        // Position 0 means two tiers. Going from three to two drops the last tier, and the new
        // last tier loses its 1200 cap.
        pick(count, R.id.listViewTiers, 0);
        // The count is saved on Back, not on the click.
        count.onBackPressed();
        handBack(location, count);
        // The save finishes later, so the snapshot is polled until two tiers remain.
        waitFor(() -> home().getAsJsonArray("pricingTiers").size() == 2);
        assertJson("[{maxConsumption:600,price:0.1},{price:0.15}]", home().get("pricingTiers"));
        afterRefresh(() -> "2".equals(text(location, R.id.textViewNumOfTiers)));
    }

    @Test
    public void fewerTiersAfterTimeOfUseWasPicked() throws Exception {
        at("tiered", "[{price:0.1,maxConsumption:600},{price:0.15,maxConsumption:1200},{price:0.2}]", false);
        // Time of Use is picked and then Tiered again, so a type change comes before the count
        // change; the count must still save.
        for (int type : new int[]{2, 1}) {
            Activity plan = open(location, R.id.layoutPlanType);
            pick(plan, R.id.listViewPlanType, type);
            handBack(location, plan);
        }
        Activity count = open(location, R.id.layoutNumOfTiers);
        pick(count, R.id.listViewTiers, 0);
        count.onBackPressed();
        handBack(location, count);
        waitFor(() -> home().getAsJsonArray("pricingTiers").size() == 2);
        afterRefresh(() -> "2".equals(text(location, R.id.textViewNumOfTiers)));
    }

    @Test
    public void fewerTiersWithoutALoadedLocation() throws Exception {
        // No sign-in happens here, so the screen has only the count of 3 from its intent and no
        // loaded location.
        NumOfTierActivity count = start(NumOfTierActivity.class,
                new Intent(context, NumOfTierActivity.class).putExtra(NumOfTierActivity.RESULT_NUM_OF_TIER, 3));
        pick(count, R.id.listViewTiers, 0);
        count.onBackPressed();
        assertTrue(count.isFinishing());
        // With no location to save to, Back still finishes and leaves the new count of 2 in the
        // shared state machine.
        assertEquals(2, TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue());
    }

    @Test
    public void tierLimitClearedThenEnter() throws Exception {
        at("tiered", TWO_TIERS, false);
        TierDetailActivity limits = open(location, R.id.layoutTierDetails);
        click(limits, R.id.actionBarEditButton);
        limitRow(limits, 0).setEditTextToValue("");
        // Enter is pressed on the emptied field before saving; the save must still report Tier 1
        // as empty.
        limitRow(limits, 0).getToValueEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        click(limits, R.id.actionBarSaveButton);
        assertEquals("In Tier 1, consumption value cannot be empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tierLimitOfATwoTierPlan() throws Exception {
        at("tiered", TWO_TIERS, false);
        TierDetailActivity limits = open(location, R.id.layoutTierDetails);
        click(limits, R.id.actionBarEditButton);
        // A limit of 0 is refused; limits must be above zero.
        limitRow(limits, 0).setEditTextToValue("0");
        click(limits, R.id.actionBarSaveButton);
        assertEquals("In Tier 1, consumption value must be greater than 0!", ShadowToast.getTextOfLatestToast());

        limitRow(limits, 0).setEditTextToValue("700");
        click(limits, R.id.actionBarSaveButton);
        handBack(location, limits);
        // Only the first limit moves from 600 to 700; the prices stay as seeded.
        assertJson("[{maxConsumption:700,price:0.1},{price:0.2}]", home().get("pricingTiers"));
        assertEquals("All set", text(location, R.id.textViewTierDetails));
    }

    @Test
    public void tierPricesOfTheSavedPlan() throws Exception {
        at("tiered", TWO_TIERS, false);
        EnergyRateActivity rates = open(location, R.id.layoutEnergyRates);
        click(rates, R.id.actionBarEditButton);
        // Clearing the last tier's price blocks the save with a toast naming that tier.
        rateRow(rates, 1).setEditTextRateValue("");
        click(rates, R.id.actionBarSaveButton);
        assertEquals("In Tier 2, the price cannot be empty.", ShadowToast.getTextOfLatestToast());

        rateRow(rates, 1).setEditTextRateValue("0.25");
        click(rates, R.id.actionBarSaveButton);
        handBack(location, rates);
        assertJson("[{maxConsumption:600,price:0.1},{price:0.25}]", home().get("pricingTiers"));
    }

    /** Shows the hour picker of the period row, turns it to the hour and closes it. */
    private static void pickHour(View row, int layout, int picker, int hour) {
        // The first click shows the picker and the second closes it; the value is set while it is
        // shown.
        row.findViewById(layout).performClick();
        ((NumberPicker) row.findViewById(picker)).setValue(hour);
        // Closing the picker after the value is set is what applies the hour to the period.
        row.findViewById(layout).performClick();
    }

    @Test
    public void timeOfUsePeriodsAndWeekends() throws Exception {
        at("tiered", TWO_TIERS, false);
        Activity plan = open(location, R.id.layoutPlanType);
        pick(plan, R.id.listViewPlanType, 2);
        handBack(location, plan);
        assertEquals("Time of Use", text(location, R.id.textViewPlanType));

        TimeOfUseActivity tou = open(location, R.id.layoutTimeOfUse);
        click(tou, R.id.actionBarEditButton);
        // The first period row becomes the peak period in the saved result.
        View period = ((ViewGroup) tou.findViewById(R.id.layoutPeriodsContainer)).getChildAt(0);
        // Hours 7 and 19 bound the one peak period. The save fills the hours before and after it
        // as off-peak at the off-peak rate, giving 0-7, 7-19 and 19-24.
        pickHour(period, R.id.layoutStart, R.id.numberPickerStart, 7);
        pickHour(period, R.id.layoutEnd, R.id.numberPickerEnd, 19);
        ((TextView) tou.findViewById(R.id.editTextOffPeakRate)).setText("0.08");
        click(tou, R.id.actionBarSaveButton);
        // The period's own rate is still empty, so the first save is refused with an error on that
        // field.
        assertEquals("This field cannot be empty.", String.valueOf(((TextView) period.findViewById(R.id.editTextRate)).getError()));
        ((TextView) period.findViewById(R.id.editTextRate)).setText("0.25");

        // No weekend value yet shows "Yes" (excluded); choosing "No" comes back as a change.
        Activity weekends = open(tou, R.id.layoutWeekends);
        // Position 0 is Yes, meaning weekends are excluded.
        assertEquals(0, ((ListView) weekends.findViewById(R.id.listViewYesNo)).getCheckedItemPosition());
        pick(weekends, R.id.listViewYesNo, 1);
        handBack(tou, weekends);
        assertEquals("No", text(tou, R.id.textViewCurrentWeekends));

        click(tou, R.id.actionBarSaveButton);
        ViewGroup summary = tou.findViewById(R.id.layoutSummary);
        // Three summary rows for the three periods; no weekend row appears with weekends included.
        waitFor(() -> summary.getChildCount() == 3);
        assertEquals("timeOfUse", home().get("billingType").getAsString());
        assertJson("{weekends:'included',pricingPeriods:[{start:0,end:7,price:0.08,type:'offPeak'},"
                + "{start:7,end:19,price:0.25,type:'peak'},{start:19,end:24,price:0.08,type:'offPeak'}]}", home().get("timeOfUsePricing"));
        tou.onBackPressed();
        handBack(location, tou);
        assertEquals("Time of Use", text(location, R.id.textViewPlanType));
        afterRefresh(() -> "All set".equals(text(location, R.id.textViewCurrentTou)));
    }

    /** A saved time-of-use plan whose weekends the API left unset, on a 12-hour device in Korean. */
    @Test
    @Config(qualifiers = "ko")
    public void savedTimeOfUseEdited() throws Exception {
        JsonObject seed = seed();
        homeOf(seed).addProperty("billingType", "timeOfUse");
        homeOf(seed).add("timeOfUsePricing", JsonParser.parseString("{pricingPeriods:[{start:0,end:7,price:0.08,type:'offPeak'},"
                + "{start:7,end:19,price:0.25,type:'peak'},{start:19,end:24,price:0.08,type:'offPeak'}]}"));
        signIn(seed);
        // Weekends are cleared on the loaded location after sign-in, so the editor sees null
        // rather than a stored value.
        CurrentData.getLocation(Configs.sensorId).timeOfUsePricing.weekends = null;
        location = start(LocationActivity.class, null);

        // Unset weekends count as excluded: the three periods and the weekend row.
        TimeOfUseActivity tou = open(location, R.id.layoutTimeOfUse);
        // Four rows: three periods plus the weekend row, which shows when weekends are excluded.
        assertEquals(4, ((ViewGroup) tou.findViewById(R.id.layoutSummary)).getChildCount());

        // An edited rate outlives adding and removing a period; a picked end hour saves.
        click(tou, R.id.actionBarEditButton);
        ViewGroup periods = tou.findViewById(R.id.layoutPeriodsContainer);
        View period = periods.getChildAt(0);
        ((TextView) period.findViewById(R.id.editTextRate)).setText("0.3");
        // Adding a period and removing the new second row must not reset the rate typed into the
        // first.
        click(tou, R.id.textViewAddPeriod);
        periods.getChildAt(1).findViewById(R.id.textViewRemovePeriod).performClick();
        // Moving the peak end from 19 to 20 also moves the start of the trailing off-peak period
        // to 20.
        pickHour(period, R.id.layoutEnd, R.id.numberPickerEnd, 20);
        click(tou, R.id.actionBarSaveButton);
        // The save is finished once the edit button is visible again.
        waitFor(() -> tou.findViewById(R.id.actionBarEditButton).getVisibility() == View.VISIBLE);
        assertJson("{weekends:'excluded',pricingPeriods:[{start:0,end:7,price:0.08,type:'offPeak'},"
                + "{start:7,end:20,price:0.3,type:'peak'},{start:20,end:24,price:0.08,type:'offPeak'}]}", home().get("timeOfUsePricing"));
        tou.onBackPressed();
        handBack(location, tou);

        // Choosing the plan type already set is no change.
        Activity plan = open(location, R.id.layoutPlanType);
        pick(plan, R.id.listViewPlanType, 2);
        handBack(location, plan);
        // Picking the plan type already set makes the plan screen return
        // RESULT_PLAN_TYPE_NOT_CHANGED.
        assertEquals(PlanTypeActivity.RESULT_PLAN_TYPE_NOT_CHANGED, shadowOf(plan).getResultCode());
    }

    @Test
    public void solarPricingWithoutATariff() throws Exception {
        at("flat", null, true);
        Activity pricing = open(location, R.id.layoutGridTieIn);
        // Position 1 shows the tariff field; 20000 is over the $10000 limit.
        pick(pricing, R.id.listViewSolarPricing, 1);
        enter(pricing, R.id.editTextTariff, "20000");
        assertEquals("Enter a value from $0 to $10000.", error(pricing, R.id.editTextTariff));

        // Net metering hides the tariff, so none is asked for.
        pick(pricing, R.id.listViewSolarPricing, 0);
        // Net metering at position 0 hides the tariff, so the invalid 20000 does not block Back,
        // and the score is stored as 0.
        pricing.onBackPressed();
        handBack(location, pricing);
        assertJson("{name:'netMetering',score:0}", home().get("solarBilling"));
        assertEquals("Net metering", text(location, R.id.textViewGridTieIn));
    }

    @Test
    public void solarProviderOwnershipWithoutARate() throws Exception {
        at("flat", null, true);
        Activity provider = open(location, R.id.layoutSolarProvider);
        pick(provider, R.id.listViewOwnershipStatus, 1);
        enter(provider, R.id.editTextSolarRate, "20000");
        assertEquals("Enter a value from $0 to $10000.", error(provider, R.id.editTextSolarRate));

        // Ownership at position 0 hides the rate, so the invalid 20000 is left behind and the
        // score is stored as 0.
        pick(provider, R.id.listViewOwnershipStatus, 0);
        provider.onBackPressed();
        handBack(location, provider);
        assertJson("{name:'ownership',score:0}", home().get("solarServiceCost"));
        assertEquals("Ownership", text(location, R.id.textViewSolarProvider));
    }

    @Test
    public void solarIncentive() throws Exception {
        at("flat", null, true);
        Activity incentive = open(location, R.id.layoutIncentive);
        // Letters are refused as not a number.
        enter(incentive, R.id.editTextNewIncentive, "abc");
        assertEquals("Enter a valid number.", error(incentive, R.id.editTextNewIncentive));

        enter(incentive, R.id.editTextNewIncentive, "0.05");
        handBack(location, incentive);
        assertEquals(0.05, home().get("solarIncentive").getAsDouble(), 0);
        // The stored 0.05 is shown with a dollar sign and a per-kWh unit.
        assertEquals("$0.05/kWh", text(location, R.id.textViewIncentive));
    }
}
