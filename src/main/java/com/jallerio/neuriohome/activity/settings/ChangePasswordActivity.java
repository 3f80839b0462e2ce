/*
 * Changes the account password from a settings screen with three password fields: the current one
 * and the new one entered twice. The Done and Cancel buttons live in the edit menu and are wired
 * in onEditMenuCreated, where Done calls save. save checks the current password against
 * Configs.password, checks that the first new field is strong enough, and checks that the two new
 * fields match. Only when all three checks pass does it send the change from a background task,
 * under a progress dialog. On an "OK" reply it stores the new password and closes the screen.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EditableForm;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.PasswordField;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.utils.Utils;

/**
 * The edit menu buttons are assigned only in onEditMenuCreated, so they are null until the edit
 * menu view has been handed to it.
 */
public class ChangePasswordActivity extends JallerioActivity implements EditableForm {

    /**
     * **************************************************************************
     * Constants
     * ***************************************************************************
     */

    private static final String TAG = "com.jallerio.neuriohome.activity.settings.ChangePasswordActivity";

    /**
     * **************************************************************************
     * Members
     * ***************************************************************************
     */

    private Context context = this;

    private Button actionBarCancelButton;
    private Button actionBarDoneButton;
    private ImageView imageViewLeftButton;

    /**
     * passwordField1 and passwordField2 hold the new password and its repeat, and passwordFieldOld
     * holds the current password.
     */
    private PasswordField passwordField1;
    private PasswordField passwordField2;
    private PasswordField passwordFieldOld;

    /**
     * **************************************************************************
     * Class methods
     * ***************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Utils.readPreferences(this);

        // Set the top bar title
        setTopBarTitle(getResources().getString(R.string.action_launch_password), JallerioActivity.FontSize.FONT_REGULAR);

        passwordFieldOld = findViewById(R.id.passwordFieldOld);
        passwordField1 = findViewById(R.id.passwordField1);
        passwordField2 = findViewById(R.id.passwordField2);
    }

    @Override
    public void onEditMenuCreated(View editMenuView) {
        // Set up controls
        actionBarDoneButton = editMenuView.findViewById(R.id.actionBarEditButton);
        actionBarCancelButton = editMenuView.findViewById(R.id.actionBarCancelButton);
        imageViewLeftButton = editMenuView.findViewById(R.id.imageViewLeftButton);

        // Hide the left image
        imageViewLeftButton.setVisibility(View.GONE);

        // Set up cancel button
        actionBarCancelButton.setVisibility(View.VISIBLE);
        actionBarCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes through the Back path, so it leaves without sending anything.
                onBackPressed();
            }
        });

        // Set up save/done button
        actionBarDoneButton.setText(getResources().getString(R.string.action_done));
        actionBarDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Each check runs even after an earlier one fails, so all errors appear at once. For example,
     * a wrong current password and mismatched new fields mark both passwordFieldOld and
     * passwordField2 before the method returns.
     */
    private void save(){
        /** ----------------------------------------------------------------------
         * Validate
         * ---------------------------------------------------------------------- **/

        final String oldPassword = passwordFieldOld.getValue();
        final String newPassword1 = passwordField1.getValue();
        final String newPassword2 = passwordField2.getValue();

        boolean valid = true;

        // The current password is checked on the device against the cached Configs.password before
        // any request is made. The same old value is then sent along with the update.
        if (!oldPassword.equals(Configs.password)) {
            passwordFieldOld.setError(context.getResources().getString(R.string.error_wrongCurrentPassword));
            valid = false;
        }

        // Strength is checked only on the first new field. The second field only has to equal it.
        if (passwordField1.isPasswordWeak()){
            passwordField1.setError(context.getResources().getString(R.string.error_weak_password));
            valid = false;
        }

        // For example, "abc123" and "abc124" put the mismatch error on the second field, not the
        // first.
        if (!newPassword1.equals(newPassword2)){
            passwordField2.setError(context.getResources().getString(R.string.errpr_passwordMismatch));
            valid = false;
        }

        if (!valid)
            return;

        /** ----------------------------------------------------------------------
         * Save
         * ---------------------------------------------------------------------- **/
        final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving_field), true);
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            // updateResult carries the server reply from the background thread to onPostExecute.
            // It stays null when no reply was received, including the not-logged-in case.
            private String updateResult = null;

            @Override
            protected Boolean doInBackground(Context... params) {
                /** ----------------------------------------------------------------------
                 * The following code SHOULD run in background thread
                 * ---------------------------------------------------------------------- **/
                try {
                    // newPassword2 equals newPassword1 by this point because validation passed, so
                    // either value would send the same password.
                    updateResult = JallerioClient.updatePassword(oldPassword, newPassword2);
                    return true;
                } catch (JallerioClient.JallerioNotLoggedInException nne) {
                    nne.printStackTrace();
                    // The Boolean result is not read by onPostExecute. The failure shows only
                    // because updateResult is still null.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean serviceCallSuccess) {
                /** ----------------------------------------------------------------------
                 * The following code CANNOT run in background thread
                 * ---------------------------------------------------------------------- **/
                super.onPostExecute(serviceCallSuccess);
                // The dialog is dismissed before any branch, so it closes on success, failure or a
                // rejected password alike.
                dialog.dismiss();
                if (updateResult == null) {
                    Toast.makeText(
                            ChangePasswordActivity.this.context,
                            ChangePasswordActivity.this.context.getResources().getString(R.string.toast_failure_passwordChange),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (updateResult.equals("OK")) {
                    // Updating the cached password keeps the local current-password check correct
                    // for the next change on this device.
                    Configs.password = newPassword1;
                    Utils.storePreferences(context);

                    Toast.makeText(
                            ChangePasswordActivity.this.context,
                            ChangePasswordActivity.this.context.getResources().getString(R.string.toast_success_passWord),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else if (updateResult.equals("WEAK_PASSWORD")){
                    passwordField1.setError(context.getResources().getString(R.string.error_weak_password));
                }
            }
        });
        // This is logged once validation has passed and the request is queued, not when the save
        // succeeds.
        Analytics.buttonEvent("change_password");
    }

    @Override
    public void finish(){
        super.finish();
        // Every close of this screen uses the slide transition, including the finish after a
        // successful save.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }
}
