/*
 * Lets the user rename the location tied to Configs.sensorId. onCreate prefills the field from the
 * cached Location, and Enter and Back both call save(). save() checks the text, closes at once
 * when the trimmed name is unchanged, and otherwise sends it through CurrentData.updateLocation.
 * The callback shows the saving result on the UI thread, sets the result only on success, and
 * closes the screen after half a second.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.SavingTextView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

public class LocationNameActivity extends JallerioActivity {
    private static final String TAG = LocationNameActivity.class.getName();

    private Context context = this;

    /**
     * Null when CurrentData has no location for the sensor; onCreate then stops before finding the
     * views.
     */
    Location location;
    MaterialEditText editTextNewLocationName;
    SavingTextView savingTextLocationName;

    public static final String RESULT_LOCATION_NAME = "result_location_name";
    /**
     * Result codes for the caller; the new name travels under RESULT_LOCATION_NAME.
     */
    public static final int RESULT_LOCATION_NAME_CHANGED = 1;
    public static final int RESULT_LOCATION_NAME_NOT_CHANGED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_name);
        setTopBarTitle(getResources().getString(R.string.title_section_location_name), FontSize.FONT_REGULAR);
        Utils.readPreferences(LocationNameActivity.this);

        location = CurrentData.getLocation(Configs.sensorId);
        // Returning here leaves the edit text and saving view unassigned, which is why
        // onBackPressed checks location before calling save().
        if (location == null) {
            return;
        }

        editTextNewLocationName = (MaterialEditText) findViewById(R.id.editTextNewLocationName);
        editTextNewLocationName.setText(location.name);
        editTextNewLocationName.selectAll();

        Utils.showKeyboard(this);

        editTextNewLocationName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    save();
                }
                // Not consuming the key lets the edit text still handle Enter.
                return false;
            }
        });

        savingTextLocationName = (SavingTextView) findViewById(R.id.savingTextLocationName);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        // Back goes through save(), so an empty or overlong name keeps the screen open with an
        // error. With no location there is nothing to save, so Back just closes.
        if (location == null) {
            finish();
            return;
        }
        save();
    }

    private void save() {
        if (editTextNewLocationName.getText().toString().trim().isEmpty()) {
            editTextNewLocationName.setError("Name cannot be empty!");
        } else if ((editTextNewLocationName.getText().toString()).length() > 50) {
            editTextNewLocationName.setError(getString(R.string.error_locationName_maxLength));
        } else {
            String locationName = editTextNewLocationName.getText().toString().trim();

            // The name is compared after trimming, so adding only surrounding spaces counts as no
            // change and closes without a server call.
            if (!(locationName.equals(location.name))) {

                savingTextLocationName.setSavingStarted();
                final Intent returnIntent = getIntent();

                returnIntent.putExtra(RESULT_LOCATION_NAME, locationName);
                CurrentData.updateLocation(context, Configs.sensorId, "name", locationName, new CurrentData.LocationUpdateCallback() {
                    @Override
                    public void onUpdateFinished(final boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                savingTextLocationName.setSavingSuccess(success);
                                // On failure no result is set here, so the caller gets the
                                // activity's default result unless one was set earlier.
                                if (success) {
                                    setResult(success ? RESULT_LOCATION_NAME_CHANGED : RESULT_LOCATION_NAME_NOT_CHANGED, returnIntent);
                                    CurrentData.userInfo.flagForceUpdate();
                                }
                                // The delay keeps the saving result visible for half a second
                                // before closing.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            }
                        });
                    }
                });

            } else {
                finish();
            }
        }
    }


}
