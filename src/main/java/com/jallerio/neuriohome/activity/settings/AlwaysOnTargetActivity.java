/*
 * Edits the always-on target for the current sensor's location. The starting value arrives in the
 * FIELD_ALWAYSON_TARGET intent extra, defaulting to 0, and both Enter and Back call save. save
 * parses and range-checks the text. It closes without a request when there is no location or the
 * value matches the current target. Otherwise it sends a NameScore named "target" through
 * CurrentData.updateAlwaysOnTarget. The callback moves to the UI thread, shows the outcome,
 * returns the new value as a result on success and closes the screen 500 ms later either way.
 */
package com.jallerio.neuriohome.activity.settings;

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

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlwaysOnTargetActivity extends JallerioActivity {

    /**
     * Shown as 0 when the launching intent carries no extra.
     */
    private int target = 0;

    private MaterialEditText editTextNewTarget;

    private SavingTextView savingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alwayson_target);
        setTopBarTitle(getString(R.string.alwaysOn_activity_title), FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        if (intent != null) {
            target = intent.getIntExtra("FIELD_ALWAYSON_TARGET", 0);
        }

        savingText = findViewById(R.id.savingTextTarget);
        editTextNewTarget = findViewById(R.id.editTextNewTarget);
        editTextNewTarget.setText(target + "");
        editTextNewTarget.selectAll();
        Utils.showKeyboard(this);
        editTextNewTarget.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                /* On Enter key pressed */
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    save();
                    // Returning true consumes Enter so the field does not also act on it.
                    return true;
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

    private void save() {
        int finalTarget;
        try {
            // The text is trimmed before parsing, so " 25 " becomes 25; empty or non-numeric text
            // such as "1.5" lands in the catch.
            finalTarget = Integer.parseInt(editTextNewTarget.getText().toString().trim());
        } catch (NumberFormatException e) {
            editTextNewTarget.setError(getResources().getString(R.string.error_invalidInteger));
            return;
        }
        // Accepts 0 through 1000000 inclusive; for example, -1 or 1000001 show the range error and
        // keep the screen open.
        if (finalTarget < 0 || finalTarget > 1000000) {
            // Fills the generic range message with empty strings around the bounds 0 and 1000000.
            editTextNewTarget.setError(String.format(getResources().getString(R.string.error_range_genericField), "", 0, "", 1000000));
            return;
        }

        Location location = CurrentData.getLocation(Configs.sensorId);
        if (location != null) {
            // An unchanged value closes at once, with no request and no result set.
            if (finalTarget == CurrentData.getAlwaysOnTarget(Configs.sensorId)) {
                finish();
                return;
            }

            savingText.setSavingStarted();
            Location.NameScore alwaysOnTarget = new Location.NameScore();
            alwaysOnTarget.name = "target";
            alwaysOnTarget.score = finalTarget;
            // Timestamped with the device's current time at the moment of saving.
            alwaysOnTarget.updatedAt = new Date();

            CurrentData.updateAlwaysOnTarget(AlwaysOnTargetActivity.this, Configs.sensorId, alwaysOnTarget, new CurrentData.LocationUpdateCallback() {
                @Override
                public void onUpdateFinished(final boolean success) {
                    // The callback may arrive off the main thread, so the view updates and result
                    // handling are posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            savingText.setSavingSuccess(success);
                            // Reuses the launching intent, so the returned extra replaces the
                            // original FIELD_ALWAYSON_TARGET value.
                            final Intent returnIntent = getIntent();
                            returnIntent.putExtra("FIELD_ALWAYSON_TARGET", finalTarget);
                            if (success) {
                                // This line only runs on success, so the code is 1 here; on
                                // failure no result is set and the caller gets the default
                                // canceled code.
                                setResult(success ? 1 : 0, returnIntent);
                                CurrentData.userInfo.flagForceUpdate();
                            }

                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500L);
                        }
                    });
                }
            });
        } else {
            // With no cached location there is nothing to update, so the screen just closes.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        save();
    }
}
