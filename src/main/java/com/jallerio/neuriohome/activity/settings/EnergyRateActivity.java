/*
 * Shows five tier rows of energy rates, enables and fills the ones that apply, and lets the user
 * edit and save them. onCreate picks one of three sources from the launching intent: nothing
 * passed (the server's Configs.numOfTiers tiers with rates from the current location), a tier
 * count for TieredPricingStateMachine, or a list of pricing tiers longer than the server's.
 * onEditMenuCreated wires the edit, save and cancel buttons. Save first runs elecPriceValid and
 * then routes to the saver that matches the same source. inEditMode decides whether leaving the
 * screen asks before discarding edits.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EditableForm;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.TierRateRowView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;

/*
 *  Lets the user view and edit the energy rate of each pricing tier.
 */
public class EnergyRateActivity extends JallerioActivity implements EditableForm{

    /**
     * Intent extra keys read in onCreate: an ArrayList of Location.PricingTier, and an int tier
     * count whose default of 0 means no count was passed.
     */
    public static final String RESULT_TIER_DETAIL_CHANGING = "result_tier_detail_changing";
    public static final String RESULT_STATE_MACHINE_NUM_OF_TIERS = "result_state_machine_num_of_tier";

    private static final String TAG = "com.jallerio.neuriohome.activity.settings.EnergyRateActivity";
    /**
     * The activity itself; the listeners cast it back to Activity to reach the focused view and
     * hide the keyboard.
     */
    private Context mContext = EnergyRateActivity.this;
    private Button actionBarCancelButton;
    private Button actionBarEditButton;
    private Button actionBarSaveButton;
    private LinearLayout layoutTierEnergyRate;
    private TierRateRowView tierRateRowViewTier1;
    private TierRateRowView tierRateRowViewTier2;
    private TierRateRowView tierRateRowViewTier3;
    private TierRateRowView tierRateRowViewTier4;
    private TierRateRowView tierRateRowViewTier5;
    /**
     * Rebuilt on every onCreate; index i always holds the row for tier i + 1, and every loop over
     * the rows relies on that order.
     */
    private ArrayList<TierRateRowView> tierRateRowViewPool;

    public static final String RESULT_ENERGY_RATE = "result_energy_rate";
    public static final int RESULT_ENERGY_RATE_CHANGED = 1;
    public static final int RESULT_ENERGY_RATE_NOT_CHANGED = 0;

    // Request and results for edit rate
    public static final String REQUEST_CODE = "request_code";
    public static final int REQUEST_CHANGE_RATE_TIER_ROW_VALUE = 3;
    public static final String RESULT_CHANGE_RATE_TIER_ROW_NUMBER = "result_change_tier_detail_tier_row_number";
    public static final String RESULT_CHANGE_RATE_TIER_ROW_FROM_VALUE = "result_change_tier_detail_tier_row_from_value";
    public static final String RESULT_CHANGE_RATE_TIER_ROW_TO_VALUE = "result_change_tier_detail_tier_row_to_value";

    /**
     * Tier count from the state machine extra. With no received array, 0 selects the server-tier
     * paths in onCreate, the save handler and elecPriceValid.
     */
    private int receivedStateMachineNumOfTiers;

    private Location.PricingTier[] receivedPricingTierArr = null;  //tier info received through the intent.

    private ImageView imageViewLeftButton;

    /**
     * Set by the edit button and cleared only after save passes validation; while true, back and
     * cancel show the discard dialog instead of finishing.
     */
    private boolean inEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_rate);
        Utils.readPreferences(this);
        this.setTopBarTitle(getResources().getString(R.string.title_section_tier_enerty_rate), FontSize.FONT_REGULAR);
        layoutTierEnergyRate = (LinearLayout) findViewById(R.id.layoutTierEnergyRate);
        layoutTierEnergyRate.requestFocus();
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (extras.getSerializable(RESULT_TIER_DETAIL_CHANGING) != null ) {
                // The list is copied into an array of its own size; later code reads its length
                // and writes entered prices into its elements.
                receivedPricingTierArr = new Location.PricingTier[((ArrayList<Location.PricingTier>) extras.getSerializable(RESULT_TIER_DETAIL_CHANGING)).size()];
                receivedPricingTierArr = ((ArrayList<Location.PricingTier>) extras.getSerializable(RESULT_TIER_DETAIL_CHANGING)).toArray(receivedPricingTierArr);
            }
        }

        receivedStateMachineNumOfTiers = getIntent().getIntExtra(RESULT_STATE_MACHINE_NUM_OF_TIERS, 0);

        /* Initialize all rateRowView instances */
        tierRateRowViewTier1 = (TierRateRowView) findViewById(R.id.tierRateRowViewTier1);
        tierRateRowViewTier2 = (TierRateRowView) findViewById(R.id.tierRateRowViewTier2);
        tierRateRowViewTier3 = (TierRateRowView) findViewById(R.id.tierRateRowViewTier3);
        tierRateRowViewTier4 = (TierRateRowView) findViewById(R.id.tierRateRowViewTier4);
        tierRateRowViewTier5 = (TierRateRowView) findViewById(R.id.tierRateRowViewTier5);
        // Rows are added in tier order so that pool index i is tier i + 1.
        tierRateRowViewPool = new ArrayList<TierRateRowView>();
        tierRateRowViewPool.add(tierRateRowViewTier1);
        tierRateRowViewPool.add(tierRateRowViewTier2);
        tierRateRowViewPool.add(tierRateRowViewTier3);
        tierRateRowViewPool.add(tierRateRowViewTier4);
        tierRateRowViewPool.add(tierRateRowViewTier5);
        /*******************************************************************************/

        //in order to access the pricing tier info in the setting page
        Location location = CurrentData.getLocation(Configs.sensorId);

        // With no location for Configs.sensorId, the rows are never initialized, numbered or
        // enabled here.
        if (location != null) {
            Location.PricingTier[] arr = location.pricingTiers;  //this is the user's tier info that stored in the cloud server.

            // initialize tierRateRowView info to screen.
            for (int i = 0; i < tierRateRowViewPool.size(); i++) {
                tierRateRowViewPool.get(i).init();  // must initialize before setting data
                tierRateRowViewPool.get(i).setTierNumber(i + 1);
                // Nothing passed, so the server's tier count shapes the rows. For example, with
                // Configs.numOfTiers 3, rows 1 and 2 are enabled, row 3 is enabled and marked
                // last, rows 4 and 5 are disabled, and rows 1 to 3 show arr[0..2] when the
                // location has tiers.
                if (receivedPricingTierArr == null && receivedStateMachineNumOfTiers ==0) {  // no tier info and no state machine tier count was passed in
                    if (i < Configs.numOfTiers - 1) {   //if the tier is within user's max tier (number of tiers in server)
                        tierRateRowViewPool.get(i).setDisabled(false);
                        tierRateRowViewPool.get(i).setLastTier(false);
                        if (arr != null && arr.length > 0)
                            tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(arr[i].price));
                    } else if (i == Configs.numOfTiers - 1){
                        tierRateRowViewPool.get(i).setDisabled(false);
                        tierRateRowViewPool.get(i).setLastTier(true);
                        if (arr != null && arr.length > 0)
                            tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(arr[i].price));

                    } else {     // if the tier is beyond user's max tier
                        tierRateRowViewPool.get(i).setDisabled(true);
                    }
                } else if (receivedPricingTierArr == null && receivedStateMachineNumOfTiers !=0) {
                    // Only a state machine count above the server's changes the rows; otherwise
                    // they keep just init and their number. Rows past the server's count get no
                    // rate, and the last row is never prefilled. For example, count 4 with server
                    // 2: rows 1 and 2 show server rates, row 3 is enabled but empty, row 4 is last
                    // and empty, and row 5 is disabled.
                    if ( receivedStateMachineNumOfTiers > Configs.numOfTiers) {
                        if (i < (receivedStateMachineNumOfTiers - 1)) {   //if the tier is within the state machine's number of tiers
                            tierRateRowViewPool.get(i).setDisabled(false);
                            tierRateRowViewPool.get(i).setLastTier(false);
                            if (arr != null && arr.length > 0 && i < Configs.numOfTiers)
                                tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(arr[i].price));
                        } else if (i == (receivedStateMachineNumOfTiers - 1)){
                            tierRateRowViewPool.get(i).setDisabled(false);
                            tierRateRowViewPool.get(i).setLastTier(true);

                        } else {     // if the tier is beyond the state machine's number of tiers
                            tierRateRowViewPool.get(i).setDisabled(true);
                        }
                    }

                }
                else if (receivedPricingTierArr != null && Configs.numOfTiers < receivedPricingTierArr.length) {    // tier info with more tiers than the server's was passed in
                    if (i < Configs.numOfTiers - 1) {   //if the tier is within user's max tier (number of tiers in server)
                        tierRateRowViewPool.get(i).setDisabled(false);
                        tierRateRowViewPool.get(i).setLastTier(false);
                        tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(receivedPricingTierArr[i].price));
                    } else if (i < receivedPricingTierArr.length - 1){
                        tierRateRowViewPool.get(i).setDisabled(false);
                        tierRateRowViewPool.get(i).setLastTier(false);
                        tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(receivedPricingTierArr[i].price));

                    } else if (i == receivedPricingTierArr.length - 1) {
                        tierRateRowViewPool.get(i).setDisabled(false);
                        tierRateRowViewPool.get(i).setLastTier(true);
                        tierRateRowViewPool.get(i).setEditTextRateValue(Double.toString(receivedPricingTierArr[i].price));
                    } else {
                        tierRateRowViewPool.get(i).setDisabled(true);
                    }
                }

            }

        }


    }

    @Override
    public void onEditMenuCreated(View view) {
        actionBarCancelButton = (Button) view.findViewById(R.id.actionBarCancelButton);
        actionBarEditButton = (Button) view.findViewById(R.id.actionBarEditButton);
        actionBarSaveButton = (Button) view.findViewById(R.id.actionBarSaveButton);
        imageViewLeftButton = (ImageView) view.findViewById(R.id.imageViewLeftButton);
        actionBarEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five rows are switched to editable, whatever their enabled state.
                inEditMode = true;
                v.setVisibility(View.GONE);
                imageViewLeftButton.setVisibility(View.GONE);
                actionBarCancelButton.setVisibility(View.VISIBLE);
                actionBarSaveButton.setVisibility(View.VISIBLE);
                for (int i = 0; i < tierRateRowViewPool.size(); i++) {
                    tierRateRowViewPool.get(i).setEditTextEditable();
                }
            }
        });

        actionBarSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if validated, then save, otherwise toast out error message to user
                if (elecPriceValid()) {
                    // Mode and buttons flip back before the save is dispatched, so a later back
                    // press finishes without the discard dialog.
                    inEditMode = false;
                    v.setVisibility(View.GONE);
                    actionBarCancelButton.setVisibility(View.GONE);
                    actionBarEditButton.setVisibility(View.VISIBLE);
                    imageViewLeftButton.setVisibility(View.VISIBLE);
                    for (int i = 0; i < tierRateRowViewPool.size(); i++) {
                        tierRateRowViewPool.get(i).setEditTextNotEditable();
                    }
                    //Save the info
                    if (receivedPricingTierArr == null) { // no tier info was passed in, so only the energy rates are saved.
                        // Uses the same routing elecPriceValid used to pick the rows it checked. A
                        // received array no longer than the server's count is validated as nothing
                        // and saved by no branch.
                        if (receivedStateMachineNumOfTiers != 0) {
                            saveRatesToStateMachine();
                        } else
                            saveEnergyRates();
                    } else if (receivedPricingTierArr != null && Configs.numOfTiers < receivedPricingTierArr.length) {
                        saveAllTierInfo();
                    }
                    // The focused field loses focus before the keyboard is hidden.
                    if (((Activity) mContext).getCurrentFocus() != null) {
                        ((Activity) mContext).getCurrentFocus().clearFocus();  // clear focus and remove soft keyboard here.
                    }
                    Utils.hideKeyboard(((Activity) mContext));  //general hide keyboard which doesn't rely on knowing specific views.
                }
            }
        });

        actionBarCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Activity) mContext).getCurrentFocus() != null) {
                    ((Activity) mContext).getCurrentFocus().clearFocus();  // clear focus and remove soft keyboard here.
                }
                Utils.hideKeyboard(((Activity) mContext));

                // Still in edit mode here, so onBackPressed shows the discard dialog rather than
                // finishing.
                onBackPressed();
            }
        });
    }

    /*************** animate left and right slide when finishing ********************************************/
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }
    /**********************************************************************************************************/

    @Override
    public void onBackPressed() {

        if (inEditMode) {    //If currently in editting mode
            // Skips the dialog if the activity is already finishing.
            if (!isFinishing()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.dialog_deleting_message))
                        .setMessage(getResources().getString(R.string.dialog_cancel_edit_message))
                        .setCancelable(false)
                        .setNeutralButton("Edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing keeps the activity in edit mode with the entered text
                                // intact.
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Discard finishes without saving, so the entered rates are
                                // dropped with the activity.
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show dialog
                alertDialog.show();
            }
        } else {
            // Leaving without edits marks user info for a forced update before finishing.
            CurrentData.userInfo.flagForceUpdate();
            finish();
            super.onBackPressed();
        }

    }


    /*  saves the energy rates of the user's current tiers to the server  */
    public void saveEnergyRates() {
        // With one tier or none, nothing is sent and the activity stays open with its rows no
        // longer editable.
        if (Configs.numOfTiers <= 1)
            return;
        String[] rates = new String[Configs.numOfTiers];
        for (int i = 0; i < Configs.numOfTiers; i++) {
            // Reads the first numOfTiers rows as the strings typed, unparsed; elecPriceValid has
            // already checked the same rows.
            rates[i] = tierRateRowViewPool.get(i).getEditTextRateValue();
            Log.d(TAG, "test: arr " + i + " is " + rates[i]);
        }
        // The callback finishes only on success. On either outcome it flags user info and daily
        // consumption for a forced update and refreshes cloud data, so a failed save leaves the
        // screen open with the rates as entered.
        CurrentData.updateTieredEnergyRates(mContext, Configs.sensorId, rates, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean success) {
                if (success) {
                    finish();
                }
                CurrentData.userInfo.flagForceUpdate();
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });
    }

    /*  saves the received tier info, with the rates entered on screen, to the server  */
    public void saveAllTierInfo() {
        // With one received tier or none, nothing is sent and the activity stays open.
        if (receivedPricingTierArr.length <= 1)
            return;
        for (int i = 0; i < receivedPricingTierArr.length; i++) {
            // Overwrites each received tier's price in place. elecPriceValid has already checked
            // these same rows, so no text is empty or a lone dot.
            receivedPricingTierArr[i].price = Double.parseDouble(tierRateRowViewPool.get(i).getEditTextRateValue());
            Log.d(TAG, "test: receivedPricingTierArr " + i + " is " + receivedPricingTierArr[i]);
        }
        // On success it toasts, destroys the state machine instance and finishes. On either
        // outcome it forces the same refreshes as saveEnergyRates.
        CurrentData.updateAllTierInfo(mContext, Configs.sensorId, receivedPricingTierArr, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean success) {
                if (success) {
                    Toast.makeText(mContext, "All tier info saved successfully!!", Toast.LENGTH_LONG).show();
                    TieredPricingStateMachine.destroyInstance();
                    finish();
                }
                CurrentData.userInfo.flagForceUpdate();
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });
    }

    /*  hands the entered rates over to the tiered pricing state machine  */
    public void saveRatesToStateMachine() {
        // Reads the first count rows. Unlike the other savers it neither calls CurrentData nor
        // finishes the activity, so TieredPricingStateMachine decides what happens next.
        String[] rates = new String[receivedStateMachineNumOfTiers];
        for (int i = 0; i < receivedStateMachineNumOfTiers; i++) {
            rates[i] = tierRateRowViewPool.get(i).getEditTextRateValue();
            Log.d(TAG, "test: rate state arr " + i + " is " + rates[i]);
        }
        TieredPricingStateMachine.getInstance().setTieredEnergyRateList(mContext, rates);
    }

    // checks every entered rate and toasts the first error found
    private boolean elecPriceValid() {
        // Stays null when a received array is no longer than the server's count, and then every
        // input passes.
        String[] rates = null;
        if (receivedPricingTierArr == null) {
            // The rows the save reads: the state machine's count when one was passed in.
            int count = receivedStateMachineNumOfTiers != 0 ? receivedStateMachineNumOfTiers : Configs.numOfTiers;
            rates = new String[count];
            for (int i = 0; i < count; i++) {
                rates[i] = tierRateRowViewPool.get(i).getEditTextRateValue();
            }
        } else if (Configs.numOfTiers < receivedPricingTierArr.length) {
            // Checks as many rows as the received array has, the same rows saveAllTierInfo parses.
            rates = new String[receivedPricingTierArr.length];
            for (int i = 0; i < receivedPricingTierArr.length; i++) {
                rates[i] = tierRateRowViewPool.get(i).getEditTextRateValue();
            }
        }
        if (rates != null) {
            // Each row is checked in order: empty, lone dot, negative, then 1E06 or more. The
            // first failure toasts its tier number (i + 1) and stops. For example, rates {"0.1",
            // "", "-2"} toast only for Tier 2.
            for (int i = 0; i < rates.length; i++) {
                if (rates[i].equals("")) {
                    Toast.makeText(mContext, "In Tier " + (i + 1) + ", " + getResources().getString(R.string.error_elecPrice_empty), Toast.LENGTH_LONG).show();
                    return false;
                }
                // A lone "." is caught before parsing because Float.valueOf rejects it with a
                // NumberFormatException.
                if (rates[i].equals(".")) {
                    Toast.makeText(mContext, "In Tier " + (i + 1) + ", " + getResources().getString(R.string.error_elecPrice_dot), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (Float.valueOf(rates[i]) < 0.0f) {
                    Toast.makeText(mContext, "In Tier " + (i + 1) + ", " + getResources().getString(R.string.error_elecPrice_negative), Toast.LENGTH_LONG).show();
                    return false;
                }
                // 1E06 is one million, so 999999.99 passes and 1000000 is rejected.
                if (Double.valueOf(rates[i]) >= 1E06) {
                    Toast.makeText(mContext, "In Tier " + (i + 1) + ", " + getResources().getString(R.string.error_elecPrice_tooLarge), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }
}
