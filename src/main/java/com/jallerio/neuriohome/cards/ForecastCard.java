/*
 * Drives the forecast card: it shows the predicted bill for the current billing cycle, colours it
 * against the monthly budget and lets the user change that budget. setData takes a cost summary
 * and works out how many days of the cycle remain. It passes the series, forecast, days left and
 * budget to ForecastGraph, then calls refreshCard. refreshCard formats the forecast and picks
 * green or red by comparing it with Configs.budget. The budget dialog writes a new budget to the
 * server through CurrentData.updateLocation. Only after the server confirms does it change
 * Configs.budget, the graph and the card, all on the UI thread.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.customComponents.ForecastGraph;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.ConGenDataSummary;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ForecastCard extends JallerioCard {

    private static final String TAG = ForecastCard.class.getName();

    private TextView textViewTitle;
    private TextView textViewTitleFlip;
    private TextView textViewForecast;
    private TextView textViewEstimateCopy;
    private TextView textViewNoDataTitle;
    private TextView textViewNoDataCopy1;
    private TextView textViewNoDataCopy2;
    private ImageView imageViewForecastStatus;
    private ForecastGraph forecastGraph;
    private Button buttonSetBudget;
    private Button buttonSetBudgetNoData;
    private ImageButton imageButtonFlipToInfo;
    private ImageButton imageButtonCloseInfo;
    private LinearLayout layoutNoDataCallToAction;

    /**
     * Last forecast cost from setData. It stays 0.0 until the first summary arrives, and
     * refreshCard treats 0.0 as having no forecast yet.
     */
    private double forecastValue;

    public static double DEFAULT_BUDGET = 100.00;
    /**
     * Limit on the budget's size in both directions: the dialog accepts values from -MAX_BUDGET to
     * MAX_BUDGET inclusive.
     */
    public static double MAX_BUDGET = 10000.00;

    private Activity currentActivity;

    /**
     * The base constructor runs first and already calls getFlipper and getShareButton. That works
     * because those overrides only use rootView, which the base sets before calling them. The
     * closing refreshCard draws the card before any data exists, with forecastValue still 0.0.
     */
    public ForecastCard(Activity activity, CardView rootView) {
        super(activity, rootView, true);
        currentActivity = activity;
        this.context = activity;

        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewTitleFlip = (TextView) rootView.findViewById(R.id.textViewTitleFlip);
        textViewForecast = (TextView) rootView.findViewById(R.id.textViewCurrentForecast);
        textViewEstimateCopy = (TextView) rootView.findViewById(R.id.textViewEstimateCopy);
        imageViewForecastStatus = (ImageView) rootView.findViewById(R.id.imageViewForecastStatus);
        forecastGraph = (ForecastGraph) rootView.findViewById(R.id.forecastGraph);
        buttonSetBudget = (Button) rootView.findViewById(R.id.buttonSetBudget);
        buttonSetBudgetNoData = (Button) rootView.findViewById(R.id.buttonSetBudgetNoData);
        imageButtonFlipToInfo = (ImageButton) rootView.findViewById(R.id.imageButtonFlipToInfo);
        imageButtonCloseInfo = (ImageButton) rootView.findViewById(R.id.imageButtonCloseInfo);
        layoutNoDataCallToAction = (LinearLayout) rootView.findViewById(R.id.layoutNoDataCallToAction);
        textViewNoDataTitle = (TextView) rootView.findViewById(R.id.textViewNoDataTitle);
        textViewNoDataCopy1 = (TextView) rootView.findViewById(R.id.textViewNoDataCopy1);
        textViewNoDataCopy2 = (TextView) rootView.findViewById(R.id.textViewNoDataCopy2);

        textViewTitle.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewTitleFlip.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewForecast.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewEstimateCopy.setTypeface(Typefaces.get(context, "Calibre-Light"));
        buttonSetBudget.setTypeface(Typefaces.get(context, "Calibre-Light"));
        textViewNoDataTitle.setTypeface(Typefaces.get(context, "Calibre-Light"));
        textViewNoDataCopy1.setTypeface(Typefaces.get(context, "Calibre-Light"));
        textViewNoDataCopy2.setTypeface(Typefaces.get(context, "Calibre-Light"));
        buttonSetBudgetNoData.setTypeface(Typefaces.get(context, "Calibre-Light"));

        buttonSetBudget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBudgetDialog();
                    }
                }
        );

        buttonSetBudgetNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBudgetDialog();
            }
        });

        // The info button flips to the back face and the close button flips back to the front,
        // both through the base class flip.
        imageButtonFlipToInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_OUT);
            }
        });

        imageButtonCloseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_IN);
            }
        });

        refreshCard();
    }

    /**
     * Builds and shows a dialog with a numeric field inside a padded FrameLayout, so the field
     * does not run into the dialog edges. The Builder is returned only after the dialog is already
     * showing.
     */
    private AlertDialog.Builder showBudgetDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.card_forecast_action_setBudget_title));
        builder.setMessage(context.getResources().getString(R.string.card_forecast_budget_question));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(lp);
        container.setPadding((int) context.getResources().getDimension(R.dimen.space_large),
                0, (int) context.getResources().getDimension(R.dimen.space_large), 0);
        final MaterialEditText input = new MaterialEditText(context);
        // Allows a minus sign and a decimal point, matching the signed range check on confirm.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setLayoutParams(lp);
        container.addView(input);

        // Pre-filled with the current budget to two decimals and fully selected, so typing
        // replaces it. A fixed US locale writes the period that Double.valueOf below reads.
        input.setText("" + String.format(Locale.US, "%.2f", Configs.budget));
        input.setHint(String.format(context.getResources().getString(R.string.card_forecast_budget_hint), Utils.getCurrencySymbol()));
        input.selectAll();

        builder.setView(container);

        builder.setPositiveButton(context.getResources().getString(R.string.action_ok), null);
        builder.setNegativeButton(context.getString(R.string.action_cancel), null);
        builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideKeyboard((Activity) context);
            }
        });

        // The button listeners are attached after show(), because getButton returns null until the
        // dialog is shown. A listener set this way does not dismiss the dialog on its own, so it
        // can stay open to show an input error.
        final AlertDialog alert = builder.create();

        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final double newBudget;
                // Empty text or text such as "1,5" throws NumberFormatException here and shows an
                // error without closing the dialog.
                try {
                    newBudget = Double.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    input.setError(context.getString(R.string.error_invalid_number));
                    return;
                }
                // Example: 12000 or -12000 is rejected with the range message; 10000 and -10000
                // both pass.
                if (newBudget < -MAX_BUDGET || newBudget > MAX_BUDGET) {
                    input.setError(String.format(context.getString(R.string.monthly_budget_error_range),
                            Utils.getCurrencySymbol(), Utils.getCurrencySymbol()));
                    return;
                }

                // The new budget goes to the server first; local state changes only if the
                // callback reports success.
                CurrentData.updateLocation(context, Configs.sensorId, "budget", newBudget, new CurrentData.LocationUpdateCallback() {
                    @Override
                    public void onUpdateFinished(boolean success) {
                        // The callback may arrive off the main thread, so the view and dialog work
                        // is posted to the activity's UI thread.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    alert.dismiss();
                                    // The budget is stored in Configs before refreshCard runs,
                                    // because refreshCard reads Configs.budget to choose the
                                    // colour.
                                    Configs.budget = newBudget;
                                    Utils.storePreferences(context);
                                    forecastGraph.updateBudget(Configs.budget);
                                    refreshCard();
                                } else {
                                    // On failure the dialog stays open with its entered value, so
                                    // the user can retry or cancel.
                                    input.setError("Failed to set new budget");
                                }
                            }
                        });
                    }
                });
            }
        });
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard((Activity) context);
                alert.dismiss();
            }
        });
        input.requestFocus();
        return builder;
    }

    /**
     * A null summary switches the card to its no-data layout and leaves the earlier forecastValue
     * and graph as they were.
     */
    public void setData(ConGenDataSummary forecastSummary) {

        if (forecastSummary == null) {
            setDataAvailability(false);
            return;
        }
        setDataAvailability(true);

        forecastValue = forecastSummary.forecastCost;

        DateTime previousBillingDate = new DateTime(CostCalculator.getLastBillingDate());
        DateTime nextBillingDate = new DateTime(CostCalculator.getNextBillingDate());
        Date lastSensorMidnight = JallerioTime.getLastSensorMidnight(new Date());

        // Both counts use LocalDate, so they are whole calendar days. Example: previous billing
        // date the 1st, next billing date 31 days later, and last sensor midnight on the 11th.
        // That gives a cycle of 31, 10 days passed and 21 remaining.
        long billingCycleLength = Days.daysBetween(previousBillingDate.toLocalDate(), nextBillingDate.toLocalDate()).getDays();
        long daysPassed = Days.daysBetween(previousBillingDate.toLocalDate(), new DateTime(lastSensorMidnight).toLocalDate()).getDays();
        long daysRemaining = billingCycleLength - daysPassed;

        forecastGraph.setAllValues(forecastSummary.forecastGraphSummary, CostCalculator.getNextBillingDate(), forecastValue, daysRemaining, Configs.budget);

        refreshCard();
    }

    @Override
    protected void refreshCard() {
        super.refreshCard();

        double budget = Configs.budget;

        // A zero forecast is taken to mean the data is missing, so the daily consumption data is
        // flagged for a forced update.
        if (forecastValue == 0.0) {
            CurrentData.dailyCons.flagForceUpdate();
        }

        boolean forecastIsNegative = forecastValue < 0;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        // Works on the absolute value and adds the minus sign at the end. Examples: 12345.6 gives
        // symbol + "12.3k"; 57.4 gives symbol + "57". An amount of 0.456 gives "46¢" when the
        // currency is dollars, otherwise symbol + "0.46". Exactly 1 takes the small-amount branch,
        // so 1.0 shows as "100¢" in dollars. Zero leaves the text empty.
        String forecastStr = "";
        if (Math.abs(forecastValue) >= 10000) {
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(1);
            forecastStr = Utils.getCurrencySymbol() + numberFormat.format(Math.abs(forecastValue) / 1000) + "k";
        }
        else if (Math.abs(forecastValue) > 1) {
            forecastStr = Utils.getCurrencySymbol() + Math.round(Math.abs(forecastValue));
        }
        else if (forecastValue != 0){
            if (Utils.currencyIsDollar()) {
                forecastStr = Math.round(Math.abs(forecastValue) * 100) + "\u00A2";
            }
            else {
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                forecastStr = Utils.getCurrencySymbol() + numberFormat.format(Math.abs(forecastValue));
            }
        }

        // Example: -0.25 in dollars becomes "-25¢".
        forecastStr = (forecastIsNegative ? "-" : "") + forecastStr;

        textViewForecast.setText(forecastStr);

        // The caption reads as a calendar-month estimate when no billing cycle day is set (null or
        // 0), and as a billing-cycle estimate otherwise.
        if (Configs.billingCycleDay == null || Configs.billingCycleDay == 0) {
            textViewEstimateCopy.setText(context.getResources().getString(R.string.card_forecast_number_description_month));
        } else {
            textViewEstimateCopy.setText(context.getResources().getString(R.string.card_forecast_number_description_cycle));
        }

        // A forecast equal to the budget still counts as within budget. A negative forecast is
        // always within a budget of zero or more.
        if (forecastValue <= budget) {
            textViewForecast.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
            textViewEstimateCopy.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
            imageViewForecastStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            textViewForecast.setTextColor(context.getResources().getColor(R.color.jallerioAlertRed));
            textViewEstimateCopy.setTextColor(context.getResources().getColor(R.color.jallerioAlertRed));
            imageViewForecastStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alert_red));
        }

    }

    @Override
    public void setDataAvailability(boolean hasData) {
        super.setDataAvailability(hasData);

        if (!hasData) {

            Location currentLocation = CurrentData.getLocation(Configs.sensorId);

            if (currentLocation != null) {
                if (layoutNoDataCallToAction != null) {
                    layoutNoDataCallToAction.setVisibility(currentLocation.budget != 0.0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public ImageButton getShareButton() {
        return ((ImageButton) rootView.findViewById(R.id.imageButtonShare));
    }

    @Override
    public ViewFlipper getFlipper() {
        return ((ViewFlipper) rootView.findViewById(R.id.viewFlipper));
    }

    @Override
    public String getCardType() {
        return "Forecast";
    }
}
