/*
 * Builds a list dialog of the appliance types the user can add, then saves the chosen one to the
 * cloud. The constructor filters the configured appliance list and compares each entry with the
 * appliances already in CurrentData. From that it sets a count, an on-device disaggregation flag
 * and a numbered label on a clone of each entry, and hands the clones to the list adapter. A tap
 * either refuses a second on-device appliance or starts the save: it blocks further taps, shows a
 * progress dialog and runs the save in an AsyncTask once connected. The progress dialog field is
 * shared with dismissAllDialogs, which may dismiss and null it while the save runs.
 */
package com.jallerio.neuriohome.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.fragment.RealtimeFragment;
import com.jallerio.neuriohome.listadapter.NewApplianceListAdapter;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewApplianceDialog extends Dialog {

    private static final String TAG = NewApplianceDialog.class.getName();

    NewApplianceListAdapter arrayAdapterNewAppliance;
    ListView listViewAppliances;
    ProgressDialog progressDialog;
    TextView textViewDialogTitle;

    public NewApplianceDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_new_appliance);

        listViewAppliances = (ListView) findViewById(R.id.listViewAppliances);
        textViewDialogTitle = (TextView) findViewById(R.id.textViewDialogTitle);
        textViewDialogTitle.setTypeface(Typefaces.get(context, "Calibre-Light"));

        ArrayList<ApplianceConfig.ApplianceConfigItem> availableList;
        ApplianceConfig applianceConfig = ApplianceConfig.instance(context);
        ArrayList<ApplianceConfig.ApplianceConfigItem> offeredAppliances = new ArrayList<>();
        availableList = new ArrayList<>();
        // Copied into a local list; the entries changed below are clones from clone(), not these
        // items.
        availableList.addAll(applianceConfig.getAvailableList());

        List<Appliance> cloudAppliances = Arrays.asList(CurrentData.appliances.getResource());

        // Having Ada decides both the power filter below and whether new entries default to
        // on-device disaggregation.
        boolean isAda = CurrentData.userHasAda();

        // Entries are skipped when they are not addable or carry the unknown-appliance name. For a
        // user without Ada, they are also skipped when powerMax is below 400, unless the name is
        // "other". For example, a non-Ada user is not offered a type with powerMax 300 named
        // "kettle", but still sees "other" whatever its powerMax.
        for (int i = 0; i < availableList.size(); i++) {

            // Unknown and non-addable appliances are never offered
            if (!availableList.get(i).addable
                    || availableList.get(i).name.equals(context.getResources().getString(R.string.unknown_appliance_name))
                    || ((!isAda && availableList.get(i).powerMax < 400) && !availableList.get(i).name.equals("other"))) {
                continue;
            }

            int numExistingAppliances = 0;

            // Follows the last matching appliance in the cloud
            boolean isDisaggregable = false;
            // Counts cloud appliances sharing this type's name. isDisaggregable is overwritten on
            // each match, so only the last match's attributes decide it, and a match with null
            // attributes sets it false.
            for (Appliance app : cloudAppliances) {
                if (availableList.get(i).name.equals(app.name)) {
                    numExistingAppliances++;
                    isDisaggregable = (app.attributes != null
                            && (app.attributes.autoTagged || app.attributes.autoDisagg));
                }
            }

            ApplianceConfig.ApplianceConfigItem newAppliance = availableList.get(i).clone();
            // On-device when the user has Ada and the type allows it, or when an existing
            // appliance of this type is already auto-tagged or auto-disaggregated.
            newAppliance.autoDisagg = (isAda && availableList.get(i).autoDisagg) || (numExistingAppliances > 0 && isDisaggregable);
            try {
                newAppliance.count = numExistingAppliances;
                // Only types that are not on-device get a number. With label "Fridge", two
                // existing fridges and autoDisagg false, the label becomes "Fridge 3"; with none
                // existing, only a space is appended.
                newAppliance.label = Configs.instance(context).applianceConfig.getString(newAppliance.name, "label")
                        + (newAppliance.autoDisagg ? "" : " " + (newAppliance.count > 0 ? newAppliance.count + 1: ""));
            } catch (Exception ex) {
                // count is already set when the label lookup throws, so the entry is still offered
                // with the clone's label.
                Log.e(TAG, "Failed to change label", ex);
            }

            offeredAppliances.add(newAppliance);
        }

        arrayAdapterNewAppliance = new NewApplianceListAdapter(context, offeredAppliances, this.getLayoutInflater());
        listViewAppliances.setAdapter(arrayAdapterNewAppliance);

        listViewAppliances.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            Appliance newAppliance;

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final ApplianceConfig.ApplianceConfigItem selectedAppliance = arrayAdapterNewAppliance.getItem(position);
                // count was fixed when the list was built, so this refuses any on-device type that
                // already existed in the cloud at that time.
                if (selectedAppliance.autoDisagg && selectedAppliance.count > 0) {
                    // If on-device appliance, can only add one at a time
                    AlertDialog.Builder messageDialog = new AlertDialog.Builder(context);
                    messageDialog
                            .setTitle(context.getResources().getString(R.string.ada_cannot_add))
                            .setMessage(String.format(context.getResources().getString(R.string.ada_only_one), selectedAppliance.label.toLowerCase()))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(R.string.action_ok), null);
                    AlertDialog messageDialogAlert = messageDialog.create();
                    messageDialogAlert.show();
                    return;
                }

                // Removing the listener ignores further taps while the save runs; the dialog is
                // dismissed afterwards whatever the outcome, so the listener is not restored.
                listViewAppliances.setOnItemClickListener(null);
                progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving_field), true);

                // The listener's newAppliance field carries the request into the background task,
                // which replaces it with the saved result.
                newAppliance = new Appliance(selectedAppliance.name, selectedAppliance.label, CurrentData.getLocationId(Configs.sensorId));
                newAppliance.attributes = new Appliance.Attributes();
                newAppliance.attributes.autoDisagg = selectedAppliance.autoDisagg;
                newAppliance.attributes.autoTagged = selectedAppliance.autoDisagg;

                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Context... contexts) {
                        // Runs off the UI thread; a null result from CurrentData.add counts as
                        // failure.
                        newAppliance = CurrentData.add(newAppliance);
                        return newAppliance != null;
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        super.onPostExecute(isSuccess);

                        // The cast requires the dialog to have been built with an Activity
                        // context. A finishing activity skips all UI work, leaving both dialogs as
                        // they are.
                        if (context == null || ((Activity) context).isFinishing()) return;

                        // dismissAllDialogs may have dismissed and dropped it during the save.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        NewApplianceDialog.this.dismiss();
                        if (isSuccess) {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.toast_success_applianceAdd),
                                    Toast.LENGTH_LONG)
                                    .show();

                            Analytics.addAppliance(newAppliance);

                            // Forces the next status fetch and reloads cloud data so the new
                            // appliance appears, then opens its activity view.
                            CurrentData.applianceStatuses.flagForceUpdate();
                            CurrentData.refreshCloudData();

                            RealtimeFragment.showApplianceActivity(newAppliance, true);
                        } else {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.toast_failure_applianceAdd),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                });

            }
        });

    }

    /**
     * Closes the progress dialog if it is showing and clears the field so a pending save skips it,
     * then closes this dialog if shown; either may already be closed.
     */
    public void dismissAllDialogs(){
        if(progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(isShowing()) {
            dismiss();
        }
    }

}
