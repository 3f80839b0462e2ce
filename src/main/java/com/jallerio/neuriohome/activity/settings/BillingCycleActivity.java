/*
 * Edits the day of the month on which the billing cycle starts for the current sensor's location.
 * The current day arrives as a serializable Integer extra under RESULT_BILLING_CYCLE_START_DAY and
 * prefills the field. Enter and Back both call saveBillingCycleDay. It validates through
 * billingDateFieldValid and sets a CHANGED or NOT_CHANGED result carrying the typed text. It sends
 * the change through CurrentData.updateLocation only when the day differs from the stored one. A
 * successful save updates Configs, flags consumption and user data for update and stores
 * preferences; either outcome closes the screen after 500 ms.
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
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

public class BillingCycleActivity extends JallerioActivity {

    public static final String RESULT_BILLING_CYCLE_START_DAY = "result_billing_cycle_start_day";
    public static final int RESULT_BILLING_CYCLE_NOT_CHANGED = 0;
    public static final int RESULT_BILLING_CYCLE_CHANGED = 1;
    private static final String TAG = BillingCycleActivity.class.getCanonicalName();
    private Context context = this;
    /**
     * Null when the launching intent has no such extra; the field then starts empty.
     */
    private Integer billingCycleStartDay;

    private MaterialEditText editTextNewBillingCycleDay;
    private SavingTextView savingTextBillingCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing_cycle);
        Utils.readPreferences(this);

        setTopBarTitle(getResources().getString(R.string.title_section_billing_cycle), FontSize.FONT_REGULAR);

        billingCycleStartDay = (Integer) getIntent().getSerializableExtra(RESULT_BILLING_CYCLE_START_DAY);

        savingTextBillingCycle = findViewById(R.id.savingTextBillingCycle);
        editTextNewBillingCycleDay = findViewById(R.id.editTextNewBillingCycleDay);
        editTextNewBillingCycleDay.setText(billingCycleStartDay != null ? billingCycleStartDay.toString() : "");
        editTextNewBillingCycleDay.selectAll();
        Utils.showKeyboard(this);
        editTextNewBillingCycleDay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveBillingCycleDay();
                }
                // Returning false leaves Enter to the field's own handling as well.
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
        // Back never closes directly; an invalid day keeps the screen open with an error on the
        // field.
        saveBillingCycleDay();
    }

    public void saveBillingCycleDay() {

        // The launching intent is reused as the result, so its start-day extra is replaced by the
        // typed text as a String.
        final Intent returnIntent = getIntent();

        if (!billingDateFieldValid()) {
            return;
        }

        // The result is set before the request; a failed save turns it into NOT_CHANGED.
        returnIntent.putExtra(RESULT_BILLING_CYCLE_START_DAY, editTextNewBillingCycleDay.getText().toString());
        // parseInt cannot throw here because validation already passed. For example, a stored 15
        // with a typed "15" gives NOT_CHANGED; a typed "20", or no stored day, gives CHANGED.
        setResult((billingCycleStartDay != null && billingCycleStartDay == Integer.parseInt(editTextNewBillingCycleDay.getText().toString())) ? RESULT_BILLING_CYCLE_NOT_CHANGED : RESULT_BILLING_CYCLE_CHANGED, returnIntent);

        Integer day;
        try {
            day = Integer.valueOf(editTextNewBillingCycleDay.getText().toString());
        } catch (NumberFormatException e) {
            if (!editTextNewBillingCycleDay.getText().toString().isEmpty()) {
                editTextNewBillingCycleDay.setError(getString(R.string.error_invalidInteger));
                return;
            }
            day = null;
        }
        final Integer localDate = day;

        // Compares the stored and typed days as Integer references; when no day is stored, any
        // valid typed day sends the update.
        if (CurrentData.getBillingCycleDay(Configs.sensorId) != localDate) {
            savingTextBillingCycle.setSavingStarted();

            // Sends only the billingCycleDay field of the location for the current sensor; the
            // callback reports success or failure.
            CurrentData.updateLocation(context, Configs.sensorId, "billingCycleDay", localDate, new CurrentData.LocationUpdateCallback() {
                @Override
                public void onUpdateFinished(final boolean success) {
                    // The callback may arrive off the main thread, so the view and result changes
                    // are posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            savingTextBillingCycle.setSavingSuccess(success);
                            if (success) {
                                Configs.billingCycleDay = localDate;

                                // After the day changes, daily and total consumption and user info
                                // are all flagged for a forced update.
                                CurrentData.dailyCons.flagForceUpdate();
                                CurrentData.totalCons.flagForceUpdate();
                                CurrentData.userInfo.flagForceUpdate();

                                Utils.storePreferences(context);
                                CurrentData.getLocation(Configs.sensorId);

                            } else {
                                // Replaces the earlier result with NOT_CHANGED and no data intent,
                                // so the caller does not receive the typed day.
                                setResult(RESULT_BILLING_CYCLE_NOT_CHANGED);
                            }

                            // Closes 500 ms later whether or not the save succeeded; the timer's
                            // thread ends with it.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    finish();
                                    timer.cancel();
                                }
                            }, 500L);
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    /** return the boolean value to show that the captured date
     * is valid or not.
     * @return valid */
    private boolean billingDateFieldValid() {
        // Empty text is rejected first, so the parse below only ever sees a non-empty string.
        if (editTextNewBillingCycleDay.getText().toString().isEmpty()) {
            editTextNewBillingCycleDay.setError(getString(R.string.error_field_empty));
            return false;
        }

        Integer day;
        try {
            // Integer.valueOf rejects non-digits and values beyond the int range, for example "3a"
            // or "99999999999".
            day = Integer.valueOf(editTextNewBillingCycleDay.getText().toString());
        } catch (NumberFormatException e) {
            editTextNewBillingCycleDay.setError(getString(R.string.error_invalidInteger));
            return false;
        }

        if (day == null) {
            editTextNewBillingCycleDay.setError(getString(R.string.error_billingDate_somethingWrong));
            return false;
        }

        // A parsed number can still be out of range, so the day bounds are checked last with their
        // own message.
        if (!billingDateValid(day)) {
            editTextNewBillingCycleDay.setError(getString(R.string.error_billingDate_range));
            return false;
        }

        return true;
    }

    private boolean billingDateValid(Integer day) {
        // Accepts 1 through 31 whatever the month; for example, 31 passes, while 0 and 32 fail.
        return day != null && day >= 1 && day <= 31;
    }
}
