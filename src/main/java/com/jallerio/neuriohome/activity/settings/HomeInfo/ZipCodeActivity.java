/*
 * Edits the home's postal code and returns it to the caller. The current FIELD_ZIP extra is shown
 * pre-selected in the field. Enter or back calls save, which trims the text and either flags an
 * error or puts the code back on the launching intent with RESULT_OK. It then finishes with a
 * slide animation, so back only leaves once the code is accepted.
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

public class ZipCodeActivity extends JallerioActivity {
    private MaterialEditText editTextNewZipCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zip);
        setTopBarTitle(getString(R.string.zipCode_activity_title), FontSize.FONT_REGULAR);

        Intent intent = getIntent();
        String zipCode = intent != null ? intent.getStringExtra("FIELD_ZIP") : "";

        //Populate field text
        editTextNewZipCode = (MaterialEditText) findViewById(R.id.editTextNewZipCode);
        editTextNewZipCode.setText(zipCode);
        editTextNewZipCode.selectAll();

        Utils.showKeyboard(this);
        editTextNewZipCode.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        save();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        save();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in,
                R.anim.animation_right_slide_out);
    }

    private void save() {
        String zipCode = editTextNewZipCode.getText().toString().trim();
        // Only the trimmed length is checked: up to 64 characters pass, including an empty string,
        // while 65 or more show the too-long error and keep the screen open.
        if (zipCode.length() > 64) {
            editTextNewZipCode.setError(getString(R.string.error_postalCode_tooLong));
        } else {
            Intent intent = getIntent();
            // Overwrites the original extra on the launching intent with the trimmed value.
            intent.putExtra("FIELD_ZIP", zipCode);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
