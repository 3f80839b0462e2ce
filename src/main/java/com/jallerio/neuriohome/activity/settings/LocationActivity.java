/*
 * Settings screen that shows the current location's name, time zone, billing plan, prices, solar
 * details and lab options, and opens a sub-screen to edit each of them. onCreate binds the views
 * and installs click listeners that start sub-activities with numbered request codes. It then
 * takes the location from CurrentData or the saved state, creates the shared
 * TieredPricingStateMachine singleton from the billing type, and calls populateInfo to fill the
 * views. onActivityResult writes a returned value straight into its text view, or else reloads the
 * location and repopulates. When the state machine is not in good state, its plan values are shown
 * instead of the location's, and back asks whether to discard them.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.activity.settings.HomeInfo.HomeInfoActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;

import java.util.TimeZone;

/**
 * The screen depends on the static TieredPricingStateMachine singleton, which it creates in
 * onCreate and destroys on back or discard. Sub-screens opened from here read and change that
 * singleton too, so its plan type and tier count can differ from the stored location until the
 * location is reloaded.
 */
public class LocationActivity extends JallerioActivity {

    private static final String TAG = LocationActivity.class.getName();
    /**
     * Kept so the anonymous listeners below can reach the activity for intents, dialogs and
     * resources, since inside them "this" is the listener.
     */
    private Context context = this;

    /**
     * Extra keys shared with the sub-screens. The same key is used both to pass the current value
     * out and to read the edited value back in onActivityResult. For example, RESULT_ELEC_PRICE
     * carries Configs.energyRate out and a double back.
     */
    public static final String RESULT_BILLING_CYCLE_START_DAY = "result_billing_cycle_start_day";
    public static final String RESULT_FIXED_CHARGE = "result_fixed_charge";
    public static final String RESULT_ELEC_PRICE = "result_elec_price";
    public static final String RESULT_MONTHLY_BUDGET = "result_monthly_budget";
    public static final String RESULT_TAX = "result_tax";
    public static final String RESULT_LOCATION_NAME = "result_location_name";
    public static final String RESULT_HOME_INFO = "result_home_info";
    public static final String RESULT_NUM_OF_TIERS = "result_num_of_tier";
    public static final String RESULT_STATE_MACHINE_NUM_OF_TIERS = "result_state_machine_num_of_tier";
    public static final String RESULT_STATE_MACHINE_CHANGE_TIER_DETAIL = "result_state_machine_tier_detail";

    /**
     * Result codes the sub-screens are expected to set. RESULT_LOCATION_EDITED,
     * RESULT_CHANGE_SUCCESS and RESULT_LOCATION_NAME_CHANGED all equal 1, and the other two equal
     * 0, so a check against any of the 1s accepts the same results.
     */
    public static final int RESULT_LOCATION_EDITED = 1;
    public static final int RESULT_LOCATION_NOT_EDITED = 0;
    public static final int RESULT_CHANGE_FAILURE = 0;
    public static final int RESULT_CHANGE_SUCCESS = 1;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Codes 7, 8,
     * 9, 10 and 13 have no case there, so on return they fall to the default branch, which reloads
     * the location and repopulates whatever the result code is.
     */
    private static final int REQUEST_CHANGE_BILLING_CYCLE = 1;
    private static final int REQUEST_CHANGE_FIXED_CHARGE = 2;
    private static final int REQUEST_CHANGE_ELEC_PRICE = 3;
    private static final int REQUEST_CHANGE_TAX = 4;
    private static final int REQUEST_CHANGE_LOCATION_NAME = 5;
    private static final int REQUEST_CHANGE_TIMEZONE = 6;
    private static final int REQUEST_CHANGE_NUM_OF_TIERS = 7;
    private static final int REQUEST_CHANGE_TIER_DETAIL = 8;
    private static final int REQUEST_CHANGE_ENERGY_RATES = 9;
    private static final int REQUEST_CHANGE_HOME_INFO = 10;
    private static final int REQUEST_ALWAYSON_TARGET = 11;
    private static final int REQUEST_CHANGE_MONTHLY_BUDGET = 12;
    private static final int REQUEST_EDIT_TIME_OF_USE = 13;
    private static final int REQUEST_CHANGE_SOLAR_PRICING = 14;
    private static final int REQUEST_CHANGE_SOLAR_SERVICE_MODEL = 15;
    private static final int REQUEST_CHANGE_SOLAR_INCENTIVE = 16;

    /**
     * The plan type request uses 0, which no other request code here shares, so its switch case
     * never catches results from other sub-screens.
     */
    private static final int REQUEST_CHANGE_PLAN_TYPE = 0;

    /**
     * Shares the value 1 with RESULT_LOCATION_EDITED; only the location name case in
     * onActivityResult compares against this name.
     */
    public static final int RESULT_LOCATION_NAME_CHANGED = 1;

    private RelativeLayout layoutLocationName;
    private RelativeLayout layoutTimeZone;
    private RelativeLayout layoutBillingCycle;
    private RelativeLayout layoutFixedCharge;
    private RelativeLayout layoutElecPrice;
    private RelativeLayout layoutMonthlyBudget;
    private RelativeLayout layoutTax;
    private RelativeLayout layoutGridTieIn;
    private RelativeLayout layoutProfile;
    private RelativeLayout layoutPlanType;
    private RelativeLayout layoutNumOfTiers;
    private RelativeLayout layoutTierDetails;
    private RelativeLayout layoutEnergyRates;
    private RelativeLayout layoutAlwaysOn;
    private RelativeLayout layoutTimeOfUse;
    private RelativeLayout layoutSolarProvider;
    private RelativeLayout layoutIncentive;
    private RelativeLayout layoutApplianceProfile;
    private RelativeLayout layoutShowEvents;
    private LinearLayout layoutFixedPlan;
    private LinearLayout layoutTieredPlan;
    private LinearLayout layoutSolarInfo;
    private LinearLayout layoutSensorConfig;
    private Button buttonNumOfTiers;
    private Button buttonTierDetail;
    private Button buttonEnergyRates;
    private Button buttonResetData;

    private TextView textViewCurrentLocationName;
    private TextView textViewCurrentTimeZone;
    private TextView textViewAlwaysOnTarget;
    private TextView textViewCurrentTou;
    private TextView textViewLabs;

    private TextView textViewFixedChargePerCycle;
    private TextView textViewBillingCycleStartDay;
    private TextView textViewElecPriceLabel;
    private TextView textViewElectricityPrice;
    private TextView textViewMonthlyBudget;
    private TextView textViewNumOfTiers;
    private TextView textViewTierDetails;
    private TextView textViewEnergyRates;
    private TextView textViewTax;
    private TextView textViewPlanType;

    private TextView textViewGridTieIn;
    private TextView textViewIncentive;
    private TextView textViewSolarProvider;
    private Switch switchShowEvents;


    /**
     * The location currently shown. It starts null, comes from CurrentData in onCreate, and is
     * refreshed by the refresh listener and by the default result branch. It is saved under
     * "SELF_LOCATION" so a recreated activity can fall back to it.
     */
    private Location location = null;
    /**
     * Guards populateInfo so that repeated calls while no location exists show at most one
     * no-location dialog. It is set true once shown and false when its OK button is pressed.
     */
    private boolean isShowingNoLocationAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);
        // Runs before the view setup below, which reads Configs values such as energyRate, budget,
        // billingCycleDay and showEventsTab.
        Utils.readPreferences(this);

        setTopBarTitle(getResources().getString(R.string.action_location_edit), FontSize.FONT_REGULAR);

        layoutLocationName = (RelativeLayout) findViewById(R.id.layoutLocationName);
        layoutTimeZone = (RelativeLayout) findViewById(R.id.layoutTimeZone);
        layoutProfile = (RelativeLayout) findViewById(R.id.layoutHomeInfo);
        layoutSensorConfig = (LinearLayout) findViewById(R.id.layoutSensorConfig);
        layoutPlanType = (RelativeLayout) findViewById(R.id.layoutPlanType);
        layoutFixedPlan = (LinearLayout) findViewById(R.id.layoutFixedPlan);
        layoutTieredPlan = (LinearLayout) findViewById(R.id.layoutTieredPlan);
        layoutTimeOfUse = (RelativeLayout) findViewById(R.id.layoutTimeOfUse);
        layoutSolarInfo = (LinearLayout) findViewById(R.id.layoutSolarInfo);
        layoutBillingCycle = (RelativeLayout) findViewById(R.id.layoutBillingCycle);
        layoutFixedCharge = (RelativeLayout) findViewById(R.id.layoutFixedCharge);
        layoutElecPrice = (RelativeLayout) findViewById(R.id.layoutElecPrice);
        layoutMonthlyBudget = (RelativeLayout) findViewById(R.id.layoutMonthlyBudget);
        layoutTax = (RelativeLayout) findViewById(R.id.layoutTax);
        layoutNumOfTiers = (RelativeLayout) findViewById(R.id.layoutNumOfTiers);
        layoutTierDetails = (RelativeLayout) findViewById(R.id.layoutTierDetails);
        layoutEnergyRates = (RelativeLayout) findViewById(R.id.layoutEnergyRates);
        layoutAlwaysOn = (RelativeLayout) findViewById(R.id.layoutAlwaysOn);

        // solar
        layoutSolarProvider = (RelativeLayout) findViewById(R.id.layoutSolarProvider);
        layoutIncentive = (RelativeLayout) findViewById(R.id.layoutIncentive);
        layoutGridTieIn = (RelativeLayout) findViewById(R.id.layoutGridTieIn);

        // labs
        layoutApplianceProfile = (RelativeLayout) findViewById(R.id.layoutApplianceProfile);
        layoutShowEvents = (RelativeLayout) findViewById(R.id.layoutShowEvents);

        textViewCurrentLocationName = (TextView) findViewById(R.id.textViewCurrentLocationName);
        textViewCurrentTimeZone = (TextView) findViewById(R.id.textViewCurrentTimeZone);
        textViewAlwaysOnTarget = (TextView) findViewById(R.id.textViewAlwaysOnTarget);
        buttonNumOfTiers = (Button) findViewById(R.id.buttonNumOfTiers);
        buttonTierDetail = (Button) findViewById(R.id.buttonTierDetail);
        buttonEnergyRates = (Button) findViewById(R.id.buttonEnergyRates);
        switchShowEvents = (Switch) findViewById(R.id.switchShowEvents);

        // solar
        textViewFixedChargePerCycle = (TextView) findViewById(R.id.textViewFixedChargePerCycle);
        textViewSolarProvider = (TextView) findViewById(R.id.textViewSolarProvider);
        textViewIncentive = (TextView) findViewById(R.id.textViewIncentive);
        textViewGridTieIn = (TextView) findViewById(R.id.textViewGridTieIn);

        textViewPlanType = (TextView) findViewById(R.id.textViewPlanType);
        textViewBillingCycleStartDay = (TextView) findViewById(R.id.textViewBillingCycleStartDay);
        textViewElecPriceLabel = (TextView) findViewById(R.id.textViewElecPriceLabel);
        // The electricity price label embeds the currency symbol followed by the per-kilowatt-hour
        // unit into the label's format string, so the label reflects the unit used in the value
        // shown under it.
        textViewElecPriceLabel.setText(String.format(getString(R.string.fieldLabel_electricityPrice),
                Utils.getCurrencySymbol() + getString(R.string.unit_perKiloWattHour)));
        textViewElectricityPrice = (TextView) findViewById(R.id.textViewElectricityPrice);
        textViewMonthlyBudget = (TextView) findViewById(R.id.textViewMonthlyBudget);
        textViewNumOfTiers = (TextView) findViewById(R.id.textViewNumOfTiers);
        textViewTierDetails = (TextView) findViewById(R.id.textViewTierDetails);
        textViewEnergyRates = (TextView) findViewById(R.id.textViewEnergyRates);
        textViewTax = (TextView) findViewById(R.id.textViewTax);
        textViewCurrentTou = (TextView) findViewById(R.id.textViewCurrentTou);
        textViewLabs= (TextView) findViewById(R.id.textViewLabs);
        buttonResetData = (Button) findViewById(R.id.buttonResetData);


        Utils.hideKeyboard(this);

        // Every navigation listener follows the same pattern. It builds an intent, adds the
        // current value where the sub-screen needs one, starts the sub-screen for a result with
        // its own request code, and plays the right-to-left slide that finish reverses.
        layoutLocationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocationNameActivity.class);
                // The name screen is given the plan type key with "notset" rather than an actual
                // plan type.
                intent.putExtra("FIELD_PLANTYPE", "notset");
                startActivityForResult(intent, REQUEST_CHANGE_LOCATION_NAME);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TimeZoneActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_TIMEZONE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        // Home info returns with REQUEST_CHANGE_HOME_INFO (10), which has no own case, so its
        // return reloads the location and runs populateInfo.
        layoutProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomeInfoActivity.class);
                intent.putExtra(LocationActivity.RESULT_HOME_INFO, "notset");
                startActivityForResult(intent, REQUEST_CHANGE_HOME_INFO);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        // Appliance profile is started without a request code, so its return never reaches
        // onActivityResult.
        layoutApplianceProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ApplianceProfileActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        // The current always-on target is read from CurrentData for the active sensor and handed
        // over, so the target screen starts from the stored value.
        layoutAlwaysOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alwaysOnTargetIntent = new Intent(context, AlwaysOnTargetActivity.class);

                // Pass the current AlwaysOnTarget value to the AlwaysOnTargetActivity
                alwaysOnTargetIntent.putExtra("FIELD_ALWAYSON_TARGET", CurrentData.getAlwaysOnTarget(Configs.sensorId));

                startActivityForResult(alwaysOnTargetIntent, REQUEST_ALWAYSON_TARGET);
                overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // The solar section is shown only when CurrentData reports solar for the active sensor; it
        // is set once here and not revisited in populateInfo.
        layoutSolarInfo.setVisibility(CurrentData.isSolar(Configs.sensorId) ? View.VISIBLE : View.GONE);

        String ipAddress = CurrentData.getSensorIpAddressCurrentLocation(Configs.sensorId);
        // Sensor configuration is offered only when the sensor has a non-empty IP address.
        // populateInfo repeats this check on every refresh.
        layoutSensorConfig.setVisibility( ipAddress==null || ipAddress.isEmpty() ? View.GONE : View.VISIBLE );
        layoutSensorConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The IP is read again at click time, since a refresh may have changed or cleared
                // it after the visibility was set. Nothing opens when it is now null or empty.
                String ip = CurrentData.getSensorIpAddressCurrentLocation(Configs.sensorId);
                if( ip != null && !ip.isEmpty() ) {
                    // The sensor_config_url resource is a format string whose placeholder receives
                    // the IP address, and the resulting URL is opened through Utils.goToUrl.
                    Utils.goToUrl(context, String.format(getResources().getString(R.string.sensor_config_url), ip));
                }
            }
        });

        // solar
        layoutSolarProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SolarProviderActivity.class);
                // Passes the location's current solar service object so the provider screen can
                // start from it; it reads the location field as it stands at click time.
                intent.putExtra("FILED_SOLAR_SERVICE", location.solarServiceCost);
                startActivityForResult(intent, REQUEST_CHANGE_SOLAR_SERVICE_MODEL);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutIncentive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SolarIncentiveActivity.class);
                intent.putExtra("FILED_SOLAR_INCENTIVE", location.solarIncentive);
                startActivityForResult(intent, REQUEST_CHANGE_SOLAR_INCENTIVE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutGridTieIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SolarPricingActivity.class);
                // Passes the location's solar billing object; the pricing screen later returns a
                // plain string under the same key.
                intent.putExtra("FIELD_GENERATION_BILLING", location.solarBilling);
                startActivityForResult(intent, REQUEST_CHANGE_SOLAR_PRICING);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutBillingCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BillingCycleActivity.class);
                // Passes the billing day from Configs rather than from the location, although
                // populateInfo shows the location's value when one is loaded.
                intent.putExtra(RESULT_BILLING_CYCLE_START_DAY, Configs.billingCycleDay);
                startActivityForResult(intent, REQUEST_CHANGE_BILLING_CYCLE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        layoutFixedCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FixedChargeActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_FIXED_CHARGE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        layoutTimeOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TimeOfUseActivity.class);
                // The whole Location object is passed to the time of use screen, which returns
                // under code 13 and so triggers a reload through the default branch.
                intent.putExtra("SELF_LOCATION", location);
                startActivityForResult(intent, REQUEST_EDIT_TIME_OF_USE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutElecPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ElectricityPriceActivity.class);
                intent.putExtra(RESULT_ELEC_PRICE, Configs.energyRate);
                startActivityForResult(intent, REQUEST_CHANGE_ELEC_PRICE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        layoutMonthlyBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MonthlyBudgetActivity.class);
                intent.putExtra(RESULT_MONTHLY_BUDGET, Configs.budget);
                startActivityForResult(intent, REQUEST_CHANGE_MONTHLY_BUDGET);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        layoutTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaxActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_TAX);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // The plan type screen is seeded with the plan that is currently in effect for the user,
        // chosen in order of precedence.
        layoutPlanType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlanTypeActivity.class);
                String planType;

                // A state machine that is not in good state holds a pending plan choice, so its
                // plan type wins over the saved billing type. Otherwise the location's billing
                // type is used, and "flat" is the fallback when there is no location or billing
                // type.
                if(TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                    planType = TieredPricingStateMachine.getInstance().getPlanType();
                }
                else if(location != null && location.billingType != null) {
                    planType = location.billingType;
                }
                else {
                    planType = "flat";
                }

                intent.putExtra("FIELD_PLANTYPE", planType);
                startActivityForResult(intent, REQUEST_CHANGE_PLAN_TYPE);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // The tier count screen is seeded with the tier count now in effect, following the same
        // precedence as the plan type.
        layoutNumOfTiers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NumOfTierActivity.class);
                int oldNumberOfTiers;
                // No location means 0 tiers. A pending state machine supplies its own count.
                // Otherwise the count is the number of saved pricing tiers, so a location with
                // three tiers passes 3.
                if(location == null) {
                    oldNumberOfTiers = 0;
                }
                else if(TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                    oldNumberOfTiers = TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue();
                }
                else {
                    oldNumberOfTiers = location.pricingTiers.length;
                }

                intent.putExtra(RESULT_NUM_OF_TIERS, oldNumberOfTiers);

                startActivityForResult(intent, REQUEST_CHANGE_NUM_OF_TIERS);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // The location comes from CurrentData first. The saved-state copy is used only when
        // CurrentData has none, for example after the activity was recreated before the data was
        // loaded again.
        this.location = CurrentData.getLocation(Configs.sensorId);
        if (location == null && savedInstanceState != null) {
            this.location = (Location) savedInstanceState.getSerializable("SELF_LOCATION");
        }

        // labs
        switchShowEvents.setChecked( Configs.showEventsTab != null && Configs.showEventsTab );
        // The lab toggle is written straight into Configs and stored at once, so no result needs
        // to be passed back. A null showEventsTab was shown as unchecked above.
        switchShowEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Configs.showEventsTab = isChecked;
                Utils.storePreferences(context);
            }
        });

        // Starts the shared state machine from the saved billing type, or from "flat" when there
        // is no location. It must run before populateInfo, which reads the instance and may call
        // setNumberOfTiers on it.
        TieredPricingStateMachine.createInstance(getApplicationContext(), location != null ? location.billingType : "flat");
        // Marks the time-of-use periods as set up only when the location, its timeOfUsePricing and
        // that object's pricingPeriods are all non-null; any missing link gives false.
        TieredPricingStateMachine.getInstance().setArePeriodsSetUp(location == null || location.timeOfUsePricing == null || location.timeOfUsePricing.pricingPeriods == null ? false : true);


        // Resetting historical data is confirmed through a dialog that can be cancelled. Only the
        // Yes button calls CurrentData.resetHistoricalData, with the id of the location shown on
        // this screen.
        buttonResetData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.dialog_warning_title))
                        .setMessage(getResources().getString(R.string.reset_data_warning))
                        .setCancelable(true)
                        .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CurrentData.resetHistoricalData(context, location.id);
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });



        // Fills every view from the location chosen above. This must come after the state machine
        // is created, because populateInfo branches on its state.
        populateInfo();

    }

    /**
     * Used when the saved tiers are complete. The tier details screen opens with no extras, and
     * the energy rates screen gets the plan type key with "notset", so both work from their own
     * stored data.
     */
    public void initOnClickListenersForTieredSection() {
        layoutTierDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TierDetailActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_TIER_DETAIL);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
        layoutEnergyRates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnergyRateActivity.class);
                intent.putExtra("FIELD_PLANTYPE", "notset");
                startActivityForResult(intent, REQUEST_CHANGE_ENERGY_RATES);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
    }

    /**
     * In spite of its name, this installs listeners rather than removing them. The new listeners
     * pass the state machine's tier count, and where possible its consumption list, so the
     * sub-screens edit the pending tiers instead of the saved ones.
     */
    public void disableOnClickListenersForTieredSection() {
        layoutTierDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TierDetailActivity.class);
                // The tier count is passed as the state machine's boxed number under
                // RESULT_STATE_MACHINE_NUM_OF_TIERS.
                intent.putExtra(RESULT_STATE_MACHINE_NUM_OF_TIERS, TieredPricingStateMachine.getInstance().getNumberOfTiers());

                // The consumption list is attached only when it exists and has one entry per tier.
                // For example, with 3 tiers and a list of 2 entries nothing is attached, and the
                // details screen starts empty.
                if(TieredPricingStateMachine.getInstance().getTieredConsumptionList() != null && TieredPricingStateMachine.getInstance().getTieredConsumptionList().size() == TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue()) {
                    Bundle b = new Bundle();
                    b.putSerializable(RESULT_STATE_MACHINE_CHANGE_TIER_DETAIL, TieredPricingStateMachine.getInstance().getTieredConsumptionList());
                    intent.putExtras(b);
                }


                startActivityForResult(intent, REQUEST_CHANGE_TIER_DETAIL);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // Energy rates get only the pending tier count, with no rate list.
        layoutEnergyRates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnergyRateActivity.class);
                intent.putExtra(LocationActivity.RESULT_STATE_MACHINE_NUM_OF_TIERS, TieredPricingStateMachine.getInstance().getNumberOfTiers());
                startActivityForResult(intent, REQUEST_CHANGE_ENERGY_RATES);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
    }

    /**
     * Renders every section from the location field and from the state machine, and re-installs
     * the tiered listeners that fit. It is called from onCreate, from the user-info refresh and
     * from the default result branch, so every step must be safe to repeat.
     */
    private void populateInfo() {

        // Holds the user's locations when the user info is valid, and null otherwise.
        Location[] locations = CurrentData.userInfo.isDataValid() ? CurrentData.userInfo.getResource().locations : null;

        if(location != null) {
            // The appliance profile, show-events row and labs header are visible only when isPro
            // is non-null and true; a null answer hides them like false.
            Boolean isPro = CurrentData.isPro(Configs.sensorId);
            layoutApplianceProfile.setVisibility( isPro != null && isPro ? View.VISIBLE : View.GONE );
            layoutShowEvents.setVisibility( isPro != null && isPro ? View.VISIBLE : View.GONE );
            textViewLabs.setVisibility( isPro != null && isPro ? View.VISIBLE : View.GONE );

            // The price is shown by appending it to an empty string, so a rate of 0.15 shows as
            // "0.15" with no currency or rounding.
            textViewElectricityPrice.setText(location.energyRate+"");
            // The budget is appended to the format string itself and the currency symbol fills the
            // %s, so a budget of 120.0 with symbol "$" shows "$120.0". The budget is read from
            // Configs, not from the location.
            textViewMonthlyBudget.setText(String.format("%s" + Configs.budget,
                    Utils.getCurrencySymbol()));
            // The always-on target is written only when it is zero or more. A negative value
            // leaves the text unchanged.
            if(CurrentData.getAlwaysOnTarget(Configs.sensorId) >= 0) {
                textViewAlwaysOnTarget.setText(CurrentData.getAlwaysOnTarget(Configs.sensorId) + " " + getResources().getString(R.string.units_watts_short));
            }

            // A billing day outside 1 to 31, or null, shows as empty text. For example, 15 shows
            // "15", while 0 or 32 shows "".
            textViewBillingCycleStartDay.setText(billingDateValid( location.billingCycleDay ) ? location.billingCycleDay+"" : "");
            // Names over 30 characters are cut to fit. A 40-character name becomes its first 27
            // characters plus "...", which is 30 characters, while a name of exactly 30 is shown
            // whole.
            if(location.name.length() > 30) {
                textViewCurrentLocationName.setText(location.name.substring(0,27) + "...");
            } else {
                textViewCurrentLocationName.setText(location.name);
            }
            // The fixed charge is shown with the currency symbol and two decimals, so 12.5 becomes
            // "$12.50".
            textViewFixedChargePerCycle.setText(String.format("%s%.2f",
                    Utils.getCurrencySymbol(), location.fixedCharge));
            // The stored time zone id is turned into a TimeZone and shown through JallerioTime's
            // full name.
            TimeZone tz = TimeZone.getTimeZone(location.timezone);
            textViewCurrentTimeZone.setText(JallerioTime.getTimeZoneFullname(tz));
            // The tax rate is shown with two decimals and a literal percent sign, so 7.5 shows
            // "7.50%".
            textViewTax.setText(String.format("%.2f%%", location.taxRate));

            // Records this location, along with the user's name or "" when user info is invalid,
            // as the last location, and stores preferences. This repeats on every refresh.
            Configs.setLastLocation(location, CurrentData.userInfo.isDataValid() ? CurrentData.userInfo.getResource().name : "");
            Utils.storePreferences(context);

            // solar stuff
            if( location.solarServiceCost != null ) {
                setSolarService(location.solarServiceCost);
            }

            // The incentive is shown as currency symbol, raw value and per-kWh unit, with no
            // rounding. It is skipped when null, which leaves the previous text in place.
            if( location.solarIncentive != null ) {
                textViewIncentive.setText(Utils.getCurrencySymbol() +
                        location.solarIncentive + context.getResources().getString(R.string.unit_perKiloWattHour));
            }

            // Only the billing names "netMetering", "feedInImpExp" and "feedInConGen" have labels.
            // Any other name sets the text to empty.
            if( location.solarBilling != null ) {
                String billingLabel = "";
                if( location.solarBilling.name.equals("netMetering") ) {
                    billingLabel = context.getResources().getString(R.string.solar_pricing_net);
                } else if( location.solarBilling.name.equals("feedInImpExp") ) {
                    billingLabel = context.getResources().getString(R.string.solar_pricing_feedInImpExp);
                } else if( location.solarBilling.name.equals("feedInConGen") ) {
                    billingLabel = context.getResources().getString(R.string.solar_pricing_feedInConGen);
                }
                textViewGridTieIn.setText( billingLabel );
            }

            // Re-evaluates sensor config visibility, since the IP can change between refreshes.
            String ipAddress = CurrentData.getSensorIpAddressCurrentLocation(Configs.sensorId);
            layoutSensorConfig.setVisibility( ipAddress==null || ipAddress.isEmpty() ? View.GONE : View.VISIBLE );

            // Read here but never used further down in this method.
            Location.PricingTier[] pricingTiers = location.pricingTiers;

            // The saved location decides the plan views when there is no state machine or it is in
            // good state. Otherwise the state machine's pending plan is shown.
            if(TieredPricingStateMachine.getInstance() == null || (TieredPricingStateMachine.getInstance() != null && TieredPricingStateMachine.getInstance().isInstanceInGoodState())) {
                // The billing type is compared with three exact strings. A type matching none of
                // them leaves the plan rows and plan type text as they were.
                boolean isFlat = location.billingType.equals("flat");
                boolean isTiered = location.billingType.equals("tiered");
                boolean isTou = location.billingType.equals("timeOfUse");
                // Display the flat plan part of the billing view
                if (isFlat) {
                    textViewPlanType.setText(context.getResources().getString(R.string.plan_type_flat));
                    layoutFixedPlan.setVisibility(View.VISIBLE);
                    layoutTieredPlan.setVisibility(View.GONE);
                    layoutTimeOfUse.setVisibility(View.GONE);
                    textViewNumOfTiers.setText("");
                }
                // Display the tiered plan part of the billing view
                else if (isTiered) {
                    textViewPlanType.setText(context.getResources().getString(R.string.plan_type_tiered));
                    layoutFixedPlan.setVisibility(View.GONE);
                    layoutTieredPlan.setVisibility(View.VISIBLE);
                    layoutTimeOfUse.setVisibility(View.GONE);
                }
                // Display the Time of Use plan part of the billing view
                else if (isTou) {
                    textViewPlanType.setText(context.getResources().getString(R.string.plan_type_timeOfUse));
                    layoutFixedPlan.setVisibility(View.GONE);
                    layoutTieredPlan.setVisibility(View.GONE);
                    layoutTimeOfUse.setVisibility(View.VISIBLE);
                    textViewCurrentTou.setText(getResources().getString(R.string.status_allSet));
                    textViewCurrentTou.setTextColor(context.getResources().getColor(R.color.generacDarkGray));
                }

                // For tiered plans the tier rows depend on Configs.numOfTiers, not on the
                // location's pricingTiers array.
                if (isTiered) {
                    // A positive configured tier count means the tiers are complete. The rows show
                    // gray "all set" text and use the listeners that do not hand over state
                    // machine data.
                    if (Configs.numOfTiers.intValue() > 0) {
                        if (TieredPricingStateMachine.getInstance() == null ||
                                (TieredPricingStateMachine.getInstance() != null && TieredPricingStateMachine.getInstance().isInstanceInGoodState())) {
                            textViewNumOfTiers.setTextColor(getResources().getColor(R.color.generacDarkGray));
                            textViewEnergyRates.setTextColor(getResources().getColor(R.color.generacDarkGray));
                            textViewTierDetails.setTextColor(getResources().getColor(R.color.generacDarkGray));

                            textViewNumOfTiers.setText(Integer.toString(Configs.numOfTiers));
                            textViewTierDetails.setText(getResources().getString(R.string.status_allSet));
                            textViewEnergyRates.setText(getResources().getString(R.string.status_allSet));
                            this.initOnClickListenersForTieredSection();

                        }
                    } else {
                        // With no configured tiers, setNumberOfTiers(0, 2) is called on the state
                        // machine, and the count the state machine then reports is shown. The
                        // details and rates rows are marked red "not set", and the listeners that
                        // pass state machine data are installed.
                        TieredPricingStateMachine.getInstance().setNumberOfTiers(0, 2);
                        textViewNumOfTiers.setText(Integer.toString(TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue()));
                        textViewTierDetails.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                        textViewEnergyRates.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                        textViewTierDetails.setText(getResources().getString(R.string.status_notSet));
                        textViewEnergyRates.setText(getResources().getString(R.string.status_notSet));
                        disableOnClickListenersForTieredSection();
                    }
                }
            }
            else if(TieredPricingStateMachine.getInstance() != null){
                String planType = TieredPricingStateMachine.getInstance().getPlanType();
                // The tier rows are redrawn only for a pending tiered plan whose tier count is
                // higher than the configured one. For example, 3 pending against 2 configured
                // redraws them, while 2 against 2 leaves them unchanged.
                boolean isTiered = planType.equals("tiered");
                boolean isTou = planType.equals("timeOfUse");

                // Display the tiered plan part of the billing view
                if (isTiered && TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue() > Configs.numOfTiers.intValue()) {

                    textViewNumOfTiers.setText(Integer.toString(TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue()));

                    // The details and rates rows are each marked by their own validity check, so
                    // details can read "all set" while rates read "not set".
                    if (!TieredPricingStateMachine.getInstance().isTierConsumptionListValid()) {
                        textViewTierDetails.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                        textViewTierDetails.setText(getResources().getString(R.string.status_notSet));

                    } else {
                        textViewTierDetails.setTextColor(getResources().getColor(R.color.generacDarkGray));
                        textViewTierDetails.setText(getResources().getString(R.string.status_allSet));

                    }

                    if (!TieredPricingStateMachine.getInstance().isTierEnergyRateListValid()) {
                        textViewEnergyRates.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                        textViewEnergyRates.setText(getResources().getString(R.string.status_notSet));
                    }
                    else {
                        textViewEnergyRates.setTextColor(getResources().getColor(R.color.generacDarkGray));
                        textViewEnergyRates.setText(getResources().getString(R.string.status_allSet));
                    }

                    // Keeps the listeners that carry the pending tier count, so the sub-screens
                    // keep editing the pending tiers.
                    disableOnClickListenersForTieredSection();
                }

                // A pending time-of-use plan always shows its row as red "not set" until the state
                // machine returns to good state.
                if (isTou) {
                    textViewCurrentTou.setText(getResources().getString(R.string.status_notSet));
                    textViewCurrentTou.setTextColor(context.getResources().getColor(R.color.jallerioAlertRed));

                }

            }


        } else {
            // Without a location, the price and budget fall back to Configs, but only when an
            // energy rate exists. The budget uses the same format-string concatenation as above.
            if(Configs.energyRate != null){
                textViewElectricityPrice.setText(Configs.energyRate + "");
                textViewMonthlyBudget.setText(String.format("%s" + Configs.budget,
                        Utils.getCurrencySymbol()));
            }
            if(Configs.billingCycleDay != null){
                textViewBillingCycleStartDay.setText( billingDateValid( Configs.billingCycleDay ) ? Configs.billingCycleDay+"" : "" );
            }
            // The fixed charge falls back to zero in the two-decimal currency format, for example
            // "$0.00".
            textViewFixedChargePerCycle.setText(String.format("%s%.2f",
                    Utils.getCurrencySymbol(), Float.valueOf(0f)));
            // The no-location dialog cannot be cancelled and is skipped while the activity is
            // finishing or while one is already showing.
            if(!isFinishing() && ! isShowingNoLocationAlert) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.dialog_warning_title))
                        .setMessage(getResources().getString(R.string.dialog_warning_messsage))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            // Pressing OK clears the flag and closes the screen, so a missing
                            // location always ends the visit.
                            public void onClick(DialogInterface dialog, int id) {
                                isShowingNoLocationAlert = false;
                                finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                isShowingNoLocationAlert = true;
            }
        }
    }

    /**
     * Saves the location under the key that onCreate reads as its fallback. It is stored through
     * putSerializable, so Location must be Serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SELF_LOCATION", location);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops listening for user-info refreshes and pauses the shared data refresh while the screen
     * is hidden. onResume reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CurrentData.userInfo.removeRefreshListener(userInfoRefreshListener);
        CurrentData.dataRefreshRunnable.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the listener again on each resume, so refreshes that happen while the screen
        // is visible repopulate it.
        CurrentData.userInfo.addRefreshListener(userInfoRefreshListener);
        CurrentData.dataRefreshRunnable.resume();

        // Reports a page visit under the fixed name "LocationActivity" on every resume.
        Analytics.pageVisit("LocationActivity");
    }

    /**
     * A single listener instance, so the same object is added in onResume and removed in onPause.
     */
    private TimedResource.OnDataRefreshListener userInfoRefreshListener =
            new TimedResource.OnDataRefreshListener() {
                @Override
                public void onDataRefreshed() {
                    // The refresh callback posts its work to the UI thread, because Android views
                    // may only be changed there and the callback's thread is not fixed. It then
                    // reloads the location and repopulates.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            location = CurrentData.getLocation(Configs.sensorId);
                            populateInfo();
                        }
                    });
                }
            };

    /**
     * Back with no state machine, or one in good state, returns RESULT_LOCATION_NOT_EDITED with
     * the launching intent. A good-state machine is destroyed first. A pending machine instead
     * keeps the user here and asks what to do.
     */
    @Override
    public void onBackPressed() {
        // The result is set before any branch, so it also applies if the user later discards
        // through the dialog.
        setResult(RESULT_LOCATION_NOT_EDITED, getIntent());
        if(TieredPricingStateMachine.getInstance() != null) {
            if (TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                TieredPricingStateMachine.destroyInstance();
            } else {
                if (!isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.dialog_deleting_message))
                            .setMessage(getResources().getString(R.string.dialog_cancel_change_plan_type_message))
                            .setCancelable(false)
                            .setNeutralButton(getResources().getString(R.string.action_edit), new DialogInterface.OnClickListener() {
                                // Edit only closes the dialog and leaves the pending changes in
                                // the state machine.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.action_discard_all_changes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Discard destroys the pending state machine and finishes the
                                    // screen. The lowercased flat plan name is built and passed to
                                    // discardPreviousChange.
                                    String planType = getResources().getString(R.string.plan_type_flat).toLowerCase();
                                    discardPreviousChange(planType);
                                }
                            });


                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }

                // Returns without calling super, so back does nothing further while the dialog is
                // up. The screen closes only through the discard button.
                return;

            }

        }
        super.onBackPressed();
    }

    /**
     * Every close, whether from back, discard or the no-location OK, plays the reverse slide of
     * the one used when opening sub-screens.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    /**
     * Acts only while the state machine is pending. It destroys the singleton and finishes, so a
     * machine in good state is left alone.
     */
    private void discardPreviousChange(String planType) {
        if(TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
            TieredPricingStateMachine.destroyInstance();
            finish();
        }
    }

    /**
     * Each case accepts only its expected result code and updates just its own view. The local
     * display is updated from the returned extra without reloading the location, except in the
     * default branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
             case REQUEST_CHANGE_PLAN_TYPE: {
                 // Plan type response code 1 applies for success.
                 if (resultCode == PlanTypeActivity.RESULT_PLAN_TYPE_CHANGED) {
                     // The new plan type comes back under the same key that carried the old one
                     // out. The three cases below switch on its exact spelling.
                     String planType = data.getStringExtra("FIELD_PLANTYPE");
                     switch (planType) {
                         case "flat":
                             textViewPlanType.setText(getResources().getString(R.string.plan_type_flat));
                             layoutFixedPlan.setVisibility(View.VISIBLE);
                             layoutTimeOfUse.setVisibility(View.GONE);
                             layoutTieredPlan.setVisibility(View.GONE);
                             // For flat, a machine in good state simply takes the new plan type,
                             // while a pending one is rebuilt for it through reInitializeInstance.
                             // Nothing happens when no instance exists.
                             if (TieredPricingStateMachine.getInstance() != null) {
                                 if (TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                                     TieredPricingStateMachine.getInstance().setPlanType(planType);
                                 }
                                 else {
                                     TieredPricingStateMachine.reInitializeInstance(this, planType);
                                 }
                             }
                             break;

                         case "tiered":
                             {
                                 textViewPlanType.setText(getResources().getString(R.string.plan_type_tiered));
                                 layoutFixedPlan.setVisibility(View.GONE);
                                 layoutTimeOfUse.setVisibility(View.GONE);
                                 layoutTieredPlan.setVisibility(View.VISIBLE);
                                 // Reads the location fresh from CurrentData into a local variable
                                 // that hides the field, so this check sees the latest saved
                                 // tiers.
                                 Location location = CurrentData.getLocation(Configs.sensorId);
                                 // A null or empty tier array means the tiered plan is still
                                 // incomplete. The count is reset with setNumberOfTiers(0, 2), and
                                 // all three rows turn red, with details and rates marked "not
                                 // set".
                                 if (location.pricingTiers == null || (location.pricingTiers != null && location.pricingTiers.length <= 0)) {
                                     TieredPricingStateMachine.getInstance().setNumberOfTiers(0, 2);

                                     textViewNumOfTiers.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                                     textViewTierDetails.setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                                     textViewEnergyRates.setTextColor(getResources().getColor(R.color.jallerioAlertRed));

                                     textViewNumOfTiers.setText(Integer.toString(TieredPricingStateMachine.getInstance().getNumberOfTiers().intValue()));
                                     textViewTierDetails.setText(getResources().getString(R.string.status_notSet));
                                     textViewEnergyRates.setText(getResources().getString(R.string.status_notSet));

                                     // Installs the listeners that pass the state machine's tier
                                     // count, so the tier screens edit the new, pending plan.
                                     disableOnClickListenersForTieredSection();

                                 } else {
                                     textViewNumOfTiers.setTextColor(getResources().getColor(R.color.generacDarkGray));
                                     textViewTierDetails.setTextColor(getResources().getColor(R.color.generacDarkGray));
                                     textViewEnergyRates.setTextColor(getResources().getColor(R.color.generacDarkGray));
                                     // The saved tiers were chosen as they stand, so a plan left
                                     // pending (such as time of use) ends; its tier count of 0
                                     // would otherwise be taken for the current one.
                                     if (TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                                         TieredPricingStateMachine.reInitializeInstance(this, planType);
                                     }
                                 }
                                 break;
                             }
                         case "timeOfUse":
                             {
                                 layoutFixedPlan.setVisibility(View.GONE);
                                 layoutTieredPlan.setVisibility(View.GONE);
                                 layoutTimeOfUse.setVisibility(View.VISIBLE);
                                 textViewPlanType.setText(context.getResources().getString(R.string.plan_type_timeOfUse));
                                 // For time of use, a machine in good state takes the new plan
                                 // type. A pending one is rebuilt for it, and the energy rates row
                                 // is marked red "not set".
                                 if (TieredPricingStateMachine.getInstance() != null) {
                                     if (TieredPricingStateMachine.getInstance().isInstanceInGoodState()) {
                                         TieredPricingStateMachine.getInstance().setPlanType(planType);
                                     }
                                     else {
                                         TieredPricingStateMachine.reInitializeInstance(this, planType);
                                         textViewEnergyRates.setTextColor(context.getResources().getColor(R.color.jallerioAlertRed));
                                         textViewEnergyRates.setText(context.getResources().getString(R.string.status_notSet));
                                     }
                                 }
                                 break;
                             }
                     }

                     // Any confirmed plan change flags the daily and total consumption data for a
                     // forced update, so figures based on the old plan are fetched again. This
                     // happens even when the returned string matched none of the cases.
                     CurrentData.dailyCons.flagForceUpdate();
                     CurrentData.totalCons.flagForceUpdate();

                 }
                 break;
             }
            case REQUEST_CHANGE_BILLING_CYCLE: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // The billing day comes back as a string and is shown as given, without the 1
                    // to 31 check populateInfo applies.
                    String result = data.getStringExtra(RESULT_BILLING_CYCLE_START_DAY);
                    textViewBillingCycleStartDay.setText(result);
                }
                break;
            }
            case REQUEST_CHANGE_FIXED_CHARGE: {
                if (resultCode == RESULT_LOCATION_EDITED) {

                    // A missing fixed charge extra reads as 0.0 and shows "$0.00".
                    double fixedCharge = data.getDoubleExtra(RESULT_FIXED_CHARGE, 0.0);
                    textViewFixedChargePerCycle.setText(String.format("%s%.2f",
                            Utils.getCurrencySymbol(),
                            fixedCharge));
                }
                break;
            }
            case REQUEST_CHANGE_ELEC_PRICE: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // The returned price is turned into text by string concatenation, so 0.2 shows
                    // "0.2", and a missing extra shows "0.0".
                    String result = data.getDoubleExtra(RESULT_ELEC_PRICE, 0.0) + "";
                    textViewElectricityPrice.setText(result);
                }
                break;
            }
            case REQUEST_CHANGE_TAX: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // The tax value comes back as preformatted text and is shown as is, unlike
                    // populateInfo's "%.2f%%" format.
                    String result = data.getStringExtra(RESULT_TAX);
                    textViewTax.setText(result);
                }
                break;
            }
            case REQUEST_CHANGE_LOCATION_NAME: {
                // The returned name is shown in full, without the 30-character shortening used in
                // populateInfo.
                if (resultCode == RESULT_LOCATION_NAME_CHANGED) {
                    String result = data.getStringExtra(RESULT_LOCATION_NAME);
                    textViewCurrentLocationName.setText(result);
                }
                break;
            }
            case REQUEST_CHANGE_TIMEZONE: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // The screen returns a time zone id, which is turned into its full display
                    // name the same way populateInfo does.
                    String result = data.getStringExtra("FIELD_TIMEZONE");
                    textViewCurrentTimeZone.setText(JallerioTime.getTimeZoneFullname(TimeZone.getTimeZone(result)));
                }
                break;
            }
            case REQUEST_ALWAYSON_TARGET: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // A missing target reads as -1 and is not shown, keeping the earlier text.
                    int alwaysOnTarget = data.getIntExtra("FIELD_ALWAYSON_TARGET", -1);

                    if(alwaysOnTarget >= 0) {
                        textViewAlwaysOnTarget.setText(alwaysOnTarget + " " + getResources().getString(R.string.units_watts_short));
                    }
                }

                break;
            }
            case REQUEST_CHANGE_MONTHLY_BUDGET: {
                if (resultCode == RESULT_LOCATION_EDITED) {
                    // The budget returns as a double, is turned into text, and is then appended to
                    // the format string, so 150 returns "$150.0".
                    String result = data.getDoubleExtra(RESULT_MONTHLY_BUDGET, 0.0) + "";
                    textViewMonthlyBudget.setText(String.format("%s" + result,
                            Utils.getCurrencySymbol()));
                }
                break;
            }
           case REQUEST_CHANGE_SOLAR_PRICING: {
               if (resultCode == RESULT_LOCATION_EDITED) {
                   // The grid tie-in text is set to the raw returned string, not to one of the
                   // labels populateInfo picks for known billing names.
                   String result = data.getStringExtra("FIELD_GENERATION_BILLING");
                   if( result != null ) {
                       textViewGridTieIn.setText( result );
                   }
               }
               break;
           }
           case REQUEST_CHANGE_SOLAR_SERVICE_MODEL: {
               // The solar service and incentive screens must report Activity.RESULT_OK (-1), not
               // RESULT_LOCATION_EDITED, for their results to be applied.
               if (resultCode == RESULT_OK) {
                   Location.NameScore result = (Location.NameScore)data.getSerializableExtra("FILED_SOLAR_SERVICE");
                   if( result != null ) {
                       setSolarService( result );
                   }
               }
               break;
           }
           case REQUEST_CHANGE_SOLAR_INCENTIVE: {
               if (resultCode == RESULT_OK ) {
                   // Reads the incentive with a default of -1 and boxes it. Only values of zero or
                   // more are shown, so a missing extra leaves the text unchanged.
                   Double d = data.getDoubleExtra( "FILED_SOLAR_INCENTIVE", -1);
                   if( d != null && d >= 0 ) {
                       textViewIncentive.setText( Utils.getCurrencySymbol() + d + context.getResources().getString(R.string.unit_perKiloWattHour) );                   }
               }
               break;
           }

            // Handles the request codes without a case (tier count, tier details, energy rates,
            // home info and time of use), whatever their result. It reloads the location and runs
            // the full populateInfo, which redraws the tier and plan rows from the state machine.
            default: {
                location = CurrentData.getLocation(Configs.sensorId);
                populateInfo();
                break;
            }
        }
    }

    /**
     * Accepts only a non-null day from 1 to 31 inclusive. For example, 31 passes, but 0, 32 and
     * null do not.
     */
    private boolean billingDateValid(Integer day) {
        return day != null && day >= 1 && day <= 31;
    }

    /**
     * Turns a solar service model into display text. "ownership" shows a fixed label, "lease"
     * shows currency plus score per cycle (for example "$" + 85.0 + the per-cycle unit), and
     * "powerPurchase" shows currency plus score per kWh.
     */
    private void setSolarService( Location.NameScore nameScore ) {
        // A null name leaves the provider text untouched, whereas an unknown non-null name clears
        // it to empty text.
        if( nameScore.name == null ) {
            return;
        }
           String solarServiceText = "";
            String serviceName = nameScore.name;
            if (serviceName.equals("ownership") ) {
                solarServiceText = context.getResources().getString(R.string.solar_model_ownership);
            } else if (serviceName.equals("lease") ) {
                solarServiceText = Utils.getCurrencySymbol() +
                        nameScore.score + context.getResources().getString(R.string.unit_perCycle);
            } else if ( serviceName.equals("powerPurchase") ) {
                solarServiceText = Utils.getCurrencySymbol() +
                        nameScore.score + context.getResources().getString(R.string.unit_perKiloWattHour);
            }
        // Written for every non-null name, so a name outside the three known models replaces the
        // previous text with an empty string.
        textViewSolarProvider.setText(solarServiceText);
    }
}
