/*
 * Edits the number of people in the home and hands the value back to the screen that opened it.
 * onCreate fills the field from the FIELD_PEOPLECOUNT extra. Both the Enter key and the back
 * button go through save, which checks the text and, on success, puts the value on the launching
 * intent with RESULT_OK. Bad input sets an error on the field and keeps the screen open, so back
 * does not leave until the value is valid. finish adds a slide-out animation.
 */
package com.jallerio.neuriohome.activity.settings.HomeInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Edit the people-count preference
 */

public class PeopleCountActivity extends JallerioActivity {
    /**
     * Both bounds are inclusive as checked in save, so 100 is accepted and 101 is rejected.
     */
    private static final int MAX_COUNT_ALLOWED = 100;
    private static final int MIN_COUNT_ALLOWED = 0;
    private MaterialEditText editTextPeopleCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_peoplecount);
        setTopBarTitle(getString(R.string.peopleCount_activity_title), FontSize.FONT_REGULAR);

        //Populate Field Text
        Intent intent = getIntent();
        // 0 doubles as "not set": a missing extra and a stored 0 both show an empty field.
        int peopleCount = 0;

        if (intent != null)
            peopleCount = intent.getIntExtra("FIELD_PEOPLECOUNT", 0);

        editTextPeopleCount = (MaterialEditText) findViewById(R.id.editTextPeopleCount);
        editTextPeopleCount.setText((peopleCount == 0 ? "" : String.valueOf(peopleCount)) + "");
        // Selecting the text lets the first keystroke replace the old value.
        editTextPeopleCount.selectAll();

        Utils.showKeyboard(this);
        editTextPeopleCount.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        save();
                    }
                }
                // Returning false leaves the key event to the field's default handling, even after
                // save has run.
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this closing transition replaces the default one.
        overridePendingTransition(R.anim.animation_left_slide_in,
                R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it goes through save and only finishes when the
        // value passes validation.
        save();
    }

    private void save() {
        int value = 0;

        // Blank text counts as 0, which is in range, so clearing the field saves 0.
        if (!editTextPeopleCount.getText().toString().trim().isEmpty()) {
            try {
                // Input such as "abc" or "12.5" throws here, shows the invalid-integer error and
                // does not finish.
                value = Integer.valueOf(editTextPeopleCount.getText().toString().trim());
            } catch (NumberFormatException e) {
                editTextPeopleCount.setError(getString(R.string.error_invalidInteger));
                return;
            }
        }

        //Do min/max validation
        if (value < MIN_COUNT_ALLOWED || value > MAX_COUNT_ALLOWED) {
            editTextPeopleCount.setError(String.format(getString(R.string.error_range_genericField),
                    "", MIN_COUNT_ALLOWED, "", MAX_COUNT_ALLOWED));
        } else {
            // Reuses the launching intent so its other extras travel back with the result.
            Intent intent = getIntent();
            intent.putExtra("FIELD_PEOPLECOUNT", value);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
