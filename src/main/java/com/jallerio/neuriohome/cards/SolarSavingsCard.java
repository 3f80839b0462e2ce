/*
 * Shows solar generation against consumption for the configured sensor on a flippable card with a
 * donut chart, a share button and an info face. setData picks one of three states: no data, a
 * billing-day message, or the sums. Only the last stores generationSum and consumptionSum, feeds
 * the donut chart with the location's billing info and calls refreshCard. refreshCard works out
 * net metering from the current location and passes it to updateConGenUsageTexts, which writes the
 * two usage lines from the stored sums and bolds each figure. When data is missing,
 * setDataAvailability may show a button to LocationActivity.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.settings.LocationActivity;
import com.jallerio.neuriohome.customComponents.DonutChart;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.ConGenDataSummary;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Typefaces;

import java.util.Date;

public class SolarSavingsCard extends JallerioCard {
    private LinearLayout layoutDataContainer;
    private TextView
            textViewTitle,
            textViewTitleFlip,
            textViewSectionHeader,
            textViewSolarUsed,
            textViewGridUsed,
            textViewBillingDayMessage,
            textViewInfo1,
            textViewInfo2,
            textViewNoDataTitle,
            textViewNoDataCopy;

    private Button buttonAddSolarProfile;
    private ImageButton imageButtonFlipToInfo, imageButtonCloseInfo;

    private DonutChart donutChart;
    /**
     * Written by setData and read by updateConGenUsageTexts, which divides by 1000 and uses an M
     * prefix at 1000 or above, and k below.
     */
    private double generationSum;
    private double consumptionSum;

    private Activity currentActivity;

    public SolarSavingsCard(Activity context, CardView rootView) {
        super(context, rootView, true);

        currentActivity = context;
        this.context = context;

        layoutDataContainer = (LinearLayout)rootView.findViewById(R.id.layoutData);
        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewTitleFlip = (TextView) rootView.findViewById(R.id.textViewTitleFlip);
        textViewSectionHeader = (TextView) rootView.findViewById(R.id.textViewSectionHeader);
        textViewSolarUsed = (TextView) rootView.findViewById(R.id.textViewSolarUsed);
        textViewGridUsed = (TextView) rootView.findViewById(R.id.textViewGridUsed);
        textViewBillingDayMessage = (TextView) rootView.findViewById(R.id.textViewBillingDayMessage);
        textViewInfo1 = (TextView) rootView.findViewById(R.id.textViewInfo1);
        textViewInfo2 = (TextView) rootView.findViewById(R.id.textViewInfo2);
        textViewNoDataTitle = (TextView)rootView.findViewById(R.id.textViewNoDataTitle);
        textViewNoDataCopy = (TextView)rootView.findViewById(R.id.textViewNoDataCopy);
        buttonAddSolarProfile = (Button)rootView.findViewById(R.id.buttonAddSolarProfile);

        donutChart = (DonutChart) rootView.findViewById(R.id.solarSavingsDonutChartGraph);

        imageButtonFlipToInfo = (ImageButton)rootView.findViewById(R.id.imageButtonFlipToInfo);
        imageButtonCloseInfo = (ImageButton)rootView.findViewById(R.id.imageButtonCloseInfo);

        textViewTitle.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewTitleFlip.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewSectionHeader.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        textViewNoDataCopy.setTypeface(Typefaces.get(context, "Calibre-Light"));
        textViewNoDataTitle.setTypeface(Typefaces.get(context, "Calibre-Light"));
        buttonAddSolarProfile.setTypeface(Typefaces.get(context, "Calibre-Light"));

        this.imageButtonFlipToInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_OUT);
            }
        });

        this.imageButtonCloseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_IN);
            }
        });

        // Lets links inside these texts respond to taps.
        textViewInfo1.setMovementMethod(LinkMovementMethod.getInstance());
        textViewInfo2.setMovementMethod(LinkMovementMethod.getInstance());
        textViewBillingDayMessage.setMovementMethod(LinkMovementMethod.getInstance());

        this.buttonAddSolarProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visible only while the location lacks solarBilling or solarServiceCost (see
                // setDataAvailability); opens LocationActivity with the slide transition.
                currentActivity.startActivity(new Intent(currentActivity, LocationActivity.class));
                currentActivity.overridePendingTransition(R.anim.ainmation_right_slide_in,R.anim.animation_left_slide_out);
            }
        });
    }

    public void setData(ConGenDataSummary data) {

        // Day of the month, falling back to 1 when no billing cycle day is configured.
        int billingDay = Configs.billingCycleDay != null ? Configs.billingCycleDay : 1;

        // The order matters: null data gives the no-data state even on the billing day. Otherwise,
        // on the billing day the message replaces the sums. Example: with billingCycleDay 15,
        // non-null data on the 15th in sensor time shows only the message.
        if (data == null) {
            this.setDataAvailability(false);
        } else if (JallerioTime.localToSensor(new Date()).getDate() == billingDay) {
            this.setFirstDay();
        } else {
            this.setDataAvailability(true);
            // Stored before refreshCard, because updateConGenUsageTexts formats these fields and
            // not the data object.
            generationSum = data.generationSum;
            consumptionSum = data.consumptionSum;
            Location.NameScore solarBilling = CurrentData.getSolarBillingInfo();
            donutChart.setAllValues(solarBilling, data.solarPercentage, data.savedCost);
            this.refreshCard();
        }
    }

    private void setFirstDay() {
        // Marks data available through the override below, then hides the sums and shows the
        // message; the next updateConGenUsageTexts reverses both.
        setDataAvailability(true);
        layoutDataContainer.setVisibility(View.GONE);
        textViewBillingDayMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setDataAvailability(boolean isAvailable) {
        super.setDataAvailability(isAvailable);

        // The add-profile button shows only when the location is known and lacks solarBilling or
        // solarServiceCost. With no location, or when data is available, its visibility is left as
        // it was.
        if(!isAvailable) {
            Location location = CurrentData.getLocation(Configs.sensorId);
            boolean isProfileSetup = (location != null && location.solarBilling != null && location.solarServiceCost != null);

            if(location != null && buttonAddSolarProfile != null) {
                buttonAddSolarProfile.setVisibility(isProfileSetup ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public ImageButton getShareButton() {
        // Looked up from rootView on each call rather than cached.
        return (ImageButton) rootView.findViewById(R.id.imageButtonShare);
    }

    @Override
    public ViewFlipper getFlipper() {
        return (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
    }

    @Override
    protected void refreshCard()
    {
        super.refreshCard();
        // With no location for the sensor, the usage texts and the message's visibility are left
        // as they were.
        Location location = CurrentData.getLocation(Configs.sensorId);
        if(location != null) {
            // A missing billing type counts as net metering, as does a name equal to netMetering
            // in any letter case.
            updateConGenUsageTexts(location.solarBilling == null || (location.solarBilling != null && location.solarBilling.name.equalsIgnoreCase("netMetering")));
        }
    }


    private void updateConGenUsageTexts(boolean isNetMetering)
    {
        textViewBillingDayMessage.setVisibility(View.GONE);
        layoutDataContainer.setVisibility(View.VISIBLE);

        if (isNetMetering) {
            // Example: generationSum 2319.5 goes in as 2.3195 with M, 850 as 850 with k, and
            // exactly 1000 as 1 with M; the resource string sets the final rounding.
            textViewSolarUsed.setText(generateHighlightedUsageText(String.format(context.getResources().getString(R.string.card_solar_savings_used_solar), generationSum >= 1000 ? generationSum / 1000 : generationSum, generationSum >= 1000 ? "M" : "k")));
            // Reset to gray first, because an earlier refresh may have turned this view green.
            textViewGridUsed.setTextColor(context.getResources().getColor(R.color.jallerioGray2));

            // Example: generation 1200 and consumption 900 show 300 with k as exported, in green.
            // Equal sums take the else branch and show 0 with k of grid use.
            if (generationSum > consumptionSum) {
                textViewGridUsed.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
                textViewGridUsed.setText(generateHighlightedUsageText(String.format(context.getResources().getString(R.string.card_solar_savings_exported_grid), generationSum - consumptionSum >= 1000 ? (generationSum - consumptionSum) / 1000 : generationSum - consumptionSum, (generationSum - consumptionSum >= 1000 ? "M" : "k"))));
            } else {
                textViewGridUsed.setText(generateHighlightedUsageText(String.format(context.getResources().getString(R.string.card_solar_savings_used_grid), consumptionSum - generationSum >= 1000 ? (consumptionSum - generationSum) / 1000 : consumptionSum - generationSum, (consumptionSum - generationSum >= 1000 ? "M" : "k"))));
            }
        } else {
            // Without net metering, the first line shows all consumption as grid import and the
            // second shows all generation as solar export in green, with no netting between them.
            textViewSolarUsed.setText(generateHighlightedUsageText(String.format(context.getResources().getString(R.string.card_solar_savings_imported_grid), consumptionSum >= 1000 ? consumptionSum / 1000 : consumptionSum, consumptionSum >= 1000 ? "M" : "k")));
            textViewGridUsed.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
            textViewGridUsed.setText(generateHighlightedUsageText(String.format(context.getResources().getString(R.string.card_solar_savings_exported_solar), generationSum >= 1000 ? generationSum / 1000 : generationSum, generationSum >= 1000 ? "M" : "k")));
        }
    }

    /**
     * Bolds the usage text up to and including its last "Wh" unit<br/>
     * Eg. "2,319.5kWh used" changes to "<b>2,319.5kWh</b> used"
     *
     * @param usageText usage text containing a "Wh" unit
     * @return Spanned object with the bolded part, empty if the text has no "Wh",
     * or null if the text is null
     */
    private Spanned generateHighlightedUsageText(String usageText) {
        if(usageText == null){
            return null;
        }
        // Uses the last "Wh", so in "1MWh of 3kWh" everything up to and including "3kWh" is
        // bolded.
        String html = usageText.lastIndexOf("Wh") != -1 ?
                "<b>" +
                        usageText.substring(0, usageText.lastIndexOf("Wh") + 2) +
                        "</b>" +
                        usageText.substring(usageText.lastIndexOf("Wh") + 2)
                : "";
        return Html.fromHtml(html);
    }

    @Override
    public String getCardType() {
        return "Solar Savings";
    }
}
