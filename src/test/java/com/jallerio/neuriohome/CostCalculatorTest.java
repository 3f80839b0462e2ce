/*
 * Tests CostCalculator's pricing through static state. Each test builds a Location and puts it
 * into CurrentData.userInfo with sensor s1, matching Configs.sensorId; tiered live rates also read
 * CurrentData.totalCons. now fixes the current time through static Mockito mocks of Calendar and
 * JallerioTime, which tearDown must close.
 */
package com.jallerio.neuriohome;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.ConGenDataSummary;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.TimeOfUsePricing;
import com.jallerio.neuriohome.neuriowrapper.model.TimeOfUsePricing.PricingPeriod;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.utils.JallerioTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

/**
 * The cost rules behind the Energy tab, through the calls the app makes: live cost per hour
 * (MainActivity), cost of kWh (NotificationCard), billing dates (cards) and the forecast
 * (EnergyFragment). Device and sensor are both in UTC; "now" is fixed by static mocks.
 */
@RunWith(RobolectricTestRunner.class)
public class CostCalculatorTest {
    /**
     * Summaries hold energy in watt-seconds; multiplying by 3 600 000 turns kWh into them, e.g.
     * 150 kWh = 540 000 000.
     */
    private static final double KWH = 3600 * 1000; // watt-seconds in one kWh

    private TimeZone savedZone;
    private DateTimeZone savedJodaZone;
    /**
     * Created on the first call to now and kept for the rest of the test, since Mockito refuses a
     * second static mock of the same class on one thread.
     */
    private MockedStatic<Calendar> calendarMock;
    private MockedStatic<JallerioTime> timeMock;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedJodaZone = DateTimeZone.getDefault();
        // Both the JDK and the Joda default zones are set to UTC, so dates made by
        // GregorianCalendar agree with the UTC location and sensor.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Wiping clears data an earlier test left in CurrentData's static fields.
        CurrentData.stopBroadcastingAndWipe();
        Configs.timeZone = "UTC";
        Configs.sensorId = "s1";
        Configs.billingCycleDay = 1;
    }

    @After
    public void tearDown() {
        // Static mocks stay active on the thread until closed; left open, they would fix the clock
        // for later tests.
        if (calendarMock != null) calendarMock.close();
        if (timeMock != null) timeMock.close();
        CurrentData.stopBroadcastingAndWipe();
        TimeZone.setDefault(savedZone);
        // Restoring the saved zones keeps this class from shifting dates in other tests.
        DateTimeZone.setDefault(savedJodaZone);
    }

    /** The selected location, as userInfo delivers it for sensor s1. */
    private Location location(String billingType) {
        Location location = new Location();
        location.timezone = "UTC";
        location.billingType = billingType;
        UserInfo.Channel channel = new UserInfo.Channel();
        channel.sensorId = "s1";
        UserInfo.Sensor sensor = new UserInfo.Sensor();
        sensor.channels = new UserInfo.Channel[]{channel};
        location.sensors = new UserInfo.Sensor[]{sensor};
        UserInfo user = new UserInfo();
        user.locations = new Location[]{location};
        // Delivers the user straight to CurrentData, with no request, so CostCalculator can find
        // this location through sensor s1.
        CurrentData.userInfo.setResource(user);
        return location;
    }

    /**
     * A null maxConsumption marks the open top tier; caps are running totals, so caps of 100 and
     * 300 make tiers of 100 and 200 kWh.
     */
    private static Location.PricingTier tier(double price, Double maxConsumption) {
        Location.PricingTier tier = new Location.PricingTier();
        tier.price = price;
        tier.maxConsumption = maxConsumption;
        return tier;
    }

    /** Plan as TimeOfUseActivity saves it (off-peak around the peaks), given out of order. */
    private static TimeOfUsePricing timeOfUse(String weekends) {
        TimeOfUsePricing pricing = new TimeOfUsePricing();
        pricing.weekends = weekends;
        pricing.pricingPeriods = new PricingPeriod[]{
                new PricingPeriod(12, 19, 0.30, "peak"),
                new PricingPeriod(19, 24, 0.10, "offPeak"),
                new PricingPeriod(7, 12, 0.20, "peak"),
                new PricingPeriod(0, 7, 0.10, "offPeak")};
        return pricing;
    }

    private static Date date(int year, int month, int day, int hour) {
        // Calendar months start at 0, hence month - 1; e.g. date(2025, 3, 1, 0) is 1 March 2025 at
        // midnight in the default zone, here UTC.
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
    }

    private static Date date(int year, int month, int day) {
        return date(year, month, day, 0);
    }

    /** Fixes the device clock (Calendar.getInstance, the sensor time and its last midnight). */
    private void now(int year, int month, int day, int hour) {
        final GregorianCalendar fixed = new GregorianCalendar(year, month - 1, day, hour, 0);
        final Date at = fixed.getTime();
        final Date midnight = date(year, month, day);
        // Only the first call creates the mocks; later calls restub them with the new time.
        if (calendarMock == null) {
            calendarMock = mockStatic(Calendar.class, CALLS_REAL_METHODS);
            timeMock = mockStatic(JallerioTime.class, CALLS_REAL_METHODS);
        }
        // A fresh clone for each call, so a caller that moves its Calendar cannot shift the fixed
        // time for the next caller.
        calendarMock.when(Calendar::getInstance).thenAnswer(i -> fixed.clone());
        timeMock.when(JallerioTime::getCurrentSensorTime).thenReturn(at);
        // any() matches every argument, so whatever is passed in, the last midnight is this day's
        // 00:00.
        timeMock.when(() -> JallerioTime.getLastSensorMidnight(any())).thenReturn(midnight);
    }

    private static ConsumptionSummary summary(Date start, Date end, double kwh) {
        ConsumptionSummary summary = new ConsumptionSummary();
        summary.start = start;
        summary.end = end;
        // Only consumption is set; tests that need generation set generationEnergy afterwards,
        // also in watt-seconds.
        summary.consumptionEnergy = kwh * KWH;
        return summary;
    }

    @Test
    public void liveCostPerHourIsFlatRateTimesKilowattsWithTax() {
        Location location = location("flat");
        location.energyRate = 0.20;
        // A tax rate of 5 is a percentage, applied as the factor 1.05.
        location.taxRate = 5;
        // MainActivity passes 1500 W as 1.5 kW: 0.20 $/kWh * 1.5 kW * 1.05 = 0.315 $/h
        assertEquals(0.315, CostCalculator.getCostPerKw(1.5), 1e-9);
    }

    @Test
    public void liveTieredRateFollowsTheCycleNetConsumption() {
        Location location = location("tiered");
        location.pricingTiers = new Location.PricingTier[]{tier(0.10, 100.0), tier(0.20, 300.0), tier(0.30, null)};
        CostCalculator.init();
        // Runs from 1 to 11 March, inside the cycle that starts on billing day 1.
        ConsumptionSummary total = summary(date(2025, 3, 1), date(2025, 3, 11), 150);

        // 150 kWh used this cycle: inside the second tier, 2 kW * 0.20 = 0.40 $/h
        CurrentData.totalCons.setResource(new ConsumptionSummary[]{total});
        assertEquals(0.40, CostCalculator.getCostPerKw(2), 1e-9);

        // 150 used less 100 generated = 50 kWh net: first tier, 2 * 0.10 = 0.20
        total.generationEnergy = 100 * KWH;
        // The same summary object is delivered again after each change to its energies.
        CurrentData.totalCons.setResource(new ConsumptionSummary[]{total});
        assertEquals(0.20, CostCalculator.getCostPerKw(2), 1e-9);

        // 400 kWh: past every capped tier, so the open top tier: 2 * 0.30 = 0.60
        total.generationEnergy = 0;
        total.consumptionEnergy = 400 * KWH;
        CurrentData.totalCons.setResource(new ConsumptionSummary[]{total});
        assertEquals(0.60, CostCalculator.getCostPerKw(2), 1e-9);
    }

    @Test
    public void liveTimeOfUseRateFollowsSensorHourAndWeekends() {
        Location location = location("timeOfUse");
        location.timeOfUsePricing = timeOfUse("excluded");

        // 1 kW for an hour costs the period's price. Wed 15 Jan 2025, 08:00: peak 7-12 at 0.20
        // (the periods are given out of order, so this needs them sorted by start).
        now(2025, 1, 15, 8);
        assertEquals(0.20, CostCalculator.getCostPerKw(1), 1e-9);
        now(2025, 1, 15, 13); // peak 12-19
        assertEquals(0.30, CostCalculator.getCostPerKw(1), 1e-9);
        now(2025, 1, 15, 21); // off-peak 19-24
        assertEquals(0.10, CostCalculator.getCostPerKw(1), 1e-9);

        // Sat 18 Jan, 13:00: weekends excluded from peaks -> off-peak 0.10; included -> peak 0.30
        now(2025, 1, 18, 13);
        assertEquals(0.10, CostCalculator.getCostPerKw(1), 1e-9);
        // Only the weekends setting changes; the clock stays at Saturday 13:00.
        location.timeOfUsePricing.weekends = "included";
        assertEquals(0.30, CostCalculator.getCostPerKw(1), 1e-9);
    }

    @Test
    public void flatEnergyCostAddsFixedChargePerCycleAndCreditsFeedIn() {
        Location location = location("flat");
        location.energyRate = 0.15;
        // The fixed charge is added once for each cycle passed as the second argument of
        // getCostPerKwh.
        location.fixedCharge = 10;
        // 200 kWh * 0.15 + 2 cycles * 10 = 30 + 20 = 50
        assertEquals(50, CostCalculator.getCostPerKwh(200, 2), 1e-9);

        // Exported 20 kWh: net metering credits the grid rate, -20 * 0.15 = -3; feed-in credits
        // its own tariff, -20 * 0.05 = -1
        location.solarBilling = new Location.NameScore("netMetering", 0.05);
        // Zero cycles add no fixed charge, so the result is the export credit alone.
        assertEquals(-3, CostCalculator.getCostPerKwh(-20, 0), 1e-9);
        location.solarBilling = new Location.NameScore("feedInConGen", 0.05);
        assertEquals(-1, CostCalculator.getCostPerKwh(-20, 0), 1e-9);
    }

    @Test
    public void tieredEnergyCostFillsEachTierInTurn() {
        Location location = location("tiered");
        location.fixedCharge = 10;
        location.pricingTiers = new Location.PricingTier[]{tier(0.10, 100.0), tier(0.20, 300.0), tier(0.30, null)};

        // 350 kWh: 100 * 0.10 + (300 - 100) * 0.20 + 50 * 0.30 + 1 * 10 = 10 + 40 + 15 + 10 = 75
        assertEquals(75, CostCalculator.getCostPerKwh(350, 1), 1e-9);
        // 150 kWh ends in the second tier: 100 * 0.10 + 50 * 0.20 = 20
        assertEquals(20, CostCalculator.getCostPerKwh(150, 0), 1e-9);
        // Net export of 20 kWh is credited at the lowest tier: -20 * 0.10 + 10 = 8
        assertEquals(8, CostCalculator.getCostPerKwh(-20, 1), 1e-9);
    }

    @Test
    public void billingDatesFollowTheCycleDayAcrossMonthEnds() {
        Configs.billingCycleDay = 20;
        now(2025, 3, 15, 13); // before the day: the cycle began last month
        assertEquals(date(2025, 2, 20), CostCalculator.getLastBillingDate());
        assertEquals(date(2025, 3, 20), CostCalculator.getNextBillingDate());
        now(2025, 3, 25, 13); // past the day
        assertEquals(date(2025, 3, 20), CostCalculator.getLastBillingDate());
        assertEquals(date(2025, 4, 20), CostCalculator.getNextBillingDate());

        Configs.billingCycleDay = 5;
        now(2025, 12, 20, 13); // into the next year
        assertEquals(date(2026, 1, 5), CostCalculator.getNextBillingDate());

        // Day 31 in a month without one falls on the 1st of the month after it.
        Configs.billingCycleDay = 31;
        now(2025, 3, 30, 13); // February has no 31st: the cycle began on 1 Mar
        assertEquals(date(2025, 3, 1), CostCalculator.getLastBillingDate());
        // From 30 March, the next 31st is 31 March itself.
        assertEquals(date(2025, 3, 31), CostCalculator.getNextBillingDate());
        now(2025, 4, 10, 13); // April has no 31st: the next cycle begins on 1 May
        assertEquals(date(2025, 3, 31), CostCalculator.getLastBillingDate());
        assertEquals(date(2025, 5, 1), CostCalculator.getNextBillingDate());
        now(2025, 1, 31, 13); // on the day itself the next one skips February
        assertEquals(date(2025, 1, 31), CostCalculator.getLastBillingDate());
        assertEquals(date(2025, 3, 1), CostCalculator.getNextBillingDate());

        Configs.billingCycleDay = null; // no day set: cycles start on the 1st
        // The clock is still fixed at 31 January 2025 13:00 from the step before, so the cycle
        // runs from 1 January to 1 February.
        assertEquals(date(2025, 1, 1), CostCalculator.getLastBillingDate());
        assertEquals(date(2025, 2, 1), CostCalculator.getNextBillingDate());
    }

    @Test
    public void tieredForecastPricesTheProjectedCycleTotal() {
        Location location = location("tiered");
        location.fixedCharge = 10;
        location.taxRate = 5;
        location.pricingTiers = new Location.PricingTier[]{tier(0.10, 100.0), tier(0.20, 200.0), tier(0.30, null)};
        now(2025, 3, 11, 12); // cycle 1 Mar - 1 Apr: 31 days, 10 elapsed, 21 left

        // CurrentData.isTimeOfUse() is passed the way the app passes it; this location is tiered.
        ConGenDataSummary result = CostCalculator.getConGenDataSummary(CurrentData.isTimeOfUse(), new ConsumptionSummary[]{
                summary(date(2025, 2, 27), date(2025, 2, 28), 10), // before the cycle: left out
                summary(date(2025, 3, 9), date(2025, 3, 10), 10),
                summary(date(2025, 3, 10), date(2025, 3, 11), 10)});

        // Graph blocks carry the running cost with tax: 10 kWh * 0.10 * 1.05, then 20 kWh -> 2.1
        assertEquals(2, result.forecastGraphSummary.size());
        assertEquals(1.05, result.forecastGraphSummary.get(0).price, 1e-9);
        assertEquals(2.1, result.forecastGraphSummary.get(1).price, 1e-9);
        // 20 kWh so far + 10 kWh/day * 21 days = 230 kWh through the tiers:
        // (100 * 0.10 + 100 * 0.20 + 30 * 0.30 + 10 fixed) * 1.05 = 49 * 1.05 = 51.45
        assertEquals(51.45, result.forecastCost, 1e-9);
    }

    @Test
    public void timeOfUseForecastPricesEachSummaryByItsStartHour() {
        Location location = location("timeOfUse");
        location.fixedCharge = 10;
        // A tax rate of 10 gives the factor 1.10.
        location.taxRate = 10;
        location.timeOfUsePricing = timeOfUse("excluded");
        now(2025, 3, 11, 12); // Tue; cycle 1 Mar - 1 Apr, 21 days left

        ConGenDataSummary result = CostCalculator.getConGenDataSummary(CurrentData.isTimeOfUse(), new ConsumptionSummary[]{
                summary(date(2025, 3, 8, 13), date(2025, 3, 8, 14), 2),    // Sat, weekend off-peak: 0.2
                summary(date(2025, 3, 10, 8), date(2025, 3, 10, 9), 2),    // Mon peak 0.20: 0.4
                summary(date(2025, 3, 10, 13), date(2025, 3, 10, 14), 2),  // Mon peak 0.30: 0.6
                summary(date(2025, 3, 10, 20), date(2025, 3, 10, 21), 2)}); // Mon off-peak: 0.2

        // 1.4 so far over 2 days with data: 10 fixed + 1.4 + 1.4 / 2 * 21 days = 26.1; * 1.10 = 28.71
        assertEquals(28.71, result.forecastCost, 1e-9);
    }

    @Test
    public void forecastFromTheFirstDayOfData() {
        location("flat").energyRate = 0.10;
        now(2025, 3, 11, 12); // 21 days left

        // Both summaries fall on 11 March, the fixed today, so today counts as the one day with
        // data.
        ConGenDataSummary result = CostCalculator.getConGenDataSummary(CurrentData.isTimeOfUse(), new ConsumptionSummary[]{
                summary(date(2025, 3, 11, 0), date(2025, 3, 11, 1), 2),
                summary(date(2025, 3, 11, 1), date(2025, 3, 11, 2), 2)});

        // one day with data: 4 kWh so far + 4 kWh/day * 21 days = 88 kWh * 0.10
        assertEquals(8.8, result.forecastCost, 1e-9);
    }

    @Test
    public void timeOfUseBlocksCreditEachSummarysIncentiveOnce() {
        Location location = location("timeOfUse");
        location.timeOfUsePricing = timeOfUse("excluded");
        // At 0.05 per generated kWh, each hour's 1 kWh earns 0.05.
        location.solarIncentive = 0.05;
        now(2025, 3, 11, 12);

        // off-peak hours (0.10), each 2 kWh used and 1 kWh generated: 0.10 net cost, 0.05 incentive
        ConsumptionSummary[] hours = new ConsumptionSummary[3];
        // Hours 0 to 3 on 11 March come before the fixed 12:00 and fall in the 0-7 off-peak
        // period.
        for (int h = 0; h < 3; h++) {
            hours[h] = summary(date(2025, 3, 11, h), date(2025, 3, 11, h + 1), 2);
            // Net 1 kWh an hour at 0.10 costs 0.10; less the 0.05 incentive, each block adds 0.05
            // to the running total.
            hours[h].generationEnergy = KWH;
        }
        ConGenDataSummary result = CostCalculator.getConGenDataSummary(CurrentData.isTimeOfUse(), hours);

        // running cost less running incentive: 0.05, 0.10, 0.15
        assertEquals(3, result.forecastGraphSummary.size());
        assertEquals(0.10, result.forecastGraphSummary.get(1).price, 1e-9);
        assertEquals(0.15, result.forecastGraphSummary.get(2).price, 1e-9);
    }
}
