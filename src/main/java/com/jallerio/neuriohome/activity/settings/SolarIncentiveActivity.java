/*
 * Edits the solar incentive per kWh for the sensor in Configs.sensorId. The current value comes in
 * as the double extra "FILED_SOLAR_INCENTIVE" and is shown fully selected with the keyboard open.
 * Pressing Enter or Back calls save, which validates the text and sends it through
 * CurrentData.updateLocation. On success the new value goes back under the same extra key with
 * RESULT_OK, and daily consumption and user info are flagged for a forced cloud refresh. A
 * validation error keeps the screen open; otherwise it finishes once the update reports back,
 * whether or not it succeeded.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SolarIncentiveActivity extends JallerioActivity
{
    private Context context = this;

    private TextView textViewUnitIndicator;
    private MaterialEditText editTextNewIncentive;

    //upper limit for the solar incentive
    private static final int MAX_SIZE_ALLOWED = 10000;
    //lower limit for the solar incentive
    private static final int MIN_SIZE_ALLOWED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solar_incentives);
        setTopBarTitle(getString(R.string.solarIncentive_title), JallerioActivity.FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        // Defaults to 0.0 when there is no intent or no extra.
        double currentSolarIncentive = intent != null?intent.getDoubleExtra("FILED_SOLAR_INCENTIVE", 0.0):0.0;
        textViewUnitIndicator = (TextView) findViewById(R.id.textViewUnitIndicator);
        textViewUnitIndicator.setText(Utils.getCurrencySymbol() + context.getResources().getString(R.string.unit_perKiloWattHour));

        editTextNewIncentive = (MaterialEditText) findViewById(R.id.editTextNewIncentive);
        // Concatenation gives text such as "0.12" or "0.0", and selecting all of it lets the first
        // keystroke replace it.
        editTextNewIncentive.setText("" + currentSolarIncentive);
        editTextNewIncentive.selectAll();
        //Show keyboard for direct text input

        Utils.showKeyboard(this);

        //Add listener for enter key events
        editTextNewIncentive.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    save();
                }
                // Returning false leaves the Enter key to the edit text's normal handling after
                // save has started.
                return false;
            }
        });
    }

    /**
     * Back does not close the screen directly. Only save's update callback calls finish, so
     * invalid input keeps the user here with an error shown.
     */
    @Override
    public void onBackPressed()
    {
        //save the solar incentive
        save();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    private void save()
    {
        Double solarIncentive = null;
        if(!editTextNewIncentive.getText().toString().trim().isEmpty())
        {
            try
            {
                solarIncentive = Double.parseDouble(editTextNewIncentive.getText().toString().trim());
            }
            catch (NumberFormatException nfe)
            {
                editTextNewIncentive.setError(getString(R.string.error_invalid_number));
                return;
            }

            // The accepted range is 0 to 10000 inclusive: 10000 passes and 10000.01 is rejected.
            if(solarIncentive < 0 || solarIncentive > MAX_SIZE_ALLOWED)
            {
                editTextNewIncentive.setError(String.format(getString(R.string.error_range_genericField), Utils.getCurrencySymbol(), MIN_SIZE_ALLOWED, Utils.getCurrencySymbol(), MAX_SIZE_ALLOWED));
                return;
            }
        }
        else
        {
            editTextNewIncentive.setError(getString(R.string.error_field_empty));
            return;
        }

        // The indeterminate dialog stays up until the update callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", context.getResources().getString(R.string.saving_field), true);
        // Unboxed into a final local so the callback can put it in the result intent.
        final double finalIncentive = solarIncentive;
        CurrentData.updateLocation(context, Configs.sensorId, "solarIncentive", solarIncentive, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean success)
            {
                progressDialog.dismiss();
                if(success)
                {
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("FILED_SOLAR_INCENTIVE", finalIncentive);
                    setResult(Activity.RESULT_OK, resultIntent);
                    // These flags and refreshCloudData make the next cloud fetch pick up the
                    // changed incentive.
                    CurrentData.dailyCons.flagForceUpdate();
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.refreshCloudData();
                }
                // Finishes on failure too; no result is set then, so the caller receives the
                // default canceled result.
                finish();
            }
        });
    }
}
