/*
 * Collects a name and password to create an account for an email and install code that come from
 * saved state, intent extras or a Branch session, then registers and logs the user in. onCreate
 * first redirects a user who is already logged in, then wires the password field and buttons.
 * attemptSignUp validates the input and runs JallerioClient.registerUser in an AsyncTask; on
 * result 0, logUserIn fills Configs and calls LoginActivity.performLogin, and success opens
 * TutorialActivity. The loading and saving dialogs share the progressDialog field, and email and
 * installCode survive recreation through onSaveInstanceState.
 */
package com.jallerio.neuriohome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.customComponents.PasswordField;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.NewUser;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends JallerioActivity {
    private static final String TAG = SignupActivity.class.getName();
    /**
     * Extra key set to true on the MainActivity intent when onCreate finds a user already logged
     * in.
     */
    public static final String LOGIN_REDIRECT = "loginRedirect";

    private MaterialEditText editTextEmail, editTextName;
    private PasswordField password;
    private Button buttonSubmit, buttonAlreadyMember;
    private ImageView imageViewLogo;

    /**
     * Holds this activity so anonymous listeners and callbacks can pass it as a Context.
     */
    private SignupActivity root;
    /**
     * Set from saved state, intent extras or Branch referring params; attemptSignUp sends these
     * values, not the text in editTextEmail, and they stay null when none of those sources
     * supplied them.
     */
    private String email, installCode;
    /**
     * Shared by setLoadingProgress and setSavingProgress; each show replaces the reference, so a
     * later dismiss closes only the dialog shown last.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = this;

        // Preferences are loaded first so Configs.loggedIn reflects the stored session before any
        // layout is inflated.
        Utils.readPreferences(this);
        // An existing session skips signup entirely; the return stops onCreate before
        // setContentView and the view lookups run.
        if (Configs.loggedIn) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(LOGIN_REDIRECT, true);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_signup);
        setTopBarTitle(getResources().getString(R.string.action_createAccount), JallerioActivity.FontSize.FONT_REGULAR);
        setBackButtonVisibility(View.GONE);

        editTextEmail = (MaterialEditText) findViewById(R.id.editTextEmail);
        editTextName = (MaterialEditText) findViewById(R.id.editTextName);

        password = (PasswordField) findViewById(R.id.password);
        password.setOnChangeListener(new PasswordField.OnChangeListener() {
            @Override
            public void onChanged(PasswordField passField) {
                // Submit is enabled or disabled on each password edit, staying disabled while the
                // password counts as weak.
                buttonSubmit.setEnabled(!passField.isPasswordWeak());
            }
        });
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down half of Enter triggers signup, so one press sends once;
                // returning false lets every other key reach the field.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });
        buttonAlreadyMember = (Button) findViewById(R.id.buttonAlreadyMember);
        buttonAlreadyMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root, LoginActivity.class);
                // Passes the resolved email on to LoginActivity; the extra is left out when no
                // email was found.
                if (email != null) {
                    intent.putExtra("email", email);
                }
                startActivity(intent);
                finish();
            }
        });

        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        Utils.addToTestActivityLaunchers(this, imageViewLogo);

        boolean paramsAlreadyPresent = false;
        // Saved state is used only when both values were stored non-null; putString with a null
        // email makes get return null, so such a bundle falls through to the intent or Branch.
        if (savedInstanceState != null && savedInstanceState.get("email") != null && savedInstanceState.get("installCode") != null) {
            paramsAlreadyPresent = true;
        }

        if (paramsAlreadyPresent) {
            email = savedInstanceState.getString("email");
            installCode = savedInstanceState.getString("installCode");
        }
        else {
            // Both extras are needed to skip Branch. A loading dialog is shown while the session
            // resolves, and is dismissed when it ends.
            if (getIntent() == null || !getIntent().hasExtra("email") || !getIntent().hasExtra("installCode")) {
                setLoadingProgress(true);
                // The Branch session is started with the intent's data URI, and the callback runs
                // later, so email and installCode stay unset until it arrives.
                Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        setLoadingProgress(false);
                        // On a Branch error the dialog is dismissed and nothing is filled in;
                        // installCode is taken whenever present, but processInputs runs only when
                        // an email is present.
                        if (error == null) {
                            try {
                                if (referringParams.has("installCode")) {
                                    installCode = referringParams.getString("installCode");
                                }
                                if (referringParams.has("email")) {
                                    email = referringParams.getString("email");
                                    editTextEmail.setText(email);
                                    processInputs();
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "error getting data from the params");
                            }
                        }
                    }
                }, getIntent().getData(), this);
            } else {
                email = getIntent().getStringExtra("email");
                installCode = getIntent().getStringExtra("installCode");
                processInputs();
            }
        }
    }

    /**
     * Reconciles the resolved email with any stored session: a logged-in username equal to the
     * email goes straight to MainActivity, while a different one has its user, sensor, password,
     * live data, token and cache cleared and stored before the email is shown. It also dismisses
     * the loading dialog.
     */
    private void processInputs() {
        setLoadingProgress(false);
        if (Configs.loggedIn) {
            if (Configs.username.equals(email)) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                Configs.userId = "";
                Configs.sensorId = "";
                Configs.loggedIn = false;
                Configs.password = null;
                Utils.storePreferences(this);
                CurrentData.stopBroadcastingAndWipe();
                JallerioClient.resetToken();
                Utils.trimCache(this);
            }
        }

        editTextEmail.setText(email);

    }

    private void attemptSignUp() {
        // The name is trimmed, so input made only of spaces counts as empty.
        String name = editTextName.getText().toString().trim();

        boolean error = false;

        // Both checks run before returning so the name and password errors can be shown together.
        if (name.isEmpty()) {
            editTextName.setError(getResources().getString(R.string.error_field_empty));
            error = true;
        }

        if (password.isPasswordWeak()) {
            password.setError(getResources().getString(R.string.error_weak_password));
            error = true;
        }

        if (error) return;

        final NewUser finalUser = new NewUser();
        finalUser.email = email;
        finalUser.name = name;
        finalUser.password = password.getValue();
        finalUser.installCode = installCode;
        // The device's default time zone ID, such as America/Toronto.
        finalUser.timezone = TimeZone.getDefault().getID();

        // The dialog stays up until success moves to the tutorial or a registration or login
        // failure dismisses it.
        setSavingProgress(true);

        // The request runs in doInBackground off the UI thread; registrationResult is written
        // there and read in onPostExecute on the UI thread after doInBackground completes.
        Utils.executeWhenConnected(this, new AsyncTask<Context, Integer, Boolean>() {
            private int registrationResult;
            @Override
            protected Boolean doInBackground(Context... contexts) {
                registrationResult = JallerioClient.registerUser(finalUser);
                // 0 means registered; 1 and 2 map to the user-exists and cannot-register toasts
                // below, and any other value dismisses the dialog without a message.
                return registrationResult == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    logUserIn();
                }
                else {
                    if (registrationResult == 1) {
                        Toast.makeText(root, getResources().getString(R.string.error_user_exists), Toast.LENGTH_LONG).show();
                    }
                    else if (registrationResult == 2) {
                        Toast.makeText(root, getResources().getString(R.string.error_cannot_register), Toast.LENGTH_LONG).show();
                    }
                    setSavingProgress(false);
                }
            }
        });
    }

    /**
     * Stores the new credentials in Configs and marks the user logged in before
     * LoginActivity.performLogin is called, and registers accessTokenListener so refreshed tokens
     * are saved.
     */
    private void logUserIn() {
        Configs.username = email;
        Configs.password = password.getValue();
        Configs.loggedIn = true;

        JallerioClient.addOnAccessTokenListener(accessTokenListener);

        LoginActivity.performLogin(this, new LoginActivity.OnLoginResult() {
            @Override
            public void onLoginResult(final Context context, LoginResult result) {
                switch (result) {
                    // Preferences are stored only after login succeeds; data refresh then resumes
                    // and the tutorial opens with a slide transition before this activity
                    // finishes.
                    case SUCCESS:
                        Utils.storePreferences(context);
                        CurrentData.resumeDataRefresh();

                        overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
                        startActivity(new Intent(root, TutorialActivity.class));
                        setSavingProgress(false);
                        finish();
                        break;
                    case FAILURE:
                        Toast.makeText(context, getResources().getString(R.string.dialog_loginFailed_timeOut_message), Toast.LENGTH_SHORT).show();
                        setSavingProgress(false);
                        break;
                    // A timeout also resets Configs.loggedIn to false.
                    case TIMEOUT:
                        Toast.makeText(context, getResources().getString(R.string.dialog_loginFailed_timeOut_message) + "(timeout)", Toast.LENGTH_SHORT).show();
                        Configs.loggedIn = false;
                        setSavingProgress(false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        this.setIntent(intent);
    }

    private void setSavingProgress(boolean show) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.sending_request), true);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void setLoadingProgress(boolean show) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.pulltorefresh_loading), true);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Applies the update on the UI thread: copies the token and its expiry, as epoch milliseconds
     * from Date.getTime, into Configs, then stores preferences and reads them back.
     */
    JallerioClient.OnAccessTokenListener accessTokenListener = new JallerioClient.OnAccessTokenListener() {
        @Override
        public void onAccessTokenRefreshed(final String accessToken, final Date accessTokenExpiry) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Configs.accessToken = accessToken;
                    Configs.accessTokenExpiry = accessTokenExpiry.getTime();
                    Utils.storePreferences(root);
                    Utils.readPreferences(root);
                }
            });
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated activity keeps the email and install code without another Branch
        // lookup, subject to the both-non-null check in onCreate.
        outState.putString("email", email);
        outState.putString("installCode", installCode);
        super.onSaveInstanceState(outState);
    }
}
