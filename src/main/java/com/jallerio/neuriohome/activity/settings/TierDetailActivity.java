/*
 * Shows and edits the consumption limits of pricing tiers for the current sensor's location in
 * five fixed rows. onCreate fills the rows from the cloud location's tiers or, when a new tier
 * count arrives by intent, partly from a list of values passed in; initRow then makes each row's
 * upper limit feed the next row's lower label. The edit button makes the rows editable, and save
 * validates them with allTierRowsAreValid and isWorkFlowAndStateMachineValid. The limits then go
 * either to the TieredPricingStateMachine singleton, when it exists and is not in good state, or
 * to CurrentData for a cloud update. When the tier count grows, an alert's button packs the tiers
 * into PricingTier objects and opens EnergyRateActivity.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EditableForm;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.TierRowView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * onEditMenuCreated, required by EditableForm, receives the action bar's edit menu view and wires
 * its edit, save and cancel buttons.
 */
public class TierDetailActivity extends JallerioActivity implements EditableForm
{
    public final static int REQUEST_CHANGE_TIER_DETAIL_TIER_ROW_VALUE = 2;

    public static final String REQUEST_CODE = "request_code";

    /**
     * Key under which the rate button passes an ArrayList of PricingTier to EnergyRateActivity.
     */
    public static final String RESULT_TIER_DETAIL_CHANGING = "result_tier_detail_changing";
    /**
     * Int intent extra holding the new tier count. 0, the default when absent, means the plain
     * edit flow.
     */
    public static final String RESULT_NUM_OF_TIER_CHANGING = "result_num_of_tier_changing";
    /**
     * Fallback tier count. It is read only when the extra above is 0 and the state machine exists
     * and is not in good state.
     */
    public static final String RESULT_STATE_MACHINE_NUM_OF_TIERS = "result_state_machine_num_of_tier";

    public static final int RESULT_TIER_DETAIL_CHANGED = 1;
    public static final int RESULT_TIER_DETAIL_NOT_CHANGED = 0;

    public static final String RESULT_TIER_DETAIL = "result_tier_detail";
    public static final String RESULT_CHANGE_TIER_DETAIL_TIER_ROW_FROM_VALUE = "result_change_tier_detail_tier_row_from_value";
    public static final String RESULT_CHANGE_TIER_DETAIL_TIER_ROW_TO_VALUE = "result_change_tier_detail_tier_row_to_value";
    public static final String RESULT_CHANGE_TIER_DETAIL_TIER_ROW_NUMBER = "result_change_tier_detail_tier_row_number";

    /**
     * Key of an ArrayList<String> of upper limits handed in by the intent. It may be absent.
     */
    public static final String RESULT_STATE_MACHINE_CHANGE_TIER_DETAIL = "result_state_machine_tier_detail";

    private static final String TAG = TierDetailActivity.class.getName();

    /**
     * The activity itself, kept so the anonymous listeners below can reach it where this would be
     * the listener.
     */
    private Context context = this;

    /**
     * Set by the edit button and cleared by a successful save. onBackPressed reads it to choose
     * between a discard dialog and leaving at once.
     */
    private boolean inEditMode = false;

    private AlertDialog alertDialog = null;

    private TextView textViewTierChangeTitle;
    private Button buttonGoToEditTierRate;
    private ImageButton imageButtonCloseChangeTierAlert;
    private RelativeLayout layoutTierChangeAlert;
    private LinearLayout layoutTierDetail;
    /**
     * Refilled on every onCreate with the five rows of the current layout. Index i holds tier
     * i + 1.
     */
    private ArrayList<TierRowView> tierRowViewPool;

    private Button actionBarCancelButton;
    private Button actionBarEditButton;
    private Button actionBarSaveButton;
    private ImageView imageViewLeftButton;

    /**
     * Upper limits received by intent, as text. They are used only when their count equals
     * changedNumOfTier.
     */
    private String[] receivedConsumptionArr;

    private TierRowView tierRowViewTier1;
    private TierRowView tierRowViewTier2;
    private TierRowView tierRowViewTier3;
    private TierRowView tierRowViewTier4;
    private TierRowView tierRowViewTier5;

    /**
     * Target tier count. 0 means the current count is being edited. A value above
     * Configs.numOfTiers means tiers are being added.
     */
    private int changedNumOfTier;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tier_detail);
        // Runs before Configs.sensorId and Configs.numOfTiers are read below.
        Utils.readPreferences(this);

        setTopBarTitle(getResources().getString(R.string.title_section_tier_detail), FontSize.FONT_REGULAR);

        layoutTierChangeAlert = (RelativeLayout) findViewById(R.id.layoutTierChangeAlert);
        textViewTierChangeTitle = (TextView) findViewById(R.id.textViewTierChangeTitle);
        buttonGoToEditTierRate = (Button) findViewById(R.id.buttonGoToEditTierRate);
        imageButtonCloseChangeTierAlert = (ImageButton) findViewById(R.id.imageButtonCloseChangeTierAlert);

        layoutTierDetail = (LinearLayout) findViewById(R.id.layoutTierDetail);
        layoutTierDetail.requestFocus();
        tierRowViewTier1 = (TierRowView) findViewById(R.id.tierRowViewTier1);
        tierRowViewTier2 = (TierRowView) findViewById(R.id.tierRowViewTier2);
        tierRowViewTier3 = (TierRowView) findViewById(R.id.tierRowViewTier3);
        tierRowViewTier4 = (TierRowView) findViewById(R.id.tierRowViewTier4);
        tierRowViewTier5 = (TierRowView) findViewById(R.id.tierRowViewTier5);

        // List order ties row index to tier number, so every loop below can use index i for tier i
        // + 1.
        tierRowViewPool = new ArrayList<TierRowView>();
        tierRowViewPool.add(tierRowViewTier1);
        tierRowViewPool.add(tierRowViewTier2);
        tierRowViewPool.add(tierRowViewTier3);
        tierRowViewPool.add(tierRowViewTier4);
        tierRowViewPool.add(tierRowViewTier5);

        // pull tier data from the clouds
        Location location = CurrentData.getLocation(Configs.sensorId);
        Location.PricingTier[] pricingTier;

        // With no cached location, no row gets values and the rate button gets no listener. Only
        // the alert close button and the title are set below.
        if (location != null)
        {
            pricingTier = location.pricingTiers;

            // A count passed directly by the caller takes priority over the state machine fallback
            // read just below.
            changedNumOfTier = getIntent().getIntExtra(RESULT_NUM_OF_TIER_CHANGING, 0);
            if (changedNumOfTier == 0) // not from the new workflow
            {
                if (TieredPricingStateMachine.getInstance() != null) // got started from new tier workflow
                {
                    if (!TieredPricingStateMachine.getInstance().isInstanceInGoodState())
                    {
                        changedNumOfTier = getIntent().getIntExtra(RESULT_STATE_MACHINE_NUM_OF_TIERS, 0);
                        Log.d(TAG, "test: changedNumOfTier: " + changedNumOfTier);
                    }
                }
            }

            Bundle bundle = this.getIntent().getExtras();

            if (bundle != null)
            {
                // The cast relies on the caller having stored an ArrayList of String under this
                // key. A missing key gives null, which leaves receivedConsumptionArr null.
                ArrayList<String> list = (ArrayList<String>) (bundle.getSerializable(RESULT_STATE_MACHINE_CHANGE_TIER_DETAIL));

                if (list != null)
                {
                    // toArray fills the presized array and returns it, so receivedConsumptionArr
                    // ends with one string per list entry.
                    receivedConsumptionArr = new String[list.size()];
                    Log.d(TAG, "test: list.size(): " + list.size());
                    receivedConsumptionArr = list.toArray(receivedConsumptionArr);
                    Log.d(TAG, "test: receivedConsumptionArr.length: " + receivedConsumptionArr.length);
                    for (String str : receivedConsumptionArr)
                    {
                        Log.d(TAG, "test: str: " + str);
                    }
                }
                else
                {
                    Log.d(TAG, "test: list is null! ");
                }
            }

            // Every one of the five rows gets init and its tier number; the branches below then
            // set its state and values.
            for (int i = 0; i < tierRowViewPool.size(); ++i)
            {
                // Resets the row before any value is written, so nothing from its inflated state
                // is carried over.
                tierRowViewPool.get(i).init();
                tierRowViewPool.get(i).setTierNumber(i + 1);

                // Plain edit flow, which reduces to Configs.numOfTiers > 0. Example with 3 tiers:
                // rows 0 and 1 get upper limits from pricingTier[0] and pricingTier[1], row 2 is
                // the open-ended last tier, and rows 3 and 4 are disabled.
                if (changedNumOfTier == 0 && Configs.numOfTiers > changedNumOfTier)
                {
                    if (i < Configs.numOfTiers - 1)
                    {
                        tierRowViewPool.get(i).setDisabled(false);
                        tierRowViewPool.get(i).setLastTier(false);
                        tierRowViewPool.get(i).setEditTextToValue(Integer.toString(pricingTier[i].maxConsumption.intValue()));
                        // The next row's lower label mirrors this row's upper limit. i + 1 is at
                        // most numOfTiers - 1 here.
                        tierRowViewPool.get(i + 1).setTextViewFromValue(Integer.toString(pricingTier[i].maxConsumption.intValue()));
                        initRow(i);
                    }
                    else if (i == Configs.numOfTiers - 1)
                    {
                        tierRowViewPool.get(i).setDisabled(false);
                        tierRowViewPool.get(i).setLastTier(true);
                    }
                    else
                    {
                        tierRowViewPool.get(i).setDisabled(true);
                    }
                }
                else if (changedNumOfTier >= 0 && Configs.numOfTiers < changedNumOfTier)
                {
                    // Growing flow. Example with 3 current tiers and a target of 5: rows 0 and 1
                    // are existing tiers, rows 2 and 3 are new bounded tiers, and row 4 becomes
                    // the last. When neither branch above holds, as with a nonzero target not
                    // above the current count, rows only keep init and their tier number.
                    if (i < Configs.numOfTiers - 1)
                    {
                        tierRowViewPool.get(i).setDisabled(false);
                        tierRowViewPool.get(i).setLastTier(false);

                        // Received values win only when there is one per target tier. Otherwise
                        // the cloud values are used.
                        if (receivedConsumptionArr != null && receivedConsumptionArr.length == changedNumOfTier)
                        {
                            Log.d(TAG, "test: enter this state:");
                            tierRowViewPool.get(i).setEditTextToValue(receivedConsumptionArr[i]);
                            // The parse and reformat need integer text; a value such as "150.5"
                            // would make parseInt throw.
                            tierRowViewPool.get(i + 1).setTextViewFromValue(Integer.toString(Integer.parseInt(receivedConsumptionArr[i])));
                        }
                        else
                        {
                            Log.d(TAG, "test: enter that state:");
                            // Falls back to the cloud limit of this existing tier.
                            tierRowViewPool.get(i).setEditTextToValue(Integer.toString(pricingTier[i].maxConsumption.intValue()));
                            tierRowViewPool.get(i + 1).setTextViewFromValue(Integer.toString(pricingTier[i].maxConsumption.intValue()));
                        }

                        initRow(i);
                    }
                    else
                    {
                        // Rows past the existing tiers but before the new last tier become bounded
                        // tiers.
                        if (i < changedNumOfTier - 1)
                        {
                            tierRowViewPool.get(i).setDisabled(false);
                            tierRowViewPool.get(i).setLastTier(false);

                            // These rows have no cloud value, so without a matching received list
                            // they keep whatever init left.
                            if (receivedConsumptionArr != null && receivedConsumptionArr.length == changedNumOfTier)
                            {
                                Log.d(TAG, "test: enter this state:");
                                tierRowViewPool.get(i).setEditTextToValue(receivedConsumptionArr[i]);
                                tierRowViewPool.get(i + 1).setTextViewFromValue(Integer.toString(Integer.parseInt(receivedConsumptionArr[i])));
                            }

                            initRow(i);
                        }
                        else if (i == changedNumOfTier - 1)
                        {
                            // The row at the target count minus one is the open-ended top tier.
                            tierRowViewPool.get(i).setDisabled(false);
                            tierRowViewPool.get(i).setLastTier(true);
                        }
                        else
                        {
                            // Rows beyond the target count are shown disabled.
                            tierRowViewPool.get(i).setDisabled(true);
                        }
                    }
                }
            }

            // The rate button sits in the tier change alert. It builds the tier list for
            // EnergyRateActivity only after the rows pass validation.
            buttonGoToEditTierRate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (allTierRowsAreValid())
                    {
                        Intent intent = new Intent(context, EnergyRateActivity.class);
                        // In the plain edit flow this is 0, so an empty tier list is sent.
                        int numOfTier = changedNumOfTier;
                        Location.PricingTier[] pricingTierChanging = new Location.PricingTier[numOfTier];

                        for (int i = 0; i < numOfTier; ++i)
                        {
                            pricingTierChanging[i] = new Location.PricingTier();

                            // Example with 2 current tiers and a target of 4: tiers 0 and 1 keep
                            // their cloud prices, tier 2 gets its limit with price 0, and tier 3
                            // gets no limit and price 0.
                            if (i < Configs.numOfTiers)
                            {
                                pricingTierChanging[i].maxConsumption = Double.valueOf(tierRowViewPool.get(i).getTextViewToValue());
                                // Prices of existing tiers are copied from the cloud so that only
                                // the new tiers start at 0.
                                pricingTierChanging[i].price = pricingTier != null ? pricingTier[i].price : 0;
                            }
                            else if (i < numOfTier - 1)
                            {
                                pricingTierChanging[i].maxConsumption = Double.valueOf(tierRowViewPool.get(i).getTextViewToValue());
                                pricingTierChanging[i].price = 0;
                            }
                            else
                            {
                                // The last tier has no upper limit, marked by a null
                                // maxConsumption.
                                pricingTierChanging[i].maxConsumption = null;
                                pricingTierChanging[i].price = 0;
                            }
                        }

                        // convert the pricingTierChanging into ArrayList, then put it into a Bundle.
                        ArrayList<Location.PricingTier> pricingTiers = new ArrayList<>(Arrays.asList(pricingTierChanging));
                        // PricingTier objects travel as one Serializable ArrayList under
                        // RESULT_TIER_DETAIL_CHANGING.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(RESULT_TIER_DETAIL_CHANGING, pricingTiers);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Closing this screen keeps Back on EnergyRateActivity from returning to
                        // the half-edited tier rows.
                        finish();
                    }
                }
            });
        }

        // Hiding the alert matters on the next save: isWorkFlowAndStateMachineValid shows it again
        // while it is gone.
        imageButtonCloseChangeTierAlert.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                layoutTierChangeAlert.setVisibility(View.GONE);
            }
        });

        textViewTierChangeTitle.setText(getResources().getString(R.string.change_tier_detail_message));
    }

    @Override
    public void onEditMenuCreated(View editMenu)
    {
        // Lookups are made inside the edit menu view passed in, not the activity layout.
        actionBarCancelButton = (Button) editMenu.findViewById(R.id.actionBarCancelButton);
        actionBarEditButton = (Button) editMenu.findViewById(R.id.actionBarEditButton);
        actionBarSaveButton = (Button) editMenu.findViewById(R.id.actionBarSaveButton);
        imageViewLeftButton = (ImageView) editMenu.findViewById(R.id.imageViewLeftButton);

        // Edit mode swaps the edit and left buttons for cancel and save and unlocks every row's
        // field, disabled rows included.
        actionBarEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inEditMode = true;
                v.setVisibility(View.GONE);
                imageViewLeftButton.setVisibility(View.GONE);
                actionBarCancelButton.setVisibility(View.VISIBLE);
                actionBarSaveButton.setVisibility(View.VISIBLE);

                for (int i = 0; i < tierRowViewPool.size(); ++i)
                {
                    tierRowViewPool.get(i).setEditTextEditable();
                }
            }
        });

        // Save leaves edit mode only when validation passes. On failure the rows stay editable and
        // a toast or the alert shows why.
        actionBarSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isWorkFlowAndStateMachineValid())
                {
                    // clear the focus and remove the keyboard
                    if (((Activity) context).getCurrentFocus() != null)
                    {
                        ((Activity) context).getCurrentFocus().clearFocus();
                    }

                    // Clearing focus just above fires the focus listener from initRow, so the next
                    // row's lower label takes up the last typed value.
                    Utils.hideKeyboard(((Activity) context));

                    inEditMode = false;
                    v.setVisibility(View.GONE);
                    actionBarCancelButton.setVisibility(View.GONE);
                    actionBarEditButton.setVisibility(View.VISIBLE);
                    imageViewLeftButton.setVisibility(View.VISIBLE);

                    // Locking the fields happens before the save calls, which read the rows' upper
                    // limits.
                    for (int i = 0; i < tierRowViewPool.size(); ++i)
                    {
                        tierRowViewPool.get(i).setEditTextNotEditable();
                    }

                    // if the state machine instance exists and is not in good state
                    // then store the modified tier detail to state machine instead of updating the information to the cloud
                    if (TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState())
                    {
                        // In the unfinished tier workflow the limits go to the state machine and
                        // nothing is sent to the cloud here.
                        saveTierDetailToStateMachine();
                    }
                    else // simply save the new tier detail to cloud
                    {
                        // Every other case writes to the cloud. saveTierDetail closes the screen
                        // once the update succeeds.
                        saveTierDetail();
                    }
                }
            }
        });

        actionBarCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // clear the focus and remove the keyboard
                if (((Activity) context).getCurrentFocus() != null)
                {
                    ((Activity) context).getCurrentFocus().clearFocus();
                }
                Utils.hideKeyboard(((Activity) context));

                // Still in edit mode at this point, so onBackPressed shows the discard dialog
                // rather than leaving.
                onBackPressed();
            }
        });
    }

    /**
     * Keeps the from label of row index + 1 equal to the to value of row index, both when focus is
     * gained or lost and on Enter. Double.valueOf then intValue truncates, so "150.9" becomes
     * "150"; text that is no number, such as an emptied field, leaves the label as it was (saving
     * checks it). Row index + 1 must exist, so index is at most 3.
     */
    private void initRow(final int index)
    {
        // Fires on both gaining and losing focus, so the next row's label syncs whenever the user
        // leaves or enters a field. Example: typing "250" in tier 2's field sets tier 3's lower
        // label to "250".
        tierRowViewPool.get(index).getToValueEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean b)
            {
                MaterialEditText editText = (MaterialEditText) v;
                try
                {
                    tierRowViewPool.get(index + 1).setTextViewFromValue(Integer.toString(Double.valueOf((editText.getText().toString())).intValue()));
                }
                catch (NumberFormatException e)
                {
                    // not a number yet
                }
            }
        });

        // Enter syncs the next row's label without waiting for focus to move.
        tierRowViewPool.get(index).getToValueEditText().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    MaterialEditText editText = (MaterialEditText) v;
                    try
                    {
                        tierRowViewPool.get(index + 1).setTextViewFromValue(Integer.toString(Double.valueOf((editText.getText().toString())).intValue()));
                    }
                    catch (NumberFormatException e)
                    {
                        // not a number yet
                    }
                }
                // Returning false lets the field handle the key as well, so Enter keeps its normal
                // behavior.
                return false;
            }
        });
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every exit through finish, including save, discard and back, gets the same slide
        // animation.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed()
    {
        // While editing, back asks to keep editing or discard instead of leaving.
        if (inEditMode)
        {
            // Skips the dialog when the activity is already finishing.
            if (!isFinishing())
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getResources().getString(R.string.dialog_deleting_message))
                        .setMessage(getResources().getString(R.string.dialog_cancel_edit_message))
                        .setCancelable(false)
                        .setNeutralButton("Edit", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // do nothing, dismiss the dialog
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Discard", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Discard leaves without saving; typed values are dropped.
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        else
        {
            // Flags the user info for a forced refresh before leaving, so the screen behind can
            // reload it.
            CurrentData.userInfo.flagForceUpdate();
            finish();
            super.onBackPressed();
        }
    }

    public void saveTierDetail()
    {
        // With one tier or none there is no upper limit to send, so nothing is saved and the
        // screen stays open.
        if (Configs.numOfTiers <= 1)
            return;

        // Only the first numOfTiers - 1 slots are filled; the last tier's slot stays null since it
        // has no upper limit. Example with 3 tiers: two limits and one null.
        String[] arr = new String[Configs.numOfTiers];

        for (int i = 0; i < Configs.numOfTiers - 1; ++i)
        {
            arr[i] = tierRowViewPool.get(i).getTextViewToValue();
            Log.d(TAG, "test: arr " + i + " is " + arr[i]);
        }

        // The screen closes only on success. Either way the user info and daily consumption are
        // flagged and cloud data is refreshed.
        CurrentData.updateTierDetail(context, Configs.sensorId, arr, new CurrentData.LocationUpdateCallback()
        {
            @Override
            public void onUpdateFinished(boolean success)
            {
                if (success)
                {
                    finish();
                }

                CurrentData.userInfo.flagForceUpdate();
                CurrentData.dailyCons.flagForceUpdate();
                CurrentData.refreshCloudData();
            }
        });
    }

    public void saveTierDetailToStateMachine()
    {
        // Same layout as saveTierDetail, sized by the target count: changedNumOfTier - 1 limits
        // and a trailing null. A count of 0 gives an empty array.
        String[] arr = new String[changedNumOfTier];

        for (int i = 0; i < changedNumOfTier - 1; ++i)
        {
            arr[i] = tierRowViewPool.get(i).getTextViewToValue();
            Log.d(TAG, "test: state arr " + i + " is " + arr[i]);
        }

        // Assumes the state machine instance still exists; the save handler checks that before
        // calling.
        TieredPricingStateMachine.getInstance().setTieredConsumptionList(context, arr);
    }

    public boolean allTierRowsAreValid()
    {
        // Three or more tiers, current or target. The loops run up to the larger count. Example
        // with 3 current tiers and a target of 4: the pair loop checks rows 0 to 1 and 1 to 2, and
        // the range loop checks rows 0, 1 and 2.
        if (Configs.numOfTiers > 2 || changedNumOfTier > 2)
        {
            // first step: check if there are tier rows that are empty
            for (int i = 0; i < (Configs.numOfTiers < changedNumOfTier ? changedNumOfTier - 2 : Configs.numOfTiers - 2); ++i)
            {
                // Each pass checks both rows of the pair, so the last bounded row is covered as
                // the second row of the final pair.
                boolean isEmpty =  tierRowViewPool.get(i).getTextViewToValue().equals("") || tierRowViewPool.get(i + 1).getTextViewToValue().equals("");

                if (isEmpty)
                {
                    Toast.makeText(context, "In Tier " + (isEmpty ? i + 1 : i + 2) + ", consumption value cannot be empty!", Toast.LENGTH_SHORT).show();

                    return false;
                }

                // second step: check if there is tier row that contains dot
                boolean containDot = tierRowViewPool.get(i).getTextViewToValue().contains(".") || tierRowViewPool.get(i + 1).getTextViewToValue().contains(".");
                if (containDot)
                {
                    Toast.makeText(context, "In Tier " + (containDot ? i + 1 : i + 2) + ", consumption value cannot contain a dot!", Toast.LENGTH_SHORT).show();

                    return false;
                }

                // third step: check if the previous row value is larger than the latter
                boolean isLarger = (Double.valueOf(tierRowViewPool.get(i).getTextViewToValue()).intValue() >= Double.valueOf(tierRowViewPool.get(i + 1).getTextViewToValue()).intValue());

                // Equal limits fail too: each tier's limit must be strictly below the next one's.
                if (isLarger)
                {
                    Toast.makeText(context, "Consumption value from this tier cannot be larger than the one from next tier!", Toast.LENGTH_SHORT).show();

                    return false;
                }
            }

            // fourth step: check if there is tier row that is 1000000 or more
            boolean isLarge = false;
            // Runs over every bounded row, the larger count minus one, so each is checked as a
            // single value and not only in pairs.
            for (int i = 0; i < (Configs.numOfTiers < changedNumOfTier ? changedNumOfTier - 1 : Configs.numOfTiers - 1); ++i)
            {
                // intValue truncates, so the bound is tested on the whole-number part.
                isLarge = (Double.valueOf(tierRowViewPool.get(i).getTextViewToValue()).intValue() >= 1000000);

                if (isLarge)
                {
                    Toast.makeText(context, "In Tier " + (i + 1) + ", consumption value must be smaller than 1000000!", Toast.LENGTH_SHORT).show();

                    return false;
                }

                // check if there is tier row that is 0
                boolean isZero = false;

                // A limit of 0 is refused, so the first tier always spans some consumption.
                isZero = (Double.valueOf(tierRowViewPool.get(i).getTextViewToValue()).intValue() == 0);
                if (isZero)
                {
                    Toast.makeText(context, "In Tier " + (i + 1) + ", consumption value must be greater than 0!", Toast.LENGTH_SHORT).show();

                    return false;
                }
            }
        }
        else if (Configs.numOfTiers == 2 || changedNumOfTier == 2)
        {
            // Two tiers give a single bounded row, row 0, which gets the same empty, dot, range
            // and zero checks without any pair comparison.
            boolean isEmpty = tierRowViewPool.get(0).getTextViewToValue().equals("");

            if (isEmpty)
            {
                Toast.makeText(context, "In Tier 1, consumption value cannot be empty!", Toast.LENGTH_SHORT).show();

                return false;
            }

            boolean containDot = tierRowViewPool.get(0).getTextViewToValue().contains(".");
            if (containDot)
            {
                Toast.makeText(context, "In Tier 1, consumption value cannot contain a dot!", Toast.LENGTH_SHORT).show();

                return false;
            }

            boolean isLarge = (Double.valueOf(tierRowViewPool.get(0).getTextViewToValue()).intValue() >= 1000000);

            if (isLarge)
            {
                Toast.makeText(context, "In Tier 1, consumption value must be smaller than 1000000!", Toast.LENGTH_SHORT).show();

                return false;
            }

            // check if there is tier row that is equal to 0
            boolean isZero = false;

            isZero = (Double.valueOf(tierRowViewPool.get(0).getTextViewToValue()).intValue() == 0);
            if (isZero)
            {
                Toast.makeText(context, "In Tier 1, consumption value must be greater than 0!", Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        // One tier or none has no bounded row, so there is nothing to check.
        return true;
    }

    public boolean isWorkFlowAndStateMachineValid()
    {
        // check if the work flow is valid first
        if (!allTierRowsAreValid())
        {
            // Row checks come first, so the alert below is only reached with valid limits.
            return false;
        }

        // Only a growing tier count can stop the save here.
        if (Configs.numOfTiers < changedNumOfTier)
        {
            if (layoutTierChangeAlert.getVisibility() == View.GONE)
            {
                // Read again from the intent, separately from changedNumOfTier, which may have
                // come from the fallback extra.
                int numOfTier = getIntent().getIntExtra(RESULT_NUM_OF_TIER_CHANGING, 0);

                // In the state machine flow with no direct count, saving may go ahead without the
                // rate alert.
                if (TieredPricingStateMachine.getInstance() != null && !TieredPricingStateMachine.getInstance().isInstanceInGoodState() && numOfTier == 0)
                {
                    return true;
                }

                // First save in a growing flow shows the alert with the rate button and blocks.
                // Saving again while it is visible goes ahead; closing it with its X button brings
                // this block back.
                layoutTierChangeAlert.setVisibility(View.VISIBLE);
                return false;
            }
        }

        // Tier counts that stay the same or shrink pass once the rows are valid.
        return true;
    }
}
