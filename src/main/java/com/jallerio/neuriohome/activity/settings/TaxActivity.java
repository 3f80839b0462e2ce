/*
 * Edits the location's tax rate in a single field and saves it when the user presses Enter or
 * Back. onCreate takes the location for Configs.sensorId from CurrentData, falls back to the copy
 * kept in the saved instance state, and prefills the field. validateAndSave parses the value and
 * checks its range, and closes at once if it is unchanged. Otherwise it runs an AsyncTask through
 * Utils.executeWhenConnected that calls CurrentData.updateLocation. Its callback goes back to the
 * UI thread, shows the outcome, sets the result and closes the screen half a second later.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.SavingTextView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity is primarily designed to take one input and then dismiss itself
 */
public class TaxActivity extends JallerioActivity{
    // Tag
   private static final String TAG = "com.jallerio.neuriohome.activity.settings.TaxActivity";
   private Context context = this;

   // Result extra key
   public static final String RESULT_TAX = "result_tax";

   private MaterialEditText editTextNewTax;
   private SavingTextView savingTextTax;
   /**
    * This can stay null when neither CurrentData nor the saved state has a location; any valid
    * entry is then sent.
    */
   private Location location;
   // Set once the update is sent; the screen then closes when it ends.
   private boolean submitting = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_tax);
      Utils.readPreferences(this);

      setTopBarTitle(getResources().getString(R.string.title_section_tax), JallerioActivity.FontSize.FONT_REGULAR);

      // Recover location
      location = CurrentData.getLocation(Configs.sensorId);

      // The saved copy is used only when CurrentData has none for this sensor.
      if(location == null  && savedInstanceState != null) {
         location = (Location) savedInstanceState.getSerializable("SELF_LOCATION");
      }

      // Setup text fields
      editTextNewTax = (MaterialEditText) findViewById(R.id.editTextNewTax);
      savingTextTax = (SavingTextView) findViewById(R.id.savingTextTax);
      // Without a location the field stays empty and the keyboard is not opened.
      if (location != null) {
         editTextNewTax.setText(location.taxRate + "");
         editTextNewTax.selectAll();
         // Show the keyboard for the edit box
         Utils.showKeyboard(context);
      }
      editTextNewTax.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN of Enter triggers a save, so one key press saves once rather than
            // on both down and up.
            if (keyCode == KeyEvent.KEYCODE_ENTER){
               if(event.getAction() == KeyEvent.ACTION_DOWN) {
                  // Validate and save
                  validateAndSave();
               }
            }
            // Returning false lets the view still handle the key itself.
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
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      // Keeping the location here lets onCreate recover it after recreation when CurrentData no
      // longer holds it.
      savedInstanceState.putSerializable("SELF_LOCATION", location);
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onBackPressed() {
      // Back never closes the screen directly. The screen closes only after a valid entry, so
      // invalid input keeps it open with an error.
      validateAndSave();
   }

   private void validateAndSave() {
      // A save already under way is not sent again.
      if (submitting) {
         return;
      }
      Double newTax;

      // Parse Number
      try {
         // An empty field throws here and shows the invalid-number error.
         newTax = Double.parseDouble(editTextNewTax.getText().toString());
      } catch (NumberFormatException e) {
         editTextNewTax.setError("Invalid number entered");
         return;
      }

      // Check for bounds
      if (newTax < 0 || newTax > 999.99) {
         editTextNewTax.setError("Tax rate can be between 0-999.99%");
         return;
      }

      // An unchanged rate closes the screen without any update call.
      if (location == null || newTax != location.taxRate) {
         final double toBeSubmitted = newTax;
         savingTextTax.setSavingStarted();

         final Intent returnIntent = getIntent();
         // The rate travels as text, for example "8.25", and the extra is added before the outcome
         // is known.
         returnIntent.putExtra(RESULT_TAX, newTax + "");

         // Submit
         Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
               submitting = true;
            }

            @Override
            protected Boolean doInBackground(Context ... contexts) {
               // This only starts the update; completion arrives through the callback, so the task
               // returns null right away.
               CurrentData.updateLocation(TaxActivity.this.context, Configs.sensorId, "taxRate", toBeSubmitted,
                       new CurrentData.LocationUpdateCallback() {
                          @Override
                          public void onUpdateFinished(final boolean success) {
                             runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   savingTextTax.setSavingSuccess(success);
                                   // Success returns RESULT_FIRST_USER and failure returns
                                   // RESULT_CANCELED, both with the same intent carrying
                                   // RESULT_TAX.
                                   setResult(success?RESULT_FIRST_USER: RESULT_CANCELED, returnIntent);
                                   // Force an update
                                   if(success)
                                      CurrentData.userInfo.flagForceUpdate();
                                   // A 500 ms delay lets the saving indicator show the outcome
                                   // before the screen closes; the timer's thread ends with it.
                                   final Timer timer = new Timer();
                                   timer.schedule(new TimerTask() {
                                      @Override
                                      public void run() {
                                         finish();
                                         timer.cancel();
                                      }
                                   }, 500);
                                }
                             });
                          }
                       });

               return null;
            }
         });
      }
      else {
         // No need to make WS call
         finish();
      }
   }
}
