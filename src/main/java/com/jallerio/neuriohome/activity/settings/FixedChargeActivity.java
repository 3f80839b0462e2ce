/*
 * Lets the user edit the fixed charge of the location tied to Configs.sensorId and send it to the
 * server. onCreate fills the field from the cached Location, and both Enter and Back go through
 * save(). save() checks the text, closes at once when the value is unchanged, and otherwise sends
 * the update inside a task run by Utils.executeWhenConnected. The update callback switches to the
 * UI thread to show the saving result and set the activity result, then a timer closes the screen
 * half a second later.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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

public class FixedChargeActivity extends JallerioActivity {

    private static final String TAG = FixedChargeActivity.class.getName();

    private Context context = this;

    /**
     * Cached location for the current sensor. It is null when CurrentData has none; onCreate then
     * leaves the form empty and Back only closes.
     */
    private Location location;

    private TextView textViewNewFixedCharge;
    private SavingTextView savingTextFixedCharge;

    private MaterialEditText editTextFixedCharge;

    /**
     * Extra key under which the new charge, as a double, is put into the result intent.
     */
    public static final String RESULT_FIXED_CHARGE = "result_fixed_charge";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fixed_charge);
        Utils.readPreferences(FixedChargeActivity.this);
        setTopBarTitle(getResources().getString(R.string.title_section_fixed_charge), FontSize.FONT_REGULAR);

        textViewNewFixedCharge = (TextView) findViewById(R.id.textViewNewFixedCharge);
        savingTextFixedCharge = (SavingTextView) findViewById(R.id.savingTextFixedCharge);
        editTextFixedCharge = (MaterialEditText) findViewById(R.id.editTextNewFixedCharge);

        location = CurrentData.getLocation(Configs.sensorId);
        // Returning here skips filling the field and attaching the Enter listener, so a screen
        // without a location can only be left with Back.
        if (location == null) {
            return;
        }


        textViewNewFixedCharge.setText(String.format(getString(R.string.settings_fixCharge_hint), Utils.getCurrencySymbol()));
        editTextFixedCharge.setText(location.fixedCharge+"");
        // Selecting all lets the first keystroke replace the old value.
        editTextFixedCharge.selectAll();

        Utils.showKeyboard(this);

        editTextFixedCharge.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    save();
                }
                // Returning false leaves the key event unconsumed, so the edit text still gets
                // Enter after save() has run.
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path goes through finish(), so the slide-out animation plays whether the
        // user saves, keeps the value or presses Back.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        // Back does not close directly: save() decides, so invalid input keeps the screen open
        // with an error. With no location there is nothing to save, so Back just closes.
        if (location == null) {
            finish();
            return;
        }
        save();
    }

    private void save() {
        if (editTextFixedCharge.getText().toString().trim().isEmpty()) {
            editTextFixedCharge.setError(getString(R.string.error_field_empty));
        } else {
            double charge;

            try {
                charge = Double.parseDouble(editTextFixedCharge.getText().toString().trim());
            } catch (NumberFormatException e) {
                editTextFixedCharge.setError(getString(R.string.error_invalid_number));
                return;
            }

            // Accepts 0 to 999999.99 inclusive; for example -0.01 or 1000000 show the range error
            // and keep the screen open.
            if (charge < 0 || charge > 999999.99) {
                editTextFixedCharge.setError(String.format(getString(R.string.error_fixedCharge_range), Utils.getCurrencySymbol(), Utils.getCurrencySymbol()));
                return;
            }


            // An unchanged value, such as 12.5 typed over a stored 12.5, skips the server call and
            // just closes.
            if (charge != location.fixedCharge) {
                final Intent returnIntent = getIntent();
                returnIntent.putExtra(RESULT_FIXED_CHARGE, charge);

                // A final copy is needed because the anonymous callback can't capture charge,
                // which is assigned inside the try block.
                final double fixedCharge = charge;
                savingTextFixedCharge.setSavingStarted();
                Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Context... params) {

                        CurrentData.updateLocation(context, Configs.sensorId, "fixedCharge", fixedCharge, new CurrentData.LocationUpdateCallback() {
                            @Override
                            public void onUpdateFinished(final boolean success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        savingTextFixedCharge.setSavingSuccess(success);
                                        // The result code is 1 on success and 0 on failure; the
                                        // intent carries the new charge either way.
                                        setResult(success ? 1 : 0, returnIntent);
                                        if (success) {
                                            CurrentData.userInfo.flagForceUpdate();
                                        }
                                        // The half-second delay leaves the saving result on screen
                                        // before the activity closes.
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

                        return null;
                    }
                });
            } else {
                finish();
            }
        }
    }
}
