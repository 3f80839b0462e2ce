/*
 * Lets the user rename their account. onCreate loads the cached user info, finishing at once if
 * none is cached, then prefills the field and shows the keyboard. saveName runs on both Enter and
 * Back, so leaving the screen first tries to save. saveName validates the text and finishes
 * without a request when the name is unchanged. Otherwise it writes the new name onto the shared
 * cached user info and sends it in a background task once connected. On success the display name
 * is stored in preferences, the user info is flagged for update and the screen closes 500 ms
 * later; on failure the old name is restored and the screen stays open.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.SavingTextView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

public class AccountNameActivity extends JallerioActivity {

    public static final String RESULT_ACCOUNT_NAME = "result_acocunt_name";
    private static final String TAG = AccountNameActivity.class.getCanonicalName();
    private Context context = this;

    MaterialEditText editTextNewAccountName;
    SavingTextView savingTextAccountName;

    /**
     * Snapshot taken in onCreate; saveName reads the shared object again before sending, because
     * it may have been replaced in between.
     */
    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_name);
        setTopBarTitle(getResources().getString(R.string.title_section_account_name), FontSize.FONT_REGULAR);
        Utils.readPreferences(this);

        userInfo = CurrentData.userInfo.getResource();
        if (userInfo == null) {
            finish();
            return;
        }

        editTextNewAccountName = findViewById(R.id.editTextNewAccountName);
        editTextNewAccountName.setText(userInfo.name);
        editTextNewAccountName.selectAll();
        Utils.showKeyboard(this);
        editTextNewAccountName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveName();
                }
                // Returning false lets the field still handle the Enter key after saveName has
                // run.
                return false;
            }
        });

        savingTextAccountName = findViewById(R.id.savingTextAccountName);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; saveName decides whether to close, show an error or wait
        // for the save.
        saveName();
    }

    public void saveName() {
        // An account with no name that is left empty counts as unchanged, so the screen simply
        // closes; for example, a stored "" and a typed "   " finish here.
        if (userInfo.name.isEmpty() && editTextNewAccountName.getText().toString().trim().isEmpty()) {
            finish();
            return;
        }

        if (editTextNewAccountName.getText().toString().trim().isEmpty()) {
            editTextNewAccountName.setError("Name cannot be empty!");
            return;
        }

        // Length is checked on the untrimmed text, so surrounding spaces count toward the 50
        // characters.
        if (editTextNewAccountName.getText().toString().length() > 50) {
            editTextNewAccountName.setError(getString(R.string.error_locationName_maxLength));
            return;
        }

        final String newUserName = editTextNewAccountName.getText().toString().trim();

        final UserInfo userInfo = CurrentData.userInfo.getResource();
        // The comparison uses the trimmed text, so a name that differs only by surrounding spaces
        // counts as unchanged and takes the else branch to finish.
        if (userInfo != null && !userInfo.name.equals(newUserName)) {
            savingTextAccountName.setSavingStarted();

            // updateUserInfo() takes no argument, so the new name is placed on the shared object
            // before the request; a failed save puts the old one back.
            final String oldUserName = userInfo.name;
            userInfo.name = newUserName;

            Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Context... params) {
                    try {
                        // A missing login is reported as a failed save rather than thrown out of
                        // the background task. A user info refresh that ended since the click
                        // replaced the shared object, so the name goes on the current one.
                        UserInfo current = CurrentData.userInfo.getResource();
                        if (current != null) current.name = newUserName;
                        return JallerioClient.updateUserInfo();
                    } catch (JallerioClient.JallerioNotLoggedInException e) {
                        Log.e(TAG, "Error updating userInfo", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    savingTextAccountName.setSavingSuccess(success);
                    // Yields "Name change successful!" on success or "Name change unsuccessful!"
                    // on failure.
                    Toast.makeText(context, new StringBuilder().append("Name change ").append(success ? "" : "un").append("successful!").toString(), Toast.LENGTH_SHORT).show();

                    if (success) {
                        Configs.displayName = newUserName;
                        // The new Configs.displayName is written to preferences before they are
                        // read back into Configs.
                        Utils.storePreferences(context);
                        Utils.readPreferences(context);
                        CurrentData.userInfo.flagForceUpdate();
                        // The 500 ms delay keeps the indicator's success state visible before the
                        // screen closes; finish() then runs on the timer's thread.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500L);
                    } else {
                        // The server kept the old name, so the cached one goes back to it and a
                        // retry sees the change again.
                        userInfo.name = oldUserName;
                        UserInfo current = CurrentData.userInfo.getResource();
                        if (current != null) current.name = oldUserName;
                    }

                    super.onPostExecute(success);
                }
            });
        } else {
            finish();
        }
    }
}
