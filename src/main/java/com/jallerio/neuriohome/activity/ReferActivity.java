/*
 * Invite-a-friend form: it collects a friend's first name, last name, email and an optional phone
 * number, and sends them as a referral for the current user. Because it implements EditableForm,
 * the base setContentView gives it the edit top bar and calls onEditMenuCreated, so the bar
 * button, the in-form invite button and Enter on the phone field all run handleSubmit. The request
 * runs in the background once connected; success shows a dialog, whose dismissal clears the form
 * for another invite and whose redirect closes the screen. onResume fills the cobrand texts read
 * once in onCreate.
 */
package com.jallerio.neuriohome.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.dialog.ReferralSentDialog;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.ApiError;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;
import com.jallerio.neuriohome.neuriowrapper.model.Referral;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ReferActivity extends JallerioActivity implements EditableForm {

    private static final String TAG = ReferActivity.class.getCanonicalName();

    private Context context;

    private TextView textViewReferralTitle;
    private TextView textViewReferralDescription;
    private TextView textViewGenericCompany;
    private View layoutCustomCopies;
    private View viewSeparator;

    private MaterialEditText editTextFirstName;
    private MaterialEditText editTextLastName;
    private MaterialEditText editTextEmail;
    private MaterialEditText editTextPhoneNumber;

    private Button buttonInvite;

    /**
     * Read once in onCreate; it may be null, in which case onResume leaves the layout's default
     * texts.
     */
    private Cobrand cobrand;

    @Override
    protected void onResume() {
        // Filled before super.onResume so the texts are in place even when the base class returns
        // early without a network.
        if (cobrand != null) {
            textViewReferralTitle.setText(cobrand.referralTitle);
            textViewReferralDescription.setText(cobrand.referralDescription);
            textViewGenericCompany.setText(String.format(context.getResources().getString(R.string.referFriend_callToAction), cobrand.name));

            boolean hasCustomTitle = (cobrand.referralTitle != null && !cobrand.referralTitle.isEmpty());
            boolean hasCustomDescription = (cobrand.referralDescription != null && !cobrand.referralDescription.isEmpty());
            // The custom block and its separator appear only when both the title and the
            // description are non-empty.
            layoutCustomCopies.setVisibility(hasCustomTitle && hasCustomDescription ? View.VISIBLE : View.GONE);
            viewSeparator.setVisibility(hasCustomTitle && hasCustomDescription ? View.VISIBLE : View.GONE);
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Must precede the findViewById calls and setTopBarTitle, since it builds the top bar and
        // installs the layout; here it also triggers onEditMenuCreated.
        setContentView(R.layout.activity_refer);

        // Because this is an EditableForm, the title is set at full length without truncation.
        setTopBarTitle(getResources().getString(R.string.action_inviteFriend), FontSize.FONT_REGULAR);

        cobrand = CurrentData.cobrand.getResource();

        textViewReferralTitle = (TextView) findViewById(R.id.textViewReferralTitle);
        textViewReferralDescription = (TextView) findViewById(R.id.textViewReferralDescription);
        textViewGenericCompany = (TextView) findViewById(R.id.textViewGenericCompany);
        layoutCustomCopies = findViewById(R.id.layoutCustomCopies);
        viewSeparator = findViewById(R.id.viewSeparator);

        editTextFirstName = (MaterialEditText) findViewById(R.id.editTextFirstName);
        editTextLastName = (MaterialEditText) findViewById(R.id.editTextLastName);
        editTextEmail = (MaterialEditText) findViewById(R.id.editTextEmail);
        editTextPhoneNumber = (MaterialEditText) findViewById(R.id.editTextPhoneNumber);
        editTextPhoneNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Checking ACTION_DOWN makes one Enter press submit once instead of once for the
                // press and once for the release.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (i == KeyEvent.KEYCODE_ENTER)) {
                    handleSubmit();
                    return true;
                }

                return false;
            }
        });

        buttonInvite = (Button) findViewById(R.id.buttonInvite);
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSubmit();
            }
        });
    }

    private void handleSubmit() {
        boolean hasEmptyField = false;
        String emptyFieldMessage = getResources().getString(R.string.error_field_empty);

        // Every required field is checked before returning, so each empty one shows its own error
        // at once; whitespace-only input counts as empty.
        if (editTextFirstName.getText().toString().trim().isEmpty()) {
            editTextFirstName.setError(emptyFieldMessage);
            hasEmptyField = true;
        }

        if (editTextLastName.getText().toString().trim().isEmpty()) {
            editTextLastName.setError(emptyFieldMessage);
            hasEmptyField = true;
        }

        if (editTextEmail.getText().toString().trim().isEmpty()) {
            editTextEmail.setError(emptyFieldMessage);
            hasEmptyField = true;
        }

        if (hasEmptyField) return;

        final Referral referral = new Referral();
        referral.userId = Configs.userId;
        referral.firstName = editTextFirstName.getText().toString().trim();
        referral.lastName = editTextLastName.getText().toString().trim();
        referral.email = editTextEmail.getText().toString().trim();

        String phone = editTextPhoneNumber.getText().toString().trim();
        // The phone number is optional and is left unset on the referral when blank.
        if (!phone.isEmpty()) referral.phone = phone;

        Utils.executeWhenConnected(this, new AsyncTask<Context, Integer, Boolean>() {
            // Starts as the generic error text; API error messages are appended to it, each on its
            // own line.
            private String errorMessage = context.getResources().getString(R.string.referFriend_error);

            @Override
            protected Boolean doInBackground(Context... contexts) {
                boolean success = false;
                try {
                    Object result = JallerioClient.referFriend(referral);
                    // A Boolean result is the server's success flag; an ApiError turns into
                    // appended messages, so errors "a" and "b" give the base text plus "\na\nb".
                    if (result instanceof Boolean) {
                        success = (Boolean) result;
                    } else if (result instanceof ApiError) {
                        for (ApiError.Error error : ((ApiError) result).errors) {
                            errorMessage += "\n" + error.message;
                        }
                    }
                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    // A not-logged-in user is only logged, and success stays false, so the generic
                    // error toast is shown.
                    Log.e(TAG, "Problem sending user referral", e);
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    showSuccessDialog();
                } else {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void showSuccessDialog() {
            ReferralSentDialog dialog = new ReferralSentDialog(context, new ReferralSentDialog.ReferralDialogOnRedirectListener() {
                @Override
                public void onRedirected() {
                    // The redirect choice leaves the invite screen entirely.
                    ReferActivity.this.finish();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any dismissal clears the fields so another friend can be invited straight
                    // away.
                    clearForm();
                }
            });

            dialog.show();
        }

    private void clearForm() {
        editTextFirstName.setText("");
        editTextLastName.setText("");
        editTextEmail.setText("");
        editTextPhoneNumber.setText("");

        // Returns the cursor to the first field for the next invite.
        editTextFirstName.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Reports result code 5000 with the launching intent to the caller before closing.
        setResult(5000, getIntent());
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish path, including back and the dialog redirect, so the screen
        // always slides out to the right.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onEditMenuCreated(View topBarView) {
        // The edit bar's generic button is relabelled as the invite action and submits the same
        // form as the in-form button.
        Button actionBarSubmitButton = (Button) topBarView.findViewById(R.id.actionBarEditButton);
        actionBarSubmitButton.setText(getResources().getString(R.string.action_invite));
        actionBarSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSubmit();
            }
        });
    }
}
