/*
 * Lets the user pick between two and five pricing tiers from a single-choice list, starting from
 * the count passed in the launching intent under RESULT_NUM_OF_TIER. Choosing a different count
 * shows an alert panel. When tiers are added, the panel's button hands the old and new counts to a
 * fresh TieredPricingStateMachine and opens TierDetailActivity. Pressing back returns the chosen
 * count with a changed or not-changed result code, then either saves a reduced count to the cloud
 * through CurrentData or records the change in a new state machine; oldNumOfTier and selectedTier
 * are shared by every handler to pick the path.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;

public class NumOfTierActivity extends JallerioActivity {

    private final static String TAG = NumOfTierActivity.class.getName();
    /**
     * A row's position plus two is its tier count, so position 0 means two tiers.
     */
    private final static String[] tierArray = {"2", "3", "4", "5"};
    private Context context = this;

    public static final String RESULT_NUM_OF_TIER = "result_num_of_tier";
    public static final String RESULT_NUM_OF_TIER_CHANGING = "result_num_of_tier_changing";
    /**
     * Result codes chosen in onBackPressed by comparing oldNumOfTier with selectedTier.
     */
    public static final int RESULT_NUM_OF_TIER_CHANGED = 1;
    public static final int RESULT_NUM_OF_TIER_NOT_CHANGED = 0;

    /**
     * Count received at launch, kept fixed so later handlers can tell adding tiers from removing
     * them.
     */
    private int oldNumOfTier;
    /**
     * Starts equal to oldNumOfTier, so backing out without tapping a row reports no change.
     */
    private int selectedTier;

    // layouts
    private ListView listViewTiers;
    /**
     * Alert panel shown only while the chosen count differs from the starting one.
     */
    private RelativeLayout layoutTierChangeAlert;
    private TextView textViewTierChangeTitle;

    private Button buttonGoToEditTier;
    private ImageButton imageButtonCloseChangeTierAlert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_num_of_tier);

        Utils.readPreferences(this);

        //set top bar title
        setTopBarTitle(getResources().getString(R.string.title_section_num_of_tier), FontSize.FONT_REGULAR);

        listViewTiers = (ListView) findViewById(R.id.listViewTiers);
        layoutTierChangeAlert = (RelativeLayout) findViewById(R.id.layoutTierChangeAlert);
        textViewTierChangeTitle = (TextView) findViewById(R.id.textViewTierChangeTitle);
        buttonGoToEditTier = (Button) findViewById(R.id.buttonGoToEditTier);
        imageButtonCloseChangeTierAlert = (ImageButton) findViewById(R.id.imageButtonCloseChangeTierAlert);

        // Defaults to 1 when the extra is missing; 1 matches no row, so nothing is pre-checked
        // below.
        final int numOfTiers = getIntent().getIntExtra(RESULT_NUM_OF_TIER, 1);

        oldNumOfTier = numOfTiers;
        selectedTier = numOfTiers;

        ArrayAdapter<String> rateAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, tierArray);
        listViewTiers.setAdapter(rateAdapter);

        if(numOfTiers > 1){
            // Maps a count to its row: 3 tiers gives 3 - 2 = position 1, the "3" entry.
            listViewTiers.setItemChecked(numOfTiers - 2, true);
        }

        listViewTiers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent resultIntent = getIntent();

                // Inverse of the mapping above: position 2 gives 4 tiers.
                selectedTier = position + 2;

                if(selectedTier != numOfTiers){  // which means there is a change made
                    // A reduction hides the edit button because there are no new tiers to fill in;
                    // the reduction itself is applied only on back press.
                    if(selectedTier < numOfTiers){
                        textViewTierChangeTitle.setText("It looks like you changed your tier from " + numOfTiers + " to " + selectedTier +
                                ". Reducing the number of tiers will delete all tiers after tier " + selectedTier);
                        buttonGoToEditTier.setVisibility(View.GONE);
                    }
                    else{
                        // Adding tiers shows the edit button so the new tiers can be detailed.
                        buttonGoToEditTier.setVisibility(View.VISIBLE);
                        textViewTierChangeTitle.setText("It looks like you changed your tier from " + numOfTiers + " to " + selectedTier +
                                ". We will add additional tiers for you.");
                    }
                    layoutTierChangeAlert.setVisibility(View.VISIBLE);
                }
                else{
                    // Picking the original count again hides any alert left from an earlier tap.
                    layoutTierChangeAlert.setVisibility(View.GONE);
                }
            }
        });

        buttonGoToEditTier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state machine learns both counts before TierDetailActivity opens with
                // the new count; finish() then closes this screen without setting a result.
                TieredPricingStateMachine.createInstance(getApplicationContext(), "tiered")
                        .setNumberOfTiers(oldNumOfTier, selectedTier);
                Intent startNumOfTiersIntent = new Intent(context, TierDetailActivity.class);
                startNumOfTiersIntent.putExtra(RESULT_NUM_OF_TIER_CHANGING, selectedTier);
                startActivity(startNumOfTiersIntent);
                finish();
            }
        });

        imageButtonCloseChangeTierAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutTierChangeAlert.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for each finish() call in this class, so every exit here slides out the same way.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = getIntent();
        // Reuses the launch intent as the result, overwriting RESULT_NUM_OF_TIER with the chosen
        // count.
        resultIntent.putExtra(RESULT_NUM_OF_TIER, selectedTier);

        setResult(oldNumOfTier == selectedTier ? RESULT_NUM_OF_TIER_NOT_CHANGED : RESULT_NUM_OF_TIER_CHANGED, resultIntent);

        // Only a reduction can be saved right away, and only when a state machine reports a good
        // state or the location already has cloud pricing tiers; for example, going from 4 to 2
        // with stored tiers calls saveNumOfTiers.
        if(oldNumOfTier > selectedTier){
            // if the state machine is in a good state or tiers exist on the cloud, save directly; otherwise, init a new instance
            if (  (TieredPricingStateMachine.getInstance() != null && TieredPricingStateMachine.getInstance().isInstanceInGoodState())
                    || (CurrentData.getLocation(Configs.sensorId) != null && CurrentData.getLocation(Configs.sensorId).pricingTiers != null)) {
                // save instantly
                saveNumOfTiers();
            } else {
                // create an instance with current user settings
                TieredPricingStateMachine.createInstance(getApplicationContext(), "tiered")
                        .setNumberOfTiers(oldNumOfTier, selectedTier);
            }

        } else if(oldNumOfTier < selectedTier){ // add tiers
            // Adding tiers is not saved here; both counts go to a new state machine so the extra
            // tiers can be filled in later.
            TieredPricingStateMachine.createInstance(getApplicationContext(), "tiered")
                    .setNumberOfTiers(oldNumOfTier, selectedTier);
        }

        // Marks user info for a forced refresh whichever path was taken.
        CurrentData.userInfo.flagForceUpdate();

        finish();

        super.onBackPressed();
    }

    /**
     * Save the number of pricing tiers
     */
    public void saveNumOfTiers() {

        // The callback runs when the cloud update reports back, which can be after onBackPressed
        // has already finished this activity.
        CurrentData.updateNumOfTier(this, Configs.sensorId, selectedTier, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean success) {

                if (success) {
                    Toast.makeText(context, "Number of Tiers changed successfully!", Toast.LENGTH_LONG).show();

                    // also if there is a state machine instance existing, set all changes to it too
                    if(TieredPricingStateMachine.getInstance() != null){

                        // An existing state machine is rebuilt so it reflects the saved count.
                        TieredPricingStateMachine.reInitializeInstance(context, "tiered");

                    }

                }
                // These flags and the cloud reload also run on failure, so local data resyncs with
                // the server either way.
                CurrentData.userInfo.flagForceUpdate();
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });
    }
}
