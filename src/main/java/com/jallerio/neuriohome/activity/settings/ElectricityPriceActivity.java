/*
 * Lets the user edit the electricity price per kilowatt-hour. The caller passes the current price
 * in the RESULT_ELEC_PRICE extra, and onCreate shows it selected with the keyboard open. Back, or
 * Enter in the field, validates the text with elecPriceValid. It then writes the parsed price back
 * into the intent with a changed or not-changed result code and calls saveElectricityPrice. That
 * method sends the price to the sensor's location unless it matches the stored rate. On success it
 * also updates Configs.energyRate and preferences, and in either case it flags cached data for
 * refresh and closes after a short delay.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.SavingTextView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

public class ElectricityPriceActivity extends JallerioActivity {

    /**
     * **************************************************************************
     * Constants
     * ***************************************************************************
     */

    private static final String TAG = "com.jallerio.neuriohome.activity.settings.ElectricityPriceActivity";

    /**
     * The same key names the extra in both directions: the price passed in at launch and the price
     * returned as the result. The two result codes tell the caller whether the returned value
     * differs from the one it passed.
     */
    public static final String RESULT_ELEC_PRICE = "result_elec_price";
    public static final int RESULT_ELEC_PRICE_NOT_CHANGED = 0;
    public static final int RESULT_ELEC_PRICE_CHANGED = 1;

    /**
     * **************************************************************************
     * Members
     * ***************************************************************************
     */

    private Context context = this;

    /**
     * This is null when the caller passed no price. The field then starts empty and any valid
     * entry counts as changed.
     */
    private Double newElecPrice;

    private MaterialEditText editTextNewElecPrice;
    private SavingTextView savingTextElecPrice;
    private TextView textViewNewElecPrice;


    /**
     * **************************************************************************
     * Class methods
     * ***************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_price);
        Utils.readPreferences(this);

        // Set the top bar title
        setTopBarTitle(getResources().getString(R.string.title_section_elec_price), FontSize.FONT_REGULAR);

        newElecPrice = (Double) getIntent().getSerializableExtra(RESULT_ELEC_PRICE);

        // Restore references
        editTextNewElecPrice = findViewById(R.id.editTextNewElecPrice);
        savingTextElecPrice = findViewById(R.id.savingTextElecPrice);
        textViewNewElecPrice = findViewById(R.id.textViewNewElecPrice);
        textViewNewElecPrice.setText(String.format(
                this.getString(R.string.editFieldLabel_electricityPrice),
                Utils.getCurrencySymbol() + this.getString(R.string.unit_perKiloWattHour)
        ));
        editTextNewElecPrice.setText((newElecPrice != null) ? newElecPrice.toString() : "");

        // Selecting the old value means the first keystroke replaces it instead of appending to
        // it.
        editTextNewElecPrice.selectAll();
        Utils.showKeyboard(this);
        editTextNewElecPrice.setOnKeyListener(new View.OnKeyListener() {
            // saves the price if keyboard return pressed
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent evt) {
                // Only the key-down event saves, so one Enter press does not trigger two saves.
                // Returning false leaves the key to the default handling.
                // Enter saves as Back does, so the caller gets the result too.
                if (keyCode == KeyEvent.KEYCODE_ENTER && elecPriceValid() && evt.getAction() == KeyEvent.ACTION_DOWN) {
                    onBackPressed();
                }
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result intent, so any extras the caller sent come
        // back with the new price.
        Intent intent = getIntent();

        // validate the new price before saving
        if (!elecPriceValid()) {
            // Invalid input keeps the screen open: Back only shows the error that elecPriceValid
            // set.
            return;
        }

        intent.putExtra(RESULT_ELEC_PRICE, Double.parseDouble(editTextNewElecPrice.getText().toString()));

        int resultCode;
        // newElecPrice is unboxed, so the check compares values. For example, if the caller passed
        // 0.15 and the user typed "0.150", the text parses to 0.15 and the result is
        // RESULT_ELEC_PRICE_NOT_CHANGED.
        if (newElecPrice != null && newElecPrice == Double.parseDouble(editTextNewElecPrice.getText().toString())) {
            resultCode = RESULT_ELEC_PRICE_NOT_CHANGED;
        } else {
            resultCode = RESULT_ELEC_PRICE_CHANGED;
        }

        setResult(resultCode, intent);

        // super.onBackPressed is not called, so closing the screen is left entirely to
        // saveElectricityPrice.
        saveElectricityPrice();
    }

    public void saveElectricityPrice() {
        double temp = Double.valueOf(editTextNewElecPrice.getText().toString());
        // A negative or NaN value, or one equal to the rate CurrentData holds for the sensor,
        // closes the screen without a request. For example, with a stored rate of 0.12, typing
        // 0.12 finishes at once.
        if (!(temp >= 0) || CurrentData.getEnergyRate(Configs.sensorId) == temp)
            finish();
        else {
            savingTextElecPrice.setSavingStarted();
            // temp is effectively final, which lets the callback use it. It is stored under the
            // location's "energyRate" field.
            CurrentData.updateLocation(this.context, Configs.sensorId, "energyRate", temp, new CurrentData.LocationUpdateCallback() {
                @Override
                public void onUpdateFinished(boolean success) {
                    savingTextElecPrice.setSavingSuccess(success);
                    if (success) {
                        Configs.energyRate = temp;
                        Utils.storePreferences(context);
                        // After a successful save, the location is fetched again so CurrentData
                        // reflects the new rate.
                        CurrentData.getLocation(Configs.sensorId);
                    } else {
                        // The price was not stored, so the caller keeps showing the old one.
                        setResult(RESULT_ELEC_PRICE_NOT_CHANGED);
                    }
                    // Make sure other views using costs are updated
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.dailyCons.flagForceUpdate();
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.refreshCloudData();

                    // Finish after a short delay
                    Timer timer = new Timer();
                    // The 500 ms gap keeps the state set by setSavingSuccess visible before the
                    // activity closes. The task runs on the Timer's own thread, not the UI thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
            });
        }
    }


    /**
     * The checks run in order: empty, a lone dot, negative, then above 999999.999999. The first
     * failure sets its error and returns false. For example, "-1" gets the negative error and
     * "1000000" gets the too-large error.
     */
    private boolean elecPriceValid() {
        if (editTextNewElecPrice.getText().toString().trim().equals("")) {
            editTextNewElecPrice.setError(getResources().getString(R.string.error_elecPrice_empty));
            return false;
        }
        if (editTextNewElecPrice.getText().toString().trim().equals(".")) {
            editTextNewElecPrice.setError(getResources().getString(R.string.error_elecPrice_dot));
            return false;
        }
        if (Float.valueOf(editTextNewElecPrice.getText().toString()) < 0) {
            editTextNewElecPrice.setError(getResources().getString(R.string.error_elecPrice_negative));
            return false;
        }
        if (Double.valueOf(editTextNewElecPrice.getText().toString()) > 999999.999999) {
            editTextNewElecPrice.setError(getResources().getString(R.string.error_elecPrice_tooLarge));
            return false;
        }
        return true;
    }
}
