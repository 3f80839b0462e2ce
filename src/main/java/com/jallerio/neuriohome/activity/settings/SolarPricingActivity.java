/*
 * Chooses how solar generation is billed: net metering, or feed-in with a tariff per kWh. The
 * current setting arrives as a Location.NameScore under "FIELD_GENERATION_BILLING" and checks the
 * row whose id matches its name, ignoring case; the tariff section is visible only for rows above
 * position 0. Back calls saveGenerationBilling, which validates the tariff and sends a new
 * NameScore through CurrentData.updateLocation as "solarBilling". After the update it finishes the
 * screen; on success it returns the chosen display name with RESULT_SOLAR_PRICING_CHANGED. Data
 * refresh is resumed and paused with the activity's lifecycle.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SolarPricingActivity extends JallerioActivity
{
    private Context context = this;
    private JallerioActivity currentActivity = this;
    private static final String TAG = SolarPricingActivity.class.getCanonicalName();
    /**
     * Custom result code, numerically equal to Activity.RESULT_FIRST_USER.
     */
    public static final int RESULT_SOLAR_PRICING_CHANGED = 1;

    /**
     * Stored ids by list position: 0 is net metering, 1 is feed-in.
     */
    private static final String[] solarPricingIdArray = new String[]{"netMetering", "feedInConGen"};
    /**
     * Display labels parallel to the id array; filled from string resources in onCreate because a
     * static initializer has no context.
     */
    private static final String[] solarPricingDisplayArray = new String[2];

    private LinearLayout layoutFeedInTariffRateSection;
    private MaterialEditText editTextTariff;
    private TextView textViewUnitIndicator;

    private ListView listViewSolarPricing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solar_pricing);

        // Stays null when no billing extra was passed, which leaves row 0 checked and the tariff
        // hidden.
        Location.NameScore generationBillingType = null;
        if(getIntent() != null && getIntent().getSerializableExtra("FIELD_GENERATION_BILLING") != null)
        {
            generationBillingType = (Location.NameScore)getIntent().getSerializableExtra("FIELD_GENERATION_BILLING");
        }
        solarPricingDisplayArray[0] = context.getResources().getString(R.string.solar_pricing_net);
        solarPricingDisplayArray[1] = context.getResources().getString(R.string.solar_pricing_feedInConGen);

        Utils.readPreferences(this);
        setTopBarTitle(getResources().getString(R.string.title_section_grid_tie_in), JallerioActivity.FontSize.FONT_REGULAR);
        listViewSolarPricing = (ListView) findViewById(R.id.listViewSolarPricing);
        layoutFeedInTariffRateSection = (LinearLayout) findViewById(R.id.layoutFeedInTariffRateSection);
        editTextTariff = (MaterialEditText) findViewById(R.id.editTextTariff);
        textViewUnitIndicator = (TextView) findViewById(R.id.textViewUnitIndicator);
        textViewUnitIndicator.setText(Utils.getCurrencySymbol() + getResources().getString(R.string.unit_perKiloWattHour));

        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, solarPricingDisplayArray);

        listViewSolarPricing.setAdapter(arrayAdapter);
        // Row 0 is checked by default and changes only if the passed name matches another id.
        listViewSolarPricing.setItemChecked(0, true);

        layoutFeedInTariffRateSection.setVisibility(View.GONE);

        if(generationBillingType != null)
        {
            // The rate is prefilled even when the rate field stays hidden; saving checks it only
            // while its row is shown.
            editTextTariff.setText("" + generationBillingType.score);
            for (int index = 0; index < solarPricingIdArray.length; ++index) {
                if (generationBillingType.name.equalsIgnoreCase(solarPricingIdArray[index])) {
                    listViewSolarPricing.setItemChecked(index, true);
                    // A match at row 0 keeps the tariff hidden, and a match at row 1 shows it. A
                    // name matching no id leaves row 0 checked.
                    layoutFeedInTariffRateSection.setVisibility(index <= 0 ? View.GONE : View.VISIBLE);
                    break;
                }
            }
        }

        listViewSolarPricing.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing feed-in shows and fades in the tariff section. Choosing net
                        // metering fades it out and hides the keyboard, since no tariff is entered
                        // for it.
                        if(position > 0)
                        {
                            layoutFeedInTariffRateSection.setVisibility(View.VISIBLE);
                            CustomAnimation.fadeInOut(layoutFeedInTariffRateSection, CustomAnimation.AnimationType.FADE_IN);
                        }
                        else
                        {
                            CustomAnimation.fadeInOut(layoutFeedInTariffRateSection, CustomAnimation.AnimationType.FADE_OUT);
                            Utils.hideKeyboard(currentActivity);
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CurrentData.resumeDataRefresh();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        CurrentData.pauseDataRefresh();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed()
    {
        // Back saves instead of closing, so a validation error keeps the screen open with the
        // field error shown.
        saveGenerationBilling();
    }

    private void saveGenerationBilling()
    {
        // Both arrays are indexed by the same checked position, giving the stored id and the label
        // returned to the caller.
        final String newType = solarPricingIdArray[listViewSolarPricing.getCheckedItemPosition()];
        final String newTypeName = solarPricingDisplayArray[listViewSolarPricing.getCheckedItemPosition()];

        boolean hasError = false;

        String tariff = editTextTariff.getText().toString().trim();
        // Whether a tariff is needed depends on the checked row, not on the section's current
        // visibility.
        boolean tariffShown = listViewSolarPricing.getCheckedItemPosition() > 0;
        if(tariffShown && tariff.isEmpty())
        {
            editTextTariff.setError(context.getResources().getString(R.string.error_field_empty));
            hasError = true;
        }

        Double costPerKWH = null;
        try
        {
            // Net metering always stores 0.0 and ignores any text left in the tariff field.
            costPerKWH = tariffShown ? Double.parseDouble(tariff) : 0.0;
        }
        catch(NumberFormatException nfe)
        {
            editTextTariff.setError(context.getResources().getString(R.string.error_invalid_number));
            hasError = true;
        }

        // costPerKWH stays null when parsing failed, so the range check is skipped then. The
        // accepted range is 0 to 10000 inclusive, the same as the incentive screen.
        if(costPerKWH != null && (costPerKWH < 0 || costPerKWH > 10000))
        {
            editTextTariff.setError(String.format(context.getResources().getString(R.string.error_range_genericField), Utils.getCurrencySymbol(), 0, Utils.getCurrencySymbol(), 10000));
            hasError = true;
        }

        if(hasError)
        {
            return;
        }
        else
        {
            // The stored value pairs the billing id with its rate, for example feedInConGen with
            // 0.25.
            final Location.NameScore solarBilling = new Location.NameScore(newType, costPerKWH);

            final ProgressDialog progressDialog = ProgressDialog.show(this, "", context.getResources().getString(R.string.saving_field), true);


            CurrentData.updateLocation(context, Configs.sensorId, "solarBilling", solarBilling, new CurrentData.LocationUpdateCallback()
            {
                @Override
                public void onUpdateFinished(boolean success)
                {
                    progressDialog.dismiss();
                    if(success)
                    {
                        Intent result = getIntent();
                        // The result carries the display label as a String under the key that
                        // carried a NameScore on the way in.
                        result.putExtra("FIELD_GENERATION_BILLING", newTypeName);
                        setResult(RESULT_SOLAR_PRICING_CHANGED, result);
                        finish();
                    }
                    else
                    {
                        finish();
                    }
                    // Refresh flags are set after the finish call in both outcomes, so cloud data
                    // is refetched even when the update failed.
                    CurrentData.dailyCons.flagForceUpdate();
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.refreshCloudData();
                }
            });
        }
    }

}
