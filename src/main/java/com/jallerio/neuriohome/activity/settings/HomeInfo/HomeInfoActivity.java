/*
 * Lets the user edit the home's postal code, home type, size and resident count for the location
 * of Configs.sensorId. onStart copies the cached location from CurrentData into a baseline
 * (originalLocation) and a working copy (location). Each row opens a child editor seeded with its
 * current value, and onActivityResult writes the returned extra back into the working copy. It
 * then recomputes edited and swaps the back arrow for Save and Cancel. Save sends the working copy
 * through CurrentData.updateHomeInformation, and Cancel offers to discard; the Save/Cancel buttons
 * only exist after onEditMenuCreated has run, and onActivityResult relies on them.
 */
package com.jallerio.neuriohome.activity.settings.HomeInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EditableForm;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Utils;

/**
 * This provides an activity for editing the home information: zip code, home type, home size and people count.
 */
public class HomeInfoActivity extends JallerioActivity implements EditableForm {
    /**
     * Request codes handed to startActivityForResult and matched in onActivityResult to decide
     * which field of the working copy a returned intent overwrites.
     */
    private static final int REQUEST_ZIP = 0;
    private static final int REQUEST_HOMETYPE = 1;
    private static final int REQUEST_HOMESIZE = 2;
    private static final int REQUEST_PEOPLECOUNT = 3;

    private Context context;
    private Button buttonSave;
    private Button buttonCancel;
    private ImageView buttonActionBack;

    /**
     * Baseline for change detection, re-cloned from the cache on every onStart; edited is true
     * only while location differs from it.
     */
    private Location originalLocation;

    private RelativeLayout layoutZip;
    private RelativeLayout layoutType;
    private RelativeLayout layoutSize;
    private RelativeLayout layoutPeopleCount;

    private TextView textViewZip;
    private TextView textViewHomeType;
    private TextView textViewHomeSize;
    private TextView textViewPeopleCount;

    /**
     * Working copy that the child editors change; replaced from the baseline only while edited is
     * false, so pending edits survive the onStart that runs when a child screen returns.
     */
    private Location location;
    /**
     * Drives Save/Cancel visibility and guards the working copy in onStart; cleared after a
     * discard or a successful save.
     */
    private boolean edited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_home_information);
        setTopBarTitle(getString(R.string.homeInfo_activity_title), FontSize.FONT_REGULAR);

        layoutZip = (RelativeLayout) findViewById(R.id.layoutZip);
        layoutType = (RelativeLayout) findViewById(R.id.layoutType);
        layoutSize = (RelativeLayout) findViewById(R.id.layoutSize);
        layoutPeopleCount = (RelativeLayout) findViewById(R.id.layoutPeopleCount);

        textViewZip = (TextView) findViewById(R.id.textViewZip);
        textViewHomeType = (TextView) findViewById(R.id.textViewHomeType);
        textViewHomeSize = (TextView) findViewById(R.id.textViewHomeSize);
        textViewPeopleCount = (TextView) findViewById(R.id.textViewPeopleCount);

        // Each row sends the current working value under the same extra key its editor replies
        // with, and the request code tells onActivityResult which field to update.
        layoutZip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, ZipCodeActivity.class);
                intent.putExtra("FIELD_ZIP", location.postalCode);
                startActivityForResult(intent, REQUEST_ZIP);
                overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, HomeTypeActivity.class);
                intent.putExtra("FIELD_HOMETYPE", location.homeType);
                startActivityForResult(intent, REQUEST_HOMETYPE);
                overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutSize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, HomeSizeActivity.class);
                intent.putExtra("FIELD_HOMESIZE", location.homeSize);
                startActivityForResult(intent, REQUEST_HOMESIZE);
                overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        layoutPeopleCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, PeopleCountActivity.class);
                intent.putExtra("FIELD_PEOPLECOUNT", location.residents);
                startActivityForResult(intent, REQUEST_PEOPLECOUNT);
                overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (CurrentData.getLocation(Configs.sensorId) != null) {
            // Cloned rather than shared so edits to location never touch the cached object, which
            // Cancel compares against.
            originalLocation = CurrentData.getLocation(Configs.sensorId).clone();
            if (!edited) {
                location = originalLocation.clone();
            }
        } else if ( !this.isFinishing() ) {
            // No location available: warn the user and close
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so the only way past the warning is OK, which closes the screen.
            builder.setTitle(context.getResources().getString(R.string.dialog_warning_title))
                    .setMessage(getResources().getString(R.string.dialog_warning_messsage))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // populateInfo does nothing while location is null, so the rows stay blank behind the
        // warning.
        populateInfo();
    }

    @Override
    public void onEditMenuCreated(View rootView) {
        // Save, Cancel and the edit button start hidden; onActivityResult shows Save and Cancel
        // once the working copy differs from the baseline.
        buttonSave = (Button) rootView.findViewById(R.id.actionBarSaveButton);
        buttonSave.setVisibility(View.INVISIBLE);
        buttonCancel = (Button) rootView.findViewById(R.id.actionBarCancelButton);
        buttonCancel.setVisibility(View.INVISIBLE);
        buttonActionBack = (ImageView) rootView.findViewById(R.id.imageViewLeftButton);
        rootView.findViewById(R.id.actionBarEditButton).setVisibility(View.INVISIBLE);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The discard prompt only appears when the working copy differs from the cached
                // location; otherwise tapping Cancel does nothing.
                if (!location.equals(CurrentData.getLocation(Configs.sensorId))) {
                    showDiscardAlert();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null data, as the type picker returns when the choice is unchanged or the user backs
        // out, leaves the working copy as it was but still re-evaluates edited below.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_ZIP:
                    location.postalCode = data.getStringExtra("FIELD_ZIP");
                    break;
                case REQUEST_HOMETYPE:
                    String newHomeType = data.getStringExtra("FIELD_HOMETYPE");
                    // An empty type is turned back into null when the baseline had none, so the
                    // equality check below does not count null versus "" as an edit.
                    if (newHomeType.isEmpty() && originalLocation.homeType == null) {
                        newHomeType = null;
                    }
                    location.homeType = newHomeType;
                    break;
                case REQUEST_HOMESIZE:
                    // A missing extra reads as 0, the same value the size and people editors use
                    // for blank input.
                    location.homeSize = data.getIntExtra("FIELD_HOMESIZE", 0);
                    break;
                case REQUEST_PEOPLECOUNT:
                    location.residents = data.getIntExtra("FIELD_PEOPLECOUNT", 0);
                    break;
            }
        }
        // False whenever there is no baseline, so without a cached location the Save button never
        // appears.
        edited = (originalLocation != null && !location.equals(originalLocation));

        // While edited, Save and Cancel replace the back arrow, so leaving goes through save or
        // the discard prompt.
        buttonSave.setVisibility(edited ? View.VISIBLE : View.INVISIBLE);
        buttonCancel.setVisibility(edited ? View.VISIBLE : View.INVISIBLE);
        buttonActionBack.setVisibility(edited ? View.INVISIBLE : View.VISIBLE);

        populateInfo();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void populateInfo() {
        if (location != null) {
            // Codes up to 20 characters show in full; longer ones keep 17 characters plus "...",
            // giving 20, e.g. a 25-character code shows its first 17.
            if (location.postalCode.length() <= 20) {
                textViewZip.setText(location.postalCode);
            } else {
                textViewZip.setText(location.postalCode.substring(0, 17) + "...");
            }

            // A type with no label or an empty value shows a blank row.
            String friendlyHomeType = Location.HomeType.getLabel(location.homeType);
            textViewHomeType.setText((friendlyHomeType == null || location.homeType.isEmpty() ? "" : friendlyHomeType));
            // Zero or negative counts show as blank rather than "0".
            textViewHomeSize.setText("" + (location.homeSize > 0 ? location.homeSize : ""));
            textViewPeopleCount.setText("" + (location.residents > 0 ? location.residents : ""));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Reverse of the slide used when opening child editors.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    /**
     * Discard clears edited and closes without saving; Cancel just closes the dialog and keeps the
     * pending edits.
     */
    private void showDiscardAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_deleting_message))
                .setMessage(getResources().getString(R.string.dialog_discard_homeInfo_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        edited = false;
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void save() {
        // Indeterminate and blocking while the update runs; dismissed on both outcomes inside the
        // callback.
        final ProgressDialog savingDialog = ProgressDialog.show(this,
                getString(R.string.saving_field),
                getString(R.string.dialog_wait_message),
                true);

        CurrentData.updateHomeInformation(this, Configs.sensorId, location, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(final boolean succeeded) {
                // The callback body is posted to the UI thread because it dismisses dialogs and
                // shows alerts.
                runOnUiThread(new Runnable() {
                    public void run() {
                        savingDialog.dismiss();
                        if ( succeeded ) {
                            Analytics.buttonEvent("save_home_information");
                            // Once a connection is available, the banner status is set in the
                            // background; the screen closes without waiting for it.
                            Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
                                protected Boolean doInBackground(Context... params) {
                                    CurrentData.setHomeComparisonBannerStatus(true);
                                    return null;
                                }
                            });

                            edited = false;
                            finish();
                        }
                        else {
                            // Inform the user of the error by showing an alert
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getString(R.string.dialog_failure_infoSaving_title))
                                    .setMessage(getString(R.string.dialog_failure_infoSaving_message))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.action_try_again), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                });

            }
        });
    }
}
