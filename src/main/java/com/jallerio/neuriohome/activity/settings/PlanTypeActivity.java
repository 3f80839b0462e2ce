/*
 * Shows flat, tiered and time-of-use plan types as a single-choice list, pre-checks the type
 * passed in FIELD_PLANTYPE, and returns the pick to the caller in that same extra. Picking the
 * original type finishes with a not-changed result. Picking another type saves it to the cloud at
 * once when the location already holds the data that type needs. Otherwise it only creates a
 * TieredPricingStateMachine and returns a changed result so setup can continue. Cloud data refresh
 * is paused and resumed with the activity's lifecycle.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;

public class PlanTypeActivity extends JallerioActivity {
    private final static String TAG = PlanTypeActivity.class.getName();
    /**
     * Ids used in FIELD_PLANTYPE and saved as billingType; index i matches entry i of
     * planTypeDisplayArray.
     */
    private final static String[] planTypeIdArray = {"flat", "tiered", "timeOfUse"};
    /**
     * Static and filled from resources in onCreate before the adapter reads it.
     */
    private final static String[] planTypeDisplayArray = new String[3];

    private Context context = this;

    public static final int RESULT_PLAN_TYPE_CHANGED = 1;
    public static final int RESULT_PLAN_TYPE_NOT_CHANGED = 0;

    private ListView listViewPlanType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_type);

        // May be null, in which case no row is pre-checked and every tap counts as a change.
        final String originalPlanType = getIntent().getStringExtra("FIELD_PLANTYPE");

        // the Plan Types
        planTypeDisplayArray[0] = context.getResources().getString(R.string.plan_type_flat);
        planTypeDisplayArray[1] = context.getResources().getString(R.string.plan_type_tiered);
        planTypeDisplayArray[2] = context.getResources().getString(R.string.plan_type_timeOfUse);

        Utils.readPreferences(this);
        final Location currentLocation = CurrentData.getLocation(Configs.sensorId);

        //set top bar title
        setTopBarTitle(getResources().getString(R.string.title_section_plan_type),    FontSize.FONT_REGULAR);

        listViewPlanType = (ListView) findViewById(R.id.listViewPlanType);

        ArrayAdapter<String> planTypeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, planTypeDisplayArray);
        listViewPlanType.setAdapter(planTypeAdapter);

        if(originalPlanType != null){
            for(int i=0; i<planTypeIdArray.length; i++){
                // Case-insensitive match; an unrecognised id leaves the list unchecked.
                if(originalPlanType.equalsIgnoreCase(planTypeIdArray[i])){
                    listViewPlanType.setItemChecked(i, true);
                    break;
                }
            }
        }


        listViewPlanType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent resultIntent = getIntent();

                // The null check comes first because equalsIgnoreCase is called on the original
                // value.
                if(originalPlanType != null && originalPlanType.equalsIgnoreCase(planTypeIdArray[position])){
                    // nothing changed
                    resultIntent.putExtra("FIELD_PLANTYPE", planTypeIdArray[position]);
                    setResult(RESULT_PLAN_TYPE_NOT_CHANGED, resultIntent);
                    finish();
                } else {

                    // below are booleans indicating whether the plan type should be directly saved
                    // direct saving case 1: when select flat plan type
                    boolean isFlatAndShouldSaveNow = planTypeIdArray[position].equals("flat");

                    // direct saving case 2: when the tiered data exists on cloud and selected Tiered Plan Type
                    boolean isTieredAndDataCompleteSoSaveNow = planTypeIdArray[position].equals("tiered")
                            && currentLocation != null
                            && !(currentLocation.pricingTiers == null || currentLocation.pricingTiers.length <= 0);


                    // direct saving case 3: when the timeOfUse data exists on cloud and selected time-of-use Plan Type
                    boolean isTimeOfUseAndDataCompleteSoSaveNow = planTypeIdArray[position].equals("timeOfUse")
                            && currentLocation != null
                            && !(currentLocation.timeOfUsePricing == null || currentLocation.timeOfUsePricing.pricingPeriods == null);

                    // Flat needs no extra data, tiered needs at least one stored tier, and
                    // time-of-use needs stored pricing periods. With a null location nothing is
                    // saved directly, even for flat.
                    if(currentLocation != null && (isFlatAndShouldSaveNow || isTieredAndDataCompleteSoSaveNow || isTimeOfUseAndDataCompleteSoSaveNow)){
                        savePlanType(planTypeIdArray[position]);
                    } else {
                        // Saving a tiered plan ends the state machine; a new one is made as
                        // LocationActivity makes it, so the choice applies in the same visit.
                        TieredPricingStateMachine.createInstance(getApplicationContext(), currentLocation != null ? currentLocation.billingType : "flat");
                        // No cloud update is made on this path; the caller gets the selected id
                        // together with a changed result.
                        resultIntent.putExtra("FIELD_PLANTYPE", planTypeIdArray[position]);
                        setResult(RESULT_PLAN_TYPE_CHANGED, resultIntent);
                        // Forces fresh consumption and user data on the next refresh.
                        CurrentData.dailyCons.flagForceUpdate();
                        CurrentData.userInfo.flagForceUpdate();
                        CurrentData.refreshCloudData();

                        finish();
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data refresh runs only while this screen is in the foreground, and onPause stops it
        // again.
        CurrentData.resumeDataRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CurrentData.pauseDataRefresh();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }



    /**
     * Writes only the billingType field of the current sensor's location. The screen finishes only
     * on success, so after a failure the user stays on the list.
     */
    private void savePlanType(final String billingType){

        CurrentData.updateLocation(context, Configs.sensorId, "billingType", billingType, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean success) {

                if (success) {
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("FIELD_PLANTYPE", billingType);
                    setResult(RESULT_PLAN_TYPE_CHANGED, resultIntent);

                    finish();
                }
                // The refresh runs on both success and failure.
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.userInfo.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });

    }

}
