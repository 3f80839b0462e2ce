/*
 * Debug screen that chooses the API backend host and toggles the showRefreshJallerioButton
 * preference. onCreate reads preferences and checks the radio button matching Configs.apiDomain,
 * registering listeners only afterwards, so that initial check does not fire them. Picking a fixed
 * host, or submitting a valid custom host, goes through setApiDomain, which clears the token,
 * stores preferences and ends the process. Any domain other than the three fixed hosts is shown as
 * the custom choice with its text prefilled.
 */
package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class TestActivity extends Activity {
    private static final String TAG = TestActivity.class.getName();

    private MaterialEditText editTextMiscEndpoint;
    private Button buttonSubmit;
    private CheckBox checkBoxShowRefreshJallerio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Utils.readPreferences(this);

        editTextMiscEndpoint = (MaterialEditText)findViewById(R.id.editTextMiscEndpoint);
        buttonSubmit = (Button)findViewById(R.id.buttonSubmit);

        RadioGroup backendSelector = (RadioGroup)findViewById(R.id.backendSelector);

        // Unmatched domains fall to the custom branch, which also reveals the text field and
        // submit button so the current custom host can be edited.
        if (Configs.apiDomain.equals("api.neur.io")) {
            RadioButton radioButtonProductionBackend = (RadioButton)findViewById(R.id.radioButtonProductionBackend);
            radioButtonProductionBackend.setChecked(true);
        }
        else if (Configs.apiDomain.equals("api-staging.neur.io")) {
            RadioButton radioButtonStagingBackend = (RadioButton)findViewById(R.id.radioButtonStagingBackend);
            radioButtonStagingBackend.setChecked(true);
        }
        else if (Configs.apiDomain.equals("api-qa.neur.io")) {
            RadioButton radioButtonQaBackend = (RadioButton)findViewById(R.id.radioButtonQaBackend);
            radioButtonQaBackend.setChecked(true);
        }
        else {
            RadioButton radioButtonMiscBackend = (RadioButton)findViewById(R.id.radioButtonMiscBackend);
            radioButtonMiscBackend.setChecked(true);
            editTextMiscEndpoint.setVisibility(View.VISIBLE);
            buttonSubmit.setVisibility(View.VISIBLE);
            editTextMiscEndpoint.setText(Configs.apiDomain);
        }

        backendSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton that has been checked
                int selectId = group.getCheckedRadioButtonId();

                // The custom input is hidden on every change and shown again only for the custom
                // choice; the three fixed choices call setApiDomain at once, which ends the
                // process.
                buttonSubmit.setVisibility(View.GONE);
                editTextMiscEndpoint.setVisibility(View.GONE);

                switch (selectId) {
                    case R.id.radioButtonProductionBackend:
                        setApiDomain("api.neur.io");
                        break;
                    case R.id.radioButtonStagingBackend:
                        setApiDomain("api-staging.neur.io");
                        break;
                    case  R.id.radioButtonQaBackend:
                        setApiDomain("api-qa.neur.io");
                        break;
                    case R.id.radioButtonMiscBackend:
                        buttonSubmit.setVisibility(View.VISIBLE);
                        editTextMiscEndpoint.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Misc Backend: " + Configs.apiDomain + "Selected");

                String domain = editTextMiscEndpoint.getText().toString();

                if (domain.isEmpty()) {
                    editTextMiscEndpoint.setError("Cannot be empty!");
                } else {
                    if (!domain.matches("^.*neur\\.io$")) {
                        editTextMiscEndpoint.setError("Invalid domain name!");
                    }
                    else if (domain.matches("^http://.*$")) {
                        editTextMiscEndpoint.setError("http:// not allowed!");
                    }
                    else if (domain.matches(".*www.*")) {
                        editTextMiscEndpoint.setError("www not allowed!");
                    }
                    else {
                        setApiDomain(domain);
                    }
                }
            }
        });

        // The checkbox state is written under showRefreshJallerioButton with commit, which writes
        // synchronously.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.jallerio.neuriohome", MODE_PRIVATE);
        checkBoxShowRefreshJallerio = (CheckBox)findViewById(R.id.checkboxShowRefreshJallerio);
        checkBoxShowRefreshJallerio.setChecked(sharedPreferences.getBoolean("showRefreshJallerioButton", false));
        checkBoxShowRefreshJallerio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                sharedPreferences.edit().putBoolean("showRefreshJallerioButton", b).commit();
            }
        });

    }

    /**
     * Expiry -1 and a null token discard the session held for the old host. Preferences are stored
     * with the application context before System.exit(0) ends the process, so static Configs state
     * is dropped and the next start reads the stored domain.
     */
    private void setApiDomain(String domain) {
        Configs.apiDomain = domain;
        Log.i(TAG, "Backend: " + Configs.apiDomain + "Selected");
        Configs.accessTokenExpiry = -1;
        Configs.accessToken = null;
        Utils.storePreferences(getApplicationContext());
        System.exit(0);
    }
}
