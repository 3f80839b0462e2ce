/*
 * Short-lived activity with no UI of its own. It dismisses the notification that launched it, if
 * there was one, asks the system to open a timer-setting app, then finishes at once.
 */
package com.jallerio.neuriohome.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jallerio.neuriohome.neuriowrapper.model.Appliance;

public class TimerLauncher extends Activity {

    private final static String TAG = TimerLauncher.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Log.d(TAG, "TimerLauncher intent received");

        //delete notification on screen if needed
        if (NotificationHelper.isNotification(intent)) {
            DeleteNotificationBroadcastReceiver.performNotificationDelete(TimerLauncher.this,
                    intent);
            Log.d(TAG, "Deleting notification");
        }

        //call timer
        Intent timerIntent = new Intent("android.intent.action.SET_TIMER");
        // Starts the timer app in its own task rather than this one, since this activity finishes
        // right after.
        timerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "Starting launcher");
        try {
            startActivity(timerIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app sets timers", e);
        }

        Log.d(TAG, "Amazon Mobile Analytics event for set-timer being created...");
        Appliance applianceObject = (Appliance) intent.getSerializableExtra("appliance");
        Log.d(TAG, "Finish TimerLauncher activity");
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
