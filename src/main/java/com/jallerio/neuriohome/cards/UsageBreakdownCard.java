/*
 * Builds a card that lists the largest appliance energy totals for the billing period, plus an
 * always-on estimate, in either kilowatt hours or percent. setData stores the appliance stats,
 * always-on analytics and consumption summaries. refreshAllViews then runs generateViews, which
 * filters, sums, sorts and formats the rows before inflating them on the UI thread. Until data
 * arrives, refreshCard only shows the spinner and flags the usage breakdown source for a forced
 * update. The percent-or-kWh choice is a field loaded from per-sensor preferences, and tapping
 * either toggle label saves the new choice and redraws the list.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.AnalyticsResult;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStat;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.vendor.GsonDateAdapterWithTimezone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class UsageBreakdownCard extends JallerioCard {
  private TextView textViewPercent;
  private TextView textViewKw;
  private ProgressBar progressBar;
  private LinearLayout layoutUsageBreakdownContainer;
  private TextView textViewTitle;
  private TextView textViewSeeMore;

  private Activity activity;
  // true - percent, false - kilowatt hours
  private boolean shouldShowPercent = false;
  private boolean isShowingMore = false;

  /**
   * Set together with the two arrays below by setData. All three must be non-null, and totalCons
   * non-empty, before anything is drawn.
   */
  private ArrayList<ApplianceStat> usageBreakdownData;
  private AnalyticsResult[] historicAlwaysOnData;
  /**
   * Only element 0 is read: its start and end bound the always-on time span, and its
   * consumptionEnergy caps which appliance stats are listed.
   */
  private ConsumptionSummary[] totalCons;

  public UsageBreakdownCard(final Activity activity, CardView cardView) {
    super(activity, cardView, true);
    this.activity = activity;

    textViewTitle = (TextView) cardView.findViewById(R.id.textViewTitle);
    textViewPercent = (TextView) cardView.findViewById(R.id.textViewPercent);
    textViewKw = (TextView) cardView.findViewById(R.id.textViewKw);
    textViewSeeMore = (TextView) cardView.findViewById(R.id.textViewSeeMore);
    progressBar = (ProgressBar) cardView.findViewById(R.id.progressBar);
    layoutUsageBreakdownContainer = (LinearLayout) cardView.findViewById(R.id.layoutUsageBreakdownContainer);

    textViewTitle.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
    textViewPercent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setDefaultUsageViewMode(true);
        refreshAllViews();
      }
    });
    textViewKw.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setDefaultUsageViewMode(false);
        refreshAllViews();
      }
    });

    textViewSeeMore.setMovementMethod(LinkMovementMethod.getInstance());

    // Loads the saved mode before the first refresh so the first render already uses the stored
    // unit.
    getDefaultUsageViewMode();
    refreshCard();
  }

  @Override
  protected void refreshCard() {
    // The spinner stays visible until refreshAllViews has real data to draw and hides it.
    super.refreshCard();
    progressBar.setVisibility(View.VISIBLE);

    if (usageBreakdownData == null) {
      // No appliance data yet, so this only requests a forced update of the usage breakdown source
      // and leaves the spinner showing.
      CurrentData.usageBreakdown.flagForceUpdate();
    } else {
      refreshAllViews();
    }
  }


  public void setData(ArrayList<ApplianceStat> applianceStats, AnalyticsResult[] historicAlwaysOnData, ConsumptionSummary[] totalConsumption) {
    usageBreakdownData = applianceStats;
    this.historicAlwaysOnData = historicAlwaysOnData;
    this.totalCons = totalConsumption;

    refreshAllViews();
  }

  /**
   * Returns NaN when no data point falls in the billing period, because the average divides by a
   * zero count. Callers test for NaN before using the result.
   */
  private double calculateAlwaysOnEnergy(AnalyticsResult[] alwaysOnDataPoints) {
    Date lastBillingDate = CostCalculator.getLastBillingDate();
    Date nextBillingDate = CostCalculator.getNextBillingDate();
    double alwaysOnEnergy = 0;
    int totalDaysWithBaseloadData = 0;
    for (AnalyticsResult analyticsResult : alwaysOnDataPoints) {

      // Each point's value is a JSON string parsed into a Baseload with a timezone-aware date
      // adapter. A new Gson instance is built on every iteration.
      AnalyticsResult.Baseload baseload = (new GsonBuilder().registerTypeAdapter(Date.class,
              new GsonDateAdapterWithTimezone()).create()).fromJson(analyticsResult.value, AnalyticsResult.Baseload.class);

      if (baseload.start != null && baseload.end != null) {
        DateBetweener intervalStart = new DateBetweener(baseload.start);
        DateBetweener intervalEnd = new DateBetweener(baseload.end);
        // A point counts if either its start or its end lies strictly inside the billing period,
        // so an interval that only touches a boundary is skipped.
        if (intervalStart.isBetween(lastBillingDate, nextBillingDate) ||
                intervalEnd.isBetween(lastBillingDate, nextBillingDate)) {
          alwaysOnEnergy += baseload.baseload_24hr;
          totalDaysWithBaseloadData += 1;
        }
      }
    }

    // Time span from the start of the consumption summary up to now, capped at its end date
    double startTime = totalCons[0].start.getTime();

    double endTime = (new Date()).getTime();
    double endBillingTime = totalCons[0].end.getTime();

    if (endTime > endBillingTime) {
      endTime = endBillingTime;
    }

    // Example: a summary that began 2 days ago and ends later gives 172800 seconds.
    long timeSpanToBillEnd = (long) ((endTime - startTime) / 1000); // convert milliseconds to seconds

    // average baseload per day with data; NaN when no day had data
    double avgPerDay = alwaysOnEnergy / totalDaysWithBaseloadData;
    // The per-point average of baseload_24hr is multiplied by the elapsed seconds, not by a day
    // count.
    return avgPerDay * timeSpanToBillEnd;
  }

  private ArrayList<BreakDownViewItem> generateViews() {
    final ArrayList<ApplianceStat> usageBreakDownViewItems = new ArrayList<ApplianceStat>();

    // Sorts stats by energy in descending order, so the largest comes first; equal energies
    // compare as 0.
    class ApplianceStatComparator implements Comparator<ApplianceStat> {
      public int compare(ApplianceStat appliance1, ApplianceStat appliance2) {
        int result = 0;
        if (appliance2.energy > appliance1.energy) {
          result = 1;
        } else if (appliance1.energy > appliance2.energy) {
          result = -1;
        } else {
          result = 0;
        }
        return result;
      }
    }

    double totalEnergy = 0;

    for (ApplianceStat stat : usageBreakdownData) {
      // The "unidentified" appliance is left out of both the rows and the total.
      if (!stat.appliance.name.equals("unidentified")) {
        // A stat whose energy is not below the summary's total consumption is dropped and not
        // counted in totalEnergy.
        if (stat.energy < totalCons[0].consumptionEnergy) {
          usageBreakDownViewItems.add(stat);
          totalEnergy += stat.energy;
        }
      }
    }

    Calendar startCal = Calendar.getInstance();
    startCal.setTime(CostCalculator.getLastBillingDate());

    double alwaysOnEnergy = calculateAlwaysOnEnergy(historicAlwaysOnData);
    if (!Double.isNaN(alwaysOnEnergy)) {
      // totalEnergy becomes the sum of the listed stats plus always-on energy, and it is the
      // denominator for every percent below.
      totalEnergy += alwaysOnEnergy;
    }

    ApplianceStat totalStat = new ApplianceStat();
    totalStat.energy = totalEnergy;


    Appliance appliance = new Appliance();
    appliance.name = "total";
    totalStat.appliance = appliance;
    // A synthetic "total" stat is added to the list so that it is sorted and ranked with the
    // appliances.
    usageBreakDownViewItems.add(0, totalStat);

    Collections.sort(usageBreakDownViewItems, new ApplianceStatComparator());
    // Keeps at most five entries, the "total" row included. The always-on row is appended
    // afterwards, so up to six rows can show.
    List<ApplianceStat> topStats = usageBreakDownViewItems.subList(0, usageBreakDownViewItems.size() <= 5 ? usageBreakDownViewItems.size() : 5);

    final ArrayList<BreakDownViewItem> viewData = new ArrayList<UsageBreakdownCard.BreakDownViewItem>();

    for (ApplianceStat applianceStat : topStats) {
      BreakDownViewItem item = new BreakDownViewItem();
      if (applianceStat.appliance.name.equals("total")) {
        item.imageResource = R.drawable.ic_appliance_total_active_small;
      } else {
        item.imageResource = applianceStat.appliance != null ? applianceStat.appliance.getSmallIcon(activity, false) : R.drawable.unidentified;
      }

      if (applianceStat.appliance.name.equals("total")) {
        item.name = context.getResources().getString(R.string.referrals_total);
      } else {
        item.name = Configs.instance(context).applianceConfig.getApplianceName(applianceStat.appliance);
      }

      // Names longer than 20 characters are cut to 17 plus "...", giving exactly 20; for example,
      // a 25-character name shows its first 17 characters and the ellipsis.
      if (item.name.length() > 20) {
        item.name = item.name.substring(0, 17) + "...";
      }

      double stat;

      // The total row always shows kWh, even in percent mode.
      if (shouldShowPercent && !applianceStat.appliance.name.equals("total")) {
        stat = (applianceStat.energy / totalEnergy) * 100.0;
      } else {
        // Divides by 3600 and then 1000, which turns watt-seconds into kWh: 7,200,000 becomes 2.0.
        stat = applianceStat.energy / 3600.0 / 1000.0;
      }


      String unit;

      if (shouldShowPercent && !applianceStat.appliance.name.equals("total")) {
        unit = "%";
      } else {
        unit = " " + context.getResources().getString(R.string.unit_kilowattHours);
      }

      // One decimal place, using the default locale's formatting, e.g. 12.345 becomes "12.3".
      item.usage = String.format("%1$.1f", stat) + unit;
      viewData.add(item);
    }


    //Add always on to the view items here
    if (!Double.isNaN(alwaysOnEnergy)) {
        BreakDownViewItem item = new BreakDownViewItem();
        item.name = context.getResources().getString(R.string.card_alwayson_title);
        item.imageResource = R.drawable.ic_appliance_always_on_inactive_small;


        double stat;
        if (shouldShowPercent) {
          // The always-on share uses the same totalEnergy denominator that already includes
          // alwaysOnEnergy.
          stat = (alwaysOnEnergy / totalEnergy) * 100.0;
        } else {
          stat = alwaysOnEnergy / 3600.0 / 1000.0;

        }

        String unit;
        if (shouldShowPercent) {
          unit = "%";
        } else {
          unit = " " + context.getResources().getString(R.string.unit_kilowattHours);
        }

        item.usage = String.format("%1$.1f", stat) + unit;

        viewData.add(item);
    }

    return viewData;
  }

  private void refreshAllViews() {
    // Nothing is drawn and the spinner keeps showing until every input is present. generateViews
    // runs on the calling thread; only the view changes are posted to the UI thread.
    if (usageBreakdownData != null && historicAlwaysOnData != null && totalCons != null && totalCons.length != 0) {
      final List<BreakDownViewItem> viewItems = generateViews();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The selected unit label is shown in black and the other in gray.
          textViewPercent.setTextColor(context.getResources().getColor(shouldShowPercent ? R.color.generacBlack : R.color.jallerioGray1));
          textViewKw.setTextColor(context.getResources().getColor(shouldShowPercent ? R.color.jallerioGray1 : R.color.generacBlack));

          progressBar.setVisibility(View.INVISIBLE);
          // Clears the rows from any previous render so that repeated refreshes do not add
          // duplicates.
          layoutUsageBreakdownContainer.removeAllViews();

          for (BreakDownViewItem viewItem : viewItems) {
            View subView = activity.getLayoutInflater().inflate(R.layout.usagebreakdown_item, null);
            ((ImageView) subView.findViewById(R.id.imageViewIcon)).setImageResource(viewItem.imageResource);
            ((TextView) subView.findViewById(R.id.textViewName)).setText(viewItem.name);
            ((TextView) subView.findViewById(R.id.textViewUsage)).setText(viewItem.usage);

            layoutUsageBreakdownContainer.addView(subView);
          }
        }
      });
    }
  }

  @Override
  public ImageButton getShareButton() {
    return (ImageButton) rootView.findViewById(R.id.imageButtonShare);
  }

  @Override
  public ViewFlipper getFlipper() {
    // This card has no flipper.
    return null;
  }

  private class BreakDownViewItem {
    public int imageResource;
    public String name;
    public String usage;
  }

  private class DateBetweener extends java.util.Date {
    public DateBetweener(java.util.Date date) {
      this.setTime(date.getTime());
    }

    public boolean isBetween(Date fromDate, Date toDate) {
      // Both bounds are exclusive, so a date equal to fromDate or toDate is not between them.
      return this.after(fromDate) && this.before(toDate);
    }
  }

  private void getDefaultUsageViewMode() {
    SharedPreferences sharedPrefs = context.getSharedPreferences(
            "com.jallerio.neuriohome", Context.MODE_PRIVATE);
    // The key includes the sensor id, so each sensor keeps its own mode; the default is kWh.
    this.shouldShowPercent = sharedPrefs.getBoolean("usageBreakDown_view_percent_" + Configs.sensorId, false);
  }

  private void setDefaultUsageViewMode(final boolean shouldUsePercent) {
    this.shouldShowPercent = shouldUsePercent;
    SharedPreferences sharedPrefs = context.getSharedPreferences(
            "com.jallerio.neuriohome", Context.MODE_PRIVATE);
    // commit writes the preference synchronously on the calling thread.
    sharedPrefs.edit().putBoolean("usageBreakDown_view_percent_" + Configs.sensorId, shouldUsePercent).commit();
  }

  @Override
  public String getCardType() {
    return "ApplianceActivity";
  }
}
