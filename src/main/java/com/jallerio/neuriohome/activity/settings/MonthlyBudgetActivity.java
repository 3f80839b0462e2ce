/*
 * Lets the user edit the monthly budget, starting from the value the caller passes in the intent.
 * Enter and Back both check the text with monthlyBudgetValid. Back then puts the typed number and
 * a changed or unchanged code into the result intent and calls saveMonthlyBudget. That method
 * sends the budget to the server only when it differs from the one CurrentData holds; on the
 * callback it stores the budget in Configs, flags the cached data for refresh and closes after
 * half a second. When the budget is unchanged, it closes at once.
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

public class MonthlyBudgetActivity extends JallerioActivity {

    private static final String TAG = MonthlyBudgetActivity.class.getName();

    private Context context = this;

    /**
     * Budget passed in by the caller, or null when absent; used to prefill the field and to choose
     * the result code.
     */
    private Double newMonthlyBudget;
    private TextView textViewNewMonthlyBudget;
    private MaterialEditText editTextMonthlyBudget;
    private SavingTextView savingTextMonthlyBudget;

    /**
     * The same key is read for the starting value and written with the new one, so the caller
     * reads back the extra it sent.
     */
    public static final String RESULT_MONTHLY_BUDGET = "result_monthly_budget";

    public static final int RESULT_MONTHLY_BUDGET_CHANGED = 1;
    public static final int RESULT_MONTHLY_BUDGET_NOT_CHANGED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monthly_budget);
        Utils.readPreferences(MonthlyBudgetActivity.this);
        setTopBarTitle(getResources().getString(R.string.title_section_monthly_budget), FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        // A missing extra gives null, and the field then starts empty.
        newMonthlyBudget = (Double) intent.getSerializableExtra(RESULT_MONTHLY_BUDGET);

        editTextMonthlyBudget = (MaterialEditText) findViewById(R.id.editTextMonthlyBudget);
        savingTextMonthlyBudget = (SavingTextView) findViewById(R.id.savingTextMonthlyBudget);

        textViewNewMonthlyBudget = (TextView) findViewById(R.id.textViewNewMonthlyBudget);
        textViewNewMonthlyBudget.setText(String.format(getString(R.string.monthly_budget_field_target), Utils.getCurrencySymbol()));

        editTextMonthlyBudget.setText(newMonthlyBudget != null ? newMonthlyBudget.toString() : "");
        editTextMonthlyBudget.selectAll();

        Utils.showKeyboard(this);

        editTextMonthlyBudget.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter saves only when validation passes, and as Back does, with the result.
                    if (monthlyBudgetValid()) {
                        onBackPressed();
                    }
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
        Intent returnIntent = getIntent();
        // Invalid input sets an error and returns without calling super, so Back does not leave
        // the screen until the text passes.
        if (!monthlyBudgetValid()) return;

        returnIntent.putExtra(RESULT_MONTHLY_BUDGET, Double.parseDouble(editTextMonthlyBudget.getText().toString()));
        // Compares with the passed-in value. If 150.0 was passed and "150" is typed, both parse to
        // the same double and the result is NOT_CHANGED; any other number, or a null start, gives
        // CHANGED.
        setResult((newMonthlyBudget != null && (newMonthlyBudget) == Double.parseDouble(editTextMonthlyBudget.getText().toString())) ?
                RESULT_MONTHLY_BUDGET_NOT_CHANGED : RESULT_MONTHLY_BUDGET_CHANGED, returnIntent);
        saveMonthlyBudget();
    }

    public void saveMonthlyBudget() {
        final double temp = Double.valueOf(editTextMonthlyBudget.getText().toString());

        // Checks against the budget CurrentData holds rather than the intent value, so the server
        // call is skipped when the stored budget already equals the typed one.
        if (temp >= -999999.99 && CurrentData.getMonthlyBudget(Configs.sensorId) != temp) {
            savingTextMonthlyBudget.setSavingStarted();
            CurrentData.updateLocation(context, Configs.sensorId, "budget", temp, new CurrentData.LocationUpdateCallback() {
                @Override
                public void onUpdateFinished(boolean success) {
                    savingTextMonthlyBudget.setSavingSuccess(success);
                    if (success) {
                        // Kept in Configs and in preferences so the new budget is used before the
                        // cloud data is fetched again.
                        Configs.budget = temp;
                        Utils.storePreferences(context);
                    } else {
                        // The budget was not stored, so the caller keeps showing the old one.
                        setResult(RESULT_MONTHLY_BUDGET_NOT_CHANGED);
                    }
                    // Cached user info and daily consumption are marked stale and a cloud refresh
                    // is started, whether or not the save succeeded.
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.dailyCons.flagForceUpdate();
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.refreshCloudData();
                    // Closing waits half a second so the saving result shows first.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Accepts -10000 to 10000 inclusive; e.g. 10000.5 fails the upper bound. Empty text, a lone
     * "." and a lone "-" each get their own error.
     */
    private boolean monthlyBudgetValid(){
        if (editTextMonthlyBudget.getText().toString().trim().equals("")) {
            editTextMonthlyBudget.setError(getResources().getString(R.string.error_monthlyBudget_empty));
            return false;
        } else if (editTextMonthlyBudget.getText().toString().trim().equals(".")) {
            editTextMonthlyBudget.setError(getResources().getString(R.string.error_monthlyBudget_dot));
            return false;
        } else if (editTextMonthlyBudget.getText().toString().trim().matches("-\\.?")) {
            // A lone minus sign, with or without a dot, is no number either.
            editTextMonthlyBudget.setError(getResources().getString(R.string.error_invalid_number));
            return false;
        }
        else if(Float.valueOf(editTextMonthlyBudget.getText().toString()) < -10000){
            editTextMonthlyBudget.setError(String.format(context.getString(R.string.monthly_budget_error_range), Utils.getCurrencySymbol(), Utils.getCurrencySymbol()));
            return false;
        }else if(Double.valueOf(editTextMonthlyBudget.getText().toString())>10000){
            editTextMonthlyBudget.setError(String.format(context.getString(R.string.monthly_budget_error_range), Utils.getCurrencySymbol(), Utils.getCurrencySymbol()));
            return false;
        }
        else{
            return true;
        }
    }
}
