/*
 * Removes a dismissed notification from the outstanding history. NotificationHelper gives each
 * notification a delete intent aimed at this receiver, and the batch id in that intent's extras
 * picks the entries NotificationHistory drops.
 */
package com.jallerio.neuriohome.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeleteNotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = DeleteNotificationBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        performNotificationDelete(context, intent);
    }

    public static void performNotificationDelete(Context context, Intent intent) {
        Log.i(TAG, "deleting notification");
        if (intent.getExtras() != null) {
            int notifId = intent.getExtras().getInt("notif_batch_id", -1);
            Log.d(TAG, "... batchId = " + Integer.toString(notifId));
            // The default of -1 marks a missing id, so only non-negative batch ids reach the
            // history.
            if (notifId > -1) {
                NotificationHistory.instance(context)
                        .removeOutstandingNotification(notifId);
            }
        } else
            Log.w(TAG, "DeleteNotificationBroadcastReceiver did not have any extras! This means we couldn't get notification Id and remove the cleared notification from the 'outstanding' list of notifications.");
    }
}
