/*
 * Lets the user rename, retag, delete and toggle the Ada auto-detection switch for one Appliance
 * taken from the "SELF_APPLIANCE" extra, and sets its on/off notification preferences. Edits go
 * through updateAppliance(boolean), which copies the form into the appliance, then
 * updateAppliance(Appliance, boolean) sends it from a background AsyncTask via JallerioClient;
 * deletion asks for confirmation and calls CurrentData.remove. Between onResume and onPause two
 * CurrentData refresh listeners run: one shows live power in the top bar, the other shows the
 * deleted dialog when the appliance's status disappears. The edited and deleted flags and the
 * appliance survive instance-state saves and choose the activity result.
 */
package com.jallerio.neuriohome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class EditApplianceActivity extends JallerioActivity {
    private static final String TAG = EditApplianceActivity.class.getName();

    /**
     * Result codes for the caller: DELETED after a successful delete or when the deleted dialog is
     * closed, EDITED from onBackPressed after a change.
     */
    public static final int RESULT_APPLIANCE_DELETED = 1;
    public static final int RESULT_APPLIANCE_EDITED = 2;
    public static final int RESULT_APPLIANCE_MERGED = 3;

    /**
     * Bundle keys for the deleted and edited flags, written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static String APPLIANCE_DELETED = "applianceDeleted";
    private static String APPLIANCE_EDITED = "edited";

    /**
     * Built once in onCreate, shown by applianceStatusRefreshListener when no status exists for
     * this appliance, and dismissed in onDestroy.
     */
    private AlertDialog alertDialog;

    private EditText editTextLabel;
    private EditText editTextTags;

    private Button buttonRemove;
    private Button buttonSave;
    private Switch switchAda;

    private LinearLayout layoutAdaSwitch;
    private LinearLayout layoutActionBarConsumption;
    private LinearLayout layoutActionBarGeneration;

    private TextView textViewActionBarConsumption;
    private TextView textViewActionBarGeneration;
    private ImageView imageViewActionBarConsumption;

    private TextView textViewSwitchAdaTitle;
    private TextView textViewSwitchAdaCopy;

    /**
     * Both hold this activity; listeners use currentActivity to reach runOnUiThread and
     * isFinishing.
     */
    private JallerioActivity currentActivity;
    /**
     * Working copy being edited; replaced by the server's copy after a successful update and saved
     * across instance-state restores.
     */
    private Appliance appliance;
    private Context context;

    /**
     * Status looked up in CurrentData by appliance.id; null when none is cached, which the status
     * listener treats as the appliance being gone.
     */
    private ApplianceStatus applianceStatus = null;

    private CheckBox checkBoxNotifyOn = null;
    private CheckBox checkBoxNotifyOff = null;

    /**
     * Set after a successful delete; makes updateAppliance(boolean) return without saving.
     */
    private Boolean applianceDeleted = false;
    /**
     * True once the label, tags or Ada switch changed; makes onBackPressed return
     * RESULT_APPLIANCE_EDITED with the appliance.
     */
    private boolean edited = false;
    /**
     * Set to the merge flag of the last successful update, so the status listener tolerates two
     * refreshes without a status before reporting deletion.
     */
    private boolean mergeHappened = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        currentActivity = this;
        setContentView(R.layout.activity_edit_appliance);

        // After a restore the saved appliance and flags win over the intent extra, so edits made
        // before the restore are kept; the flags read as false when absent because
        // onSaveInstanceState stores them only when true.
        if(savedInstanceState!=null){
            edited = savedInstanceState.getBoolean(APPLIANCE_EDITED);
            applianceDeleted = savedInstanceState.getBoolean(APPLIANCE_DELETED);
            appliance = (Appliance) savedInstanceState.getSerializable("SELF_APPLIANCE");
        }else {
            appliance = (Appliance) getIntent().getExtras().getSerializable("SELF_APPLIANCE");
        }
        applianceStatus = CurrentData.getApplianceStatus(appliance.id);

        Utils.readPreferences(this);

        View topBar = getTopBar();
        layoutActionBarConsumption = (LinearLayout) topBar.findViewById(R.id.layoutActionBarConsumption);
        textViewActionBarConsumption = (TextView) topBar.findViewById(R.id.textViewActionbarConsumption);
        imageViewActionBarConsumption = (ImageView) topBar.findViewById(R.id.imageViewActionbarConsumption);
        layoutActionBarGeneration = (LinearLayout) topBar.findViewById(R.id.layoutActionBarGeneration);
        textViewActionBarGeneration = (TextView) topBar.findViewById(R.id.textViewActionBarGeneration);

        editTextLabel = (EditText) findViewById(R.id.editTextLabel);
        editTextTags = (EditText) findViewById(R.id.editTextTags);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonRemove = (Button) findViewById(R.id.buttonRemove);
        checkBoxNotifyOn = (CheckBox) findViewById(R.id.checkBoxNotifyOn);
        checkBoxNotifyOff = (CheckBox) findViewById(R.id.checkBoxNotifyOff);

        checkBoxNotifyOn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Notification choices are stored per appliance under keys "<id>/on" and
                // "<id>/off", e.g. "42/on"; onResume reads them back with a default of true.
                SharedPreferences.Editor e = context.getSharedPreferences("com.jallerio.neuriohome.appliancenotif", Context.MODE_PRIVATE).edit();

                e.putBoolean(appliance.id + "/on", checkBoxNotifyOn.isChecked());
                e.apply();
            }
        });
        checkBoxNotifyOff.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor e = context.getSharedPreferences("com.jallerio.neuriohome.appliancenotif", Context.MODE_PRIVATE).edit();

                e.putBoolean(appliance.id + "/off", checkBoxNotifyOff.isChecked());
                e.apply();
            }
        });

        setTopBarTitle(Configs.instance(context).applianceConfig.getApplianceName(appliance), FontSize.FONT_REGULAR);

        editTextLabel.setText(appliance.label);
        // Only for a freshly created appliance: the whole label is selected so typing replaces it,
        // and the soft keyboard is forced open.
        if (getIntent().hasExtra("just_created") && getIntent().getBooleanExtra("just_created", false)) {
            editTextLabel.selectAll();

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // Tags are joined with ", ", e.g. {"kitchen", "tea"} becomes "kitchen, tea". The same text
        // is kept as the view's tag so updateAppliance(boolean) can tell whether the user changed
        // it.
        String tagsText = "";
        if (appliance.tags != null) {
            for (String tag: appliance.tags) {
                tagsText += tagsText.isEmpty() ? tag : ", " + tag;
            }
        }
        editTextTags.setText(tagsText);
        editTextTags.setTag(tagsText);

        layoutAdaSwitch = (LinearLayout) findViewById(R.id.layoutAdaSwitch);
        switchAda = (Switch) findViewById(R.id.switchAda);
        textViewSwitchAdaTitle = (TextView) findViewById(R.id.textViewAdaSwitchTitle);
        textViewSwitchAdaCopy = (TextView) findViewById(R.id.textViewAdaSwitchCopy);

        // Display name used in the Ada copy text; stays empty when no status is cached.
        String applianceName = "";
        if (applianceStatus != null) {
            applianceName = Configs.instance(this).applianceConfig.getApplianceName(applianceStatus.appliance);
        }

        final ApplianceConfig.ApplianceConfigItem applianceConfig = ApplianceConfig.instance(context).getByName((appliance.name));
        // The Ada switch shows only when the user has Ada and the appliance name has a config
        // entry whose autoDisagg is true; otherwise the whole layout is gone.
        if (!CurrentData.userHasAda() || applianceConfig == null || !applianceConfig.autoDisagg) {
            layoutAdaSwitch.setVisibility(View.GONE);
        } else {
            layoutAdaSwitch.setVisibility(View.VISIBLE);
            // Runs before the switch listener is attached below, so setting the initial switch
            // state here does not trigger an update.
            setAdaTrainingText((appliance.attributes != null && appliance.attributes.autoDisagg), applianceName);
        }
        final String finalName = applianceName; //have to extract this out to avoid the compiler error below
        switchAda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Switching off is refused for appliances whose configured powerMax is below 400;
                // pressing OK sets the switch back on.
                if (!isChecked && applianceConfig.powerMax < 400) {
                    //user may not turn it off

                    new AlertDialog.Builder(context).setMessage(String.format(getResources().getString(R.string.ada_cannot_turn_off), appliance.name.replace("_", " ")))
                            .setCancelable(false).setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            buttonView.setChecked(true);
                        }
                    }).create().show();
                } else {
                    if (isChecked) {
                        //check for a like appliance
                        boolean dupe = false;
                        // Turning on first looks for another appliance with the same name but a
                        // different id. The first match opens a merge dialog and returns, so no
                        // plain update is sent; Merge saves with the merge flag, Cancel unchecks
                        // the switch.
                        for (Appliance others : CurrentData.appliances.getResource()) {
                            if (others.name.equals(appliance.name) && !others.id.equals(appliance.id)) {
                                //existing appliance found!
                                new AlertDialog.Builder(context)
                                        .setTitle(String.format(context.getResources().getString(R.string.ada_merge_question), WordUtils.capitalize(appliance.name.replace("_", " "))))
                                        .setMessage(String.format(getResources().getString(R.string.ada_merge_explanation), appliance.name.replace("_", " ")))
                                        .setPositiveButton(getResources().getString(R.string.action_merge), new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                setAdaTrainingText(isChecked, finalName);
                                                edited = true;
                                                updateAppliance(true);
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        buttonView.setChecked(false);
                                    }
                                }).create().show();
                                dupe = true;
                                break;
                            }
                        }
                        if (dupe) return;
                    }
                    // A save is sent only when the switch now differs from the stored autoDisagg
                    // attribute, which counts as false when attributes are null.
                    boolean currentAutoDisagg = appliance.attributes != null && appliance.attributes.autoDisagg;

                    if (isChecked != currentAutoDisagg) {
                        //update
                        setAdaTrainingText(isChecked, finalName);
                        edited = true;
                        updateAppliance(false);
                    }
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save sends the label and tags without the merge flag.
                updateAppliance(false);
            }
        });
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performDeleteAppliance(context);
            }
        });

        // Not cancellable, so the user must press Close, which returns RESULT_APPLIANCE_DELETED
        // and finishes.
        alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dialog_applianceDeleted_title))
                .setMessage(getResources().getString(R.string.dialog_applianceDeleted_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.action_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dial, int id) {
                        dial.dismiss();
                        Intent i = new Intent(context, ApplianceActivity.class);
                        setResult(RESULT_APPLIANCE_DELETED, i);
                        finish();
                    }
                })
                .create();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if(this.edited){
            savedInstanceState.putBoolean(APPLIANCE_EDITED, this.edited);
        }
        if(this.applianceDeleted){
            savedInstanceState.putBoolean(APPLIANCE_DELETED, this.applianceDeleted);
        }
        savedInstanceState.putSerializable("SELF_APPLIANCE", this.appliance);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Asks for confirmation, then removes the appliance through CurrentData.remove in a background
     * task handed to Utils.executeWhenConnected, with a progress dialog up meanwhile.
     */
    private void performDeleteAppliance(final Context context) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.dialog_deleting_title))
                .setMessage(getResources().getString(R.string.dialog_deleting_message))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Deleting...", true);
                        Analytics.deleteAppliance(appliance);

                        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Context... context) {
                                return CurrentData.remove(appliance);
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                // The progress dialog is dismissed only while it is still showing
                                // and the activity is not finishing.
                                if(progressDialog != null && progressDialog.isShowing() && !currentActivity.isFinishing()) {
                                    progressDialog.dismiss();

                                }
                                // A false result keeps the activity open and shows a failure
                                // toast.
                                if (!aBoolean) {
                                    Toast.makeText(context, getResources().getString(R.string.toast_failure_applianceDelete), Toast.LENGTH_LONG).show();
                                }else{
                                    // On success: mark deleted, set the deleted result, reset
                                    // events, request fresh statuses and cloud data, then close.
                                    applianceDeleted =true;
                                    Toast.makeText(context, getResources().getString(R.string.toast_success_applianceDelete), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(context, ApplianceActivity.class);
                                    setResult(RESULT_APPLIANCE_DELETED, i);
                                    CurrentData.applianceEvents.resetData();
                                    CurrentData.applianceStatuses.flagForceUpdate();
                                    CurrentData.applianceStatuses.flagForceUpdate();
                                    CurrentData.refreshCloudData();
                                    finish();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Sets the switch and both Ada texts together: checked shows the auto-detection copy,
     * unchecked the training-required copy, each formatted with applianceName.
     */
    private void setAdaTrainingText(boolean autoDisagg, String applianceName) {
        if (autoDisagg) {
            switchAda.setChecked(true);
            textViewSwitchAdaTitle.setText(context.getResources().getString(R.string.ada_auto_detection));
            textViewSwitchAdaCopy.setText(String.format(context.getResources().getString(R.string.ada_auto_training_copy), applianceName));
        } else {
            switchAda.setChecked(false);
            textViewSwitchAdaTitle.setText(context.getResources().getString(R.string.ada_training_required));
            textViewSwitchAdaCopy.setText(String.format(context.getResources().getString(R.string.ada_manual_training_copy), applianceName));
        }
    }

    /**
     * Sends appliance with the merge flag to JallerioClient.updateAppliance from a background task
     * while a progress dialog is shown.
     */
    private void updateAppliance(final Appliance appliance, final boolean merge) {
        this.appliance = appliance;
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.saving_field), true);
        final EditApplianceActivity context = this;

        Utils.executeWhenConnected(this, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... contexts) {
                try {
                    // The status listener is detached during the request, so a missing status
                    // meanwhile cannot raise the deleted dialog; it is re-attached here only on
                    // success, otherwise onResume adds it again.
                    CurrentData.applianceStatuses.removeRefreshListener(applianceStatusRefreshListener);
                    // A null return counts as failure, as does JallerioNotLoggedInException, which
                    // is only logged.
                    Appliance retVal = JallerioClient.updateAppliance(appliance, merge);

                    if (retVal != null) {
                        // The server's copy replaces the working appliance, so later saves and the
                        // back result use it.
                        EditApplianceActivity.this.appliance = retVal;
                        EditApplianceActivity.this.mergeHappened = merge;

                        CurrentData.applianceStatuses.flagForceUpdate();
                        CurrentData.refreshCloudData();

                        CurrentData.applianceStatuses.addRefreshListener(applianceStatusRefreshListener);
                    }
                    return retVal != null;
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    Log.e(TAG, "", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                mProgressDialog.dismiss();
                // On success statuses, appliances and events are all flagged for a forced update.
                if (success) {
                    Toast.makeText(context, getResources().getString(R.string.toast_success_update), Toast.LENGTH_LONG).show();
                    CurrentData.applianceStatuses.flagForceUpdate();
                    CurrentData.appliances.flagForceUpdate();
                    CurrentData.applianceEvents.flagForceUpdate();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.toast_failure_applianceInfoSave), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(success);
            }
        });
    }

    /**
     * Puts the current appliance into the original intent with RESULT_APPLIANCE_EDITED only when
     * something changed; otherwise any result set earlier stays.
     */
    public void onBackPressed(){
        if (this.edited) {
            Intent i = getIntent();
            i.putExtra("SELF_APPLIANCE", this.appliance);
            setResult(RESULT_APPLIANCE_EDITED, i);
        }
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow behaves like back, so the edited result is set the same way; every item is
        // reported as handled.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    /*
     * Applies the edited fields to the appliance and sends it to Jallerio Cloud.
     * adaChanged is passed on as the merge flag of the update request.
     */
    private void updateAppliance(boolean adaChanged) {
        super.onPause();

        // Once the appliance is deleted nothing is saved.
        if (applianceDeleted) return;

        // The label is trimmed before comparing, so " Fridge " and "Fridge" count as equal and
        // only a real change sets edited.
        String label = editTextLabel.getText().toString().trim();
        if (!label.equals(appliance.label)) {
            appliance.label = label;
            edited = true;
        }

        // Tags are compared with the text captured at load in the view's tag, not with
        // appliance.tags. A changed but empty text clears the tags; otherwise the text is split on
        // commas and each part trimmed, e.g. "a , b" gives {"a", "b"}.
        String tags = editTextTags.getText().toString();
        if (!tags.equals(editTextTags.getTag().toString())) {
            edited = true;
            appliance.tags = new String[]{};
            if (!tags.isEmpty()) {
                String[] tagsArray = tags.split(",");
                for (int i = 0; i < tagsArray.length; i++) {
                    tagsArray[i] = tagsArray[i].trim();
                }
                appliance.tags = tagsArray;
            }
        }

        // The switch state is copied only when the appliance already has attributes.
        if (appliance.attributes != null)
            appliance.attributes.autoDisagg = switchAda.isChecked();

        Analytics.editAppliance(appliance);
        updateAppliance(appliance, adaChanged);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both refresh listeners are detached and CurrentData's refresh runnable paused, so no
        // view updates arrive while paused; statuses are flagged so the next refresh fetches them
        // again.
        CurrentData.instMeasurement.removeRefreshListener(sampleRefreshListener);
        CurrentData.applianceStatuses.removeRefreshListener(applianceStatusRefreshListener);

        //Stop refreshing data
        CurrentData.dataRefreshRunnable.pause();
        CurrentData.applianceStatuses.flagForceUpdate();

        // Hides the keyboard, including the one forced open for a new appliance.
        InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextLabel.getWindowToken(), 0);

    }

    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = context.getSharedPreferences("com.jallerio.neuriohome.appliancenotif", Context.MODE_PRIVATE);
        // With true as default, an appliance never set has both notifications on.
        boolean onCheck = prefs.getBoolean(appliance.id + "/on", true);
        boolean offCheck = prefs.getBoolean(appliance.id + "/off", true);
        checkBoxNotifyOn.setChecked(onCheck);
        checkBoxNotifyOff.setChecked(offCheck);

        //Set listener and load data if needed
        CurrentData.instMeasurement.addRefreshListener(sampleRefreshListener);
        // Called once right away so the top bar shows cached data without waiting for the next
        // refresh.
        sampleRefreshListener.onDataRefreshed();
        CurrentData.applianceStatuses.addRefreshListener(applianceStatusRefreshListener);

        //Start refreshing data
        CurrentData.dataRefreshRunnable.resume();
        Analytics.pageVisit("EditApplianceActivity");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog's window is not left behind after the activity is
        // destroyed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including back and both deleted paths, uses the slide animation.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    /**
     * Fills the top bar from the latest instant measurement, posting the view updates to the UI
     * thread.
     */
    private TimedResource.OnDataRefreshListener sampleRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CurrentData.instMeasurement.isDataValid()) {
                            layoutActionBarConsumption.setVisibility(View.VISIBLE);
                            // Generation is shown only for a solar sensor.
                            layoutActionBarGeneration.setVisibility(CurrentData.isSolar(Configs.sensorId) ? View.VISIBLE : View.GONE);

                            InstantMeasurement[] instantMeasurement = CurrentData.instMeasurement.getResource();
                            // With no measurements both values show "-".
                            if (instantMeasurement.length == 0) {
                                textViewActionBarConsumption.setText("-");
                                textViewActionBarGeneration.setText("-");
                            } else {
                                // Consumption is rounded watts with US grouping, e.g. 1234.6
                                // becomes "1,235"; generation becomes kilowatts with one decimal:
                                // 1234 W gives round(12.34) = 12, then 12 / 10 = 1.2.
                                textViewActionBarConsumption.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(instantMeasurement[0].consumptionPower)) + " " + getResources().getString(R.string.units_watts_short));
                                textViewActionBarGeneration.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(instantMeasurement[0].generationPower / 100f) / 10f) + " " + getResources().getString(R.string.unit_kilowatts));
                            }
                            // The icon is green at or below the baseline threshold, red above it
                            // or when there is no measurement, and green when no baseline is
                            // known.
                            Double baseline = CurrentData.getBaselinePowerThreshold();
                            if (baseline != null)
                                imageViewActionBarConsumption.setImageResource(instantMeasurement.length > 0 && instantMeasurement[0].consumptionPower <= baseline ? R.drawable.ic_lightening_green : R.drawable.ic_lightening_red);
                            else
                                imageViewActionBarConsumption.setImageResource(R.drawable.ic_lightening_green);
                        } else {
                            // INVISIBLE rather than GONE keeps the space in the top bar.
                            layoutActionBarConsumption.setVisibility(View.INVISIBLE);
                            layoutActionBarGeneration.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        }
    };

    /**
     * Watches this appliance's status; when it disappears, requests fresh data and shows the
     * deleted dialog.
     */
    private TimedResource.OnDataRefreshListener applianceStatusRefreshListener = new TimedResource.OnDataRefreshListener() {
        // Counts refreshes without a status after a merge; reset when the dialog is shown.
        private int postMergeRetryCounter = 0;

        @Override
        public void onDataRefreshed() {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applianceStatus = CurrentData.getApplianceStatus(appliance.id);
                    if (applianceStatus == null) {
                        //No status for this appliance any more; it may have been deleted
                        CurrentData.applianceStatuses.flagForceUpdate();
                        CurrentData.refreshCloudData();

                        //After a merge, retry a couple of times before showing the alert
                        if (mergeHappened && postMergeRetryCounter < 2) {
                            postMergeRetryCounter++;
                        } else {
                            // Example after a merge: the first two refreshes without a status only
                            // raise the counter, the third shows the dialog. It is never shown
                            // twice at once or on a finishing activity.
                            if (alertDialog != null && !alertDialog.isShowing() && !currentActivity.isFinishing()) {
                                postMergeRetryCounter = 0;
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
    };

}
