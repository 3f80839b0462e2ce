/*
 * Edits the home size for HomeInfoActivity, which passes the current value in FIELD_HOMESIZE.
 * Pressing Enter or Back both call save. save parses the text, checks it against 0 to 1,000,000
 * inclusive, and replies with RESULT_OK and the number in the same extra. Blank text saves as 0,
 * and invalid text shows an error and keeps the screen open, so Back cannot leave while the input
 * is invalid.
 */
package com.jallerio.neuriohome.activity.settings.HomeInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class HomeSizeActivity extends JallerioActivity {
    /**
     * Inclusive bounds checked in save.
     */
    private static final int MAX_SIZE_ALLOWED = 1000000;
    private static final int MIN_SIZE_ALLOWED = 0;

    private MaterialEditText editTextNewHomeSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homesize);
        setTopBarTitle(getString(R.string.homeSize_activity_title), FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        int defaultHomeSize = 0;
        if ( intent != null ) {
            defaultHomeSize = intent.getIntExtra("FIELD_HOMESIZE", 0);
        }

        editTextNewHomeSize = (MaterialEditText) findViewById(R.id.editTextNewHomeSize);
        // Zero shows as blank, and selectAll makes the first keystroke replace the old value.
        editTextNewHomeSize.setText("" + (defaultHomeSize != 0 ? defaultHomeSize : ""));
        editTextNewHomeSize.selectAll();
        Utils.showKeyboard(this);

        editTextNewHomeSize.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    save();
                }
                // Returning false lets the key event continue to the field's own handling after
                // save runs.
                return false;
            }
        });
    }


    /**
     * Back never cancels; it saves or, on invalid input, stays with an error shown.
     */
    @Override
    public void onBackPressed()
    {
        save();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    private void save() {
        int homeSize = 0;

        // Blank input skips parsing and saves 0.
        if ( !editTextNewHomeSize.getText().toString().trim().isEmpty()) {
            try {
                // Text such as "12.5" or a value beyond int range throws NumberFormatException and
                // is reported as invalid.
                homeSize = Integer.valueOf(editTextNewHomeSize.getText().toString().trim());
            } catch (NumberFormatException e) {
                editTextNewHomeSize.setError(getString(R.string.error_invalidInteger));
                return;
            }
        }

        // For example 2000000 is rejected here, while 0 and 1000000 pass.
        if ( homeSize < MIN_SIZE_ALLOWED || homeSize > MAX_SIZE_ALLOWED ) {
            // The two empty strings and the two bounds fill the resource's format arguments in
            // order.
            editTextNewHomeSize.setError(String.format(
                    getString(R.string.error_range_genericField),
                    "",
                    MIN_SIZE_ALLOWED,
                    "",
                    MAX_SIZE_ALLOWED)
            );
            return;
        }

        // Replies on the launching intent, so the reply carries the original extras with
        // FIELD_HOMESIZE overwritten.
        Intent data = getIntent();
        data.putExtra("FIELD_HOMESIZE", homeSize);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
