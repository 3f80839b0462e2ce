/*
 * Signs the user in or sends a password-reset request, and opens MainActivity after a successful
 * sign-in. init wires the form: the intent action decides whether a failed-login error or the
 * saved password is shown, and the forgot/remember buttons flip restorePassword, which decides
 * what the submit button does. Sign-in copies the entered credentials into Configs, then the
 * static performLogin fetches CurrentData.userInfo in the background, picks a sensor location and
 * reports SUCCESS, FAILURE or TIMEOUT to a callback, with a timer cancelling the task after 120
 * seconds. A reset runs JallerioClient.restorePassword the same way under a 10-second timer.
 */
package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.customComponents.PasswordField;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.notification.DeleteNotificationBroadcastReceiver;
import com.jallerio.neuriohome.notification.NotificationHelper;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends JallerioActivity {
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Intent actions read by init: failed_login adds a password error, login_timeout refills the
     * saved password, and any action fills in the email.
     */
    private static final String ACTION_FAILED_LOGIN = "failed_login";
    private static final String ACTION_LOGIN_TIMEOUT = "login_timeout";
    public static final String ACTION_SIGNOUT = "sign_out";

    /**
     * Both are set to this activity in onCreate and are used by the listeners and tasks created
     * later.
     */
    private Context context;
    private Activity currentActivity;
    private PasswordField passwordField;
    /**
     * True while the form is in reset mode; the submit handler then calls performRestore instead
     * of signing in.
     */
    private boolean restorePassword = false;
    private MaterialEditText editTextEmail;
    private Button buttonSubmit;
    private Button buttonForgotPassword;
    private Button buttonRememberPassword;
    private Button buttonTerms;
    private Button buttonPolicy;
    private LinearLayout layoutRememberPassword;
    private ImageView imageViewShowPassword;
    private ProgressDialog progressDialog; // this dialog will be called from asyncTask
    /**
     * The timers and tasks are static, so they are shared by every instance, and starting a new
     * request replaces whichever one was started last.
     */
    private static Timer timerLoginTimeOut;
    private static Timer timerResetTimeOut;
    private static AsyncTask<Context, Integer, Boolean> loginTask;
    private static AsyncTask<Context, Integer, Boolean> resetTask;
    /**
     * Token refreshes are posted to the UI thread before Configs is written. Preferences are
     * stored and then read back so the in-memory values match what was saved. Registered in
     * onResume and removed in onPause.
     */
    JallerioClient.OnAccessTokenListener accessTokenListener = new JallerioClient.OnAccessTokenListener() {
        @Override
        public void onAccessTokenRefreshed(final String accessToken, final Date accessTokenExpiry) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Configs.accessToken = accessToken;
                    Configs.accessTokenExpiry = accessTokenExpiry.getTime();
                    Utils.storePreferences(context);
                    Utils.readPreferences(context);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Intent intent = getIntent();

        context = this;
        currentActivity = this;

        setTopBarTitle(getResources().getString(R.string.title_section_welcome), FontSize.FONT_REGULAR);
        setBackButtonVisibility(View.INVISIBLE);
        ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        Utils.addToTestActivityLaunchers(context, imageViewLogo);

        // delete notification displayed on the status bar once the user clicks on it.
        if (NotificationHelper.isNotification(intent)) {
            DeleteNotificationBroadcastReceiver.performNotificationDelete(context, intent);
            Log.d(TAG, "Notification content intent... will delete notifications");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.readPreferences(this);
        // init runs on every resume, not only on creation, so the form is refilled from the intent
        // and Configs and all listeners are attached again each time.
        init();

        JallerioClient.addOnAccessTokenListener(accessTokenListener);
        Analytics.pageVisit("LoginActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // For a task still running, cancel makes AsyncTask call onCancelled instead of
        // onPostExecute. That shows the reset-failed dialog or reports TIMEOUT, so leaving the
        // screen mid-request ends that request.
        if (loginTask != null) loginTask.cancel(true);
        if (resetTask != null) resetTask.cancel(true);

        JallerioClient.removeOnAccessTokenListener(accessTokenListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog belongs to this activity's window, so it is cancelled rather than
        // left showing after the activity is gone.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
    }

    private void init() {
        Utils.readPreferences(this);
        Intent intent = getIntent();

        // A missing action becomes "", so the equals checks below never run on null.
        String reason = intent.getAction() != null ? intent.getAction() : "";
        String email = Configs.username;

        // An email passed in the intent takes precedence over the saved username.
        if (intent.hasExtra("email")) email = intent.getStringExtra("email");

        boolean wrongPassword = reason.equals(ACTION_FAILED_LOGIN);

        passwordField = (PasswordField) findViewById(R.id.passwordField);
        layoutRememberPassword = (LinearLayout) findViewById(R.id.layoutRememberPassword);
        editTextEmail = (MaterialEditText) findViewById(R.id.editTextEmail);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonForgotPassword = (Button) findViewById(R.id.buttonForgotPassword);
        buttonRememberPassword = (Button) findViewById(R.id.buttonRememberPassword);
        buttonTerms = (Button) findViewById(R.id.buttonTerms);
        buttonPolicy = (Button) findViewById(R.id.buttonPolicy);
        imageViewShowPassword = (ImageView) findViewById(R.id.imageViewShowPassword);

        if (wrongPassword) {
            passwordField.setError("Failed to sign in! Please try again.");
        }

        // Every branch fills in the email. Only the timeout branch also restores the saved
        // password so the user can retry at once.
        if (reason.equals(ACTION_SIGNOUT)) {
            editTextEmail.setText(email);
        } else if (reason.equals(ACTION_LOGIN_TIMEOUT)) {
            editTextEmail.setText(email);
            passwordField.setValue(Configs.password);
        } else {
            editTextEmail.setText(email);
        }

        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-down, so one Enter press submits once; returning true consumes
                // the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    buttonSubmit.performClick();
                    return true;
                }
                return false;
            }
        });

        passwordField.setOnChangeListener(new PasswordField.OnChangeListener() {
            @Override
            public void onChanged(PasswordField field) {
                // In reset mode the field is hidden and the forgot handler has already enabled
                // submit, so password edits must not disable it.
                if (passwordField.getVisibility() != View.VISIBLE) { return; }
                if (passwordField.getValue().equals("")) {
                    buttonSubmit.setEnabled(false);
                } else {
                    buttonSubmit.setEnabled(true);
                }
            }
        });

        // Shadows the field of the same name; both refer to this activity.
        final Context context = this;

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (restorePassword) {
                    performRestore(editTextEmail.getText().toString().trim());
                } else {
                    // The username is trimmed and lowercased before being stored. Configs.loggedIn
                    // is set to true before the result is known, and performLogin's onPostExecute
                    // sets it back to false on failure.
                    Configs.username = editTextEmail.getText().toString().trim().toLowerCase();
                    Configs.password = passwordField.getValue();
                    Configs.loggedIn = true;

                    Utils.storePreferences(context);

                    //display dialog
                    progressDialog = ProgressDialog.show(context, "",
                            getResources().getString(R.string.progress_signin), true);

                    LoginActivity.performLogin(context, new OnLoginResult() {
                        @Override
                        public void onLoginResult(Context context, LoginResult result) {
                            //dismiss dialog
                            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                            switch (result) {
                                case SUCCESS:
                                    // The context here is the one passed to performLogin, this
                                    // activity, so the cast holds.
                                    Activity activity = (Activity) context;
                                    Utils.hideKeyboard(activity);
                                    finish();
                                    Intent intent = new Intent(context, MainActivity.class);
                                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back
                                    // from MainActivity does not return to sign-in.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Analytics.trackLogin();
                                    startActivity(intent);
                                    activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
                                    finish();
                                    break;
                                case FAILURE:
                                    passwordField.setError(getResources().getString(R.string.dialog_loginFailed_badCredential_message));
                                    // FAILURE and TIMEOUT both drop the password from Configs and
                                    // clear the cached user data, so a later screen cannot reuse a
                                    // rejected login.
                                    Configs.password = null;
                                    CurrentData.userInfo.resetDataAndCache();
                                    break;
                                case TIMEOUT:
                                    passwordField.setError(getResources().getString(R.string.dialog_loginFailed_timeOut_message));
                                    Configs.password = null;
                                    CurrentData.userInfo.resetDataAndCache();
                                    break;
                            }
                        }
                    });

                }
            }
        });

        buttonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms and Policy are opened only when a network is available; otherwise the
                // no-connection alert is shown.
                if (Utils.isNetworkAvailable(currentActivity)) {
                    startActivity(new Intent(currentActivity, TermsActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
                } else {
                    Utils.showNoWifiAlert(currentActivity);
                }
            }
        });

        buttonPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(currentActivity)) {
                    startActivity(new Intent(currentActivity, PolicyActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
                } else {
                    Utils.showNoWifiAlert(currentActivity);
                }
            }
        });

        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to reset mode: the password field is hidden and cleared, and submit is
                // enabled because only an email is needed.
                buttonSubmit.setEnabled(true);
                buttonSubmit.setText(getResources().getString(R.string.action_submit));
                buttonForgotPassword.setVisibility(View.INVISIBLE);
                layoutRememberPassword.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.GONE);
                passwordField.setValue("");
                restorePassword = true;
            }
        });

        buttonRememberPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to sign-in mode leaves submit disabled when the password is empty,
                // matching the rule in the password change listener.
                if (passwordField.getValue().equals("")) {
                    buttonSubmit.setEnabled(false);
                }
                buttonSubmit.setText(getResources().getString(R.string.action_signin));
                layoutRememberPassword.setVisibility(View.GONE);
                buttonForgotPassword.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.VISIBLE);
                restorePassword = false;
            }
        });
    }

    public void performRestore(final String email) {
        // Unlike sign-in, a reset keeps its progress dialog in a local, so only this task's
        // callbacks can dismiss it.
        final ProgressDialog progress = ProgressDialog.show(context, "", getResources().getString(R.string.progress_sending_request), true);

        resetTask = new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... contexts) {
                try {
                    // Any exception is logged and turned into false, so the user sees the error
                    // message instead of the screen crashing.
                    return JallerioClient.restorePassword(email.toLowerCase());
                } catch (Exception e) {
                    Log.e(TAG, "Something went wrong while restoring password!", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progress.dismiss();
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(R.string.dialog_resetpassword_title))
                        .setMessage(getResources().getString(success ? R.string.dialog_resetpassword_message_success : R.string.dialog_resetpassword_message_error))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                super.onPostExecute(success);
            }
            @Override
            protected void onCancelled() {
                // Reached when the 10-second timer or onPause cancels the task before it finishes,
                // and shows a separate non-cancelable failure dialog.
                progress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.dialog_restoreFailed_title))
                        .setMessage(getResources().getString(R.string.dialog_restoreFailed_message))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.action_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                super.onCancelled();
            }
        };

        // The timeout below is counted from this call, not from when the background work actually
        // starts.
        Utils.executeWhenConnected(context, resetTask);

        // an earlier request's timer would cancel this one's task, which now holds the field
        if (timerResetTimeOut != null) timerResetTimeOut.cancel();
        timerResetTimeOut = new Timer();
        timerResetTimeOut.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread. cancel(true) may interrupt doInBackground, and
                // AsyncTask then delivers onCancelled on the UI thread. If the task has already
                // finished, nothing happens.
                resetTask.cancel(true);
            }
        }, 10 * 1000);
    }

    /**
     * Static, so other screens can sign in again without this form. It reads the credentials
     * already placed in Configs, and the callback may be null.
     */
    static public void performLogin(final Context context, final OnLoginResult callback) {
        loginTask = new AsyncTask<Context, Integer, Boolean>() {
            // Holds an exception thrown in doInBackground. When it is set, onPostExecute reports
            // TIMEOUT even though the cause may not have been a timeout.
            Exception e = null;
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                try {
                    // A failed or thrown login stores loggedIn as false.
                    if (!success) { Configs.loggedIn = false; Utils.storePreferences(context); }

                    if (CurrentData.userInfo.isDataValid()) {
                        Utils.putCrashReportCustomData("PWRview Username", CurrentData.userInfo.getResource().email);
                    }

                    // Trace: the fetch throws, so e is set and false is returned, which stores
                    // loggedIn=false and reports TIMEOUT. Valid data returns true and reports
                    // SUCCESS. Data that is not valid returns false and reports FAILURE.
                    if (e != null) {
                        callback.onLoginResult(context, OnLoginResult.LoginResult.TIMEOUT);
                    } else if (callback != null) {
                        callback.onLoginResult(context, success ? OnLoginResult.LoginResult.SUCCESS : OnLoginResult.LoginResult.FAILURE);
                    }
                } catch (Exception e) {
                    // An exception here would otherwise escape onPostExecute on the UI thread, so
                    // it is only logged.
                    Log.e(TAG, "Problem performing post-execute after login. Is Context no longer valid (perhaps due to the time it took for internet connection to be established)?", e);
                }
            }

            @Override
            protected Boolean doInBackground(Context... contexts) {
                try {
                    // Fetches the user info in the background; whether the fetched data is valid
                    // decides between FAILURE and going on to the location check.
                    CurrentData.userInfo.fetch();

                    // return false if authentication failed
                    if (!CurrentData.userInfo.isDataValid()) return false;
                } catch (Exception e) {
                    Log.e(TAG, "exception happened while fetching userInfo", e);
                    this.e = e;

                    return false;
                }

                if (CurrentData.userInfo.isDataValid()) Log.i(TAG, "Welcome " + CurrentData.userInfo.getResource().name + "!");

                // look for our current sensor id in the user's sensor ids
                Location[] locations = CurrentData.userInfo.getResource().locations;
                boolean foundLocation = false;
                for (int i = 0; i < locations.length; i++) {
                    // Each location is identified by the sensorId of its first sensor's first
                    // channel, or "" when it has no sensor or channel.
                    String sensorId = locations[i].sensors.length > 0 && locations[i].sensors[0].channels.length > 0 ? locations[i].sensors[0].channels[0].sensorId : "";
                    if (Configs.sensorId.equals(sensorId)) {
                        foundLocation = true;
                        break;
                    }
                }

                // if it isn't found, set it to the first sensor on the list
                if (!foundLocation && locations.length > 0)
                {
                    // Example: locations [A with no sensors, B] and no match, so setLastLocation
                    // receives null because only the first location is checked.
                    Configs.setLastLocation(locations[0].sensors.length > 0 && locations[0].sensors[0].channels.length > 0 ? locations[0] : null,
                                CurrentData.userInfo.isDataValid() ? CurrentData.userInfo.getResource().name : "");
                }
                // stored either way: the user id learned above is read back by the next screen
                Utils.storePreferences(context);

                // Returns true even when the user has no locations, since the location step only
                // changes the saved sensor.
                return true;
            }

            @Override
            protected void onCancelled() {
                // With no callback, a cancelled login leaves the password and cached user data
                // untouched.
                if (callback != null) {
                    Configs.password = null;
                    CurrentData.userInfo.resetDataAndCache();
                    callback.onLoginResult(context, OnLoginResult.LoginResult.TIMEOUT);
                }
            }
        };

        Utils.executeWhenConnected(context, loginTask);

        // an earlier attempt's timer would cancel this one's task, which now holds the field
        if (timerLoginTimeOut != null) timerLoginTimeOut.cancel();
        timerLoginTimeOut = new Timer();
        timerLoginTimeOut.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same cancel path as the reset timer: cancel(true) from the timer thread leads to
                // onCancelled, which reports TIMEOUT.
                loginTask.cancel(true);
            }
        }, 120 * 1000);

    }

    /**
     * The context passed back is the one given to performLogin, so SUCCESS handling may cast it to
     * an Activity.
     */
    public interface OnLoginResult {
        enum LoginResult { SUCCESS, FAILURE, TIMEOUT }
        void onLoginResult(Context context, LoginResult result);
    }
}
