/*
 * Receives pushed notification broadcasts and drops any whose campaign id was already seen in this
 * process. Each remaining payload becomes an energy tip. A system notification is shown only when
 * nothing is listening to the tips manager. Payloads that fail to parse are logged and dropped.
 */
package com.jallerio.neuriohome.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.neuriowrapper.model.EnergyTip;
import com.jallerio.neuriohome.neuriowrapper.model.JallerioNotification;

import java.util.ArrayList;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getCanonicalName();

    public static final String DESTINATION_GAME_ALWAYS_ON = "alwaysOnGame";
    public static final String DESTINATION_SETTINGS_HOMEINFO = "homeInfoSettings";
    public static final String DESTINATION_SETTINGS_LOCATION = "locationSettings";

    /**
     * Campaign ids seen since the process started. The list is static so it survives across
     * receiver instances, but it is neither persisted nor trimmed.
     */
    private static ArrayList<String> mp_NotificationIdList = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (hasDuplicateNotification(data)) {
                return;
            }

            try {
                TipsManager tipsManager = TipsManager.getInstance(context);
                // The constructor throws BadNotificationException on a malformed bundle, which
                // skips both the tip and the system notification.
                JallerioNotification n = new JallerioNotification(data);
                tipsManager.addTip(new EnergyTip(n));

                // When any listener is registered, the tip is left to it and no system
                // notification is posted.
                if (!tipsManager.hasListeners()) {
                    NotificationHelper.dispatchNotification(context, n);
                }
            } catch (JallerioNotification.BadNotificationException e) {
                Log.e(TAG, "Invalid format for notification object sent from the server", e);
            }
        }
    }

    private boolean hasDuplicateNotification (Bundle notificationBundle) {
        // Check for duplicate notification
        if (notificationBundle == null) {
            return false;
        }

        // Only bundles that carry a campaign id are checked; a bundle without one is never treated
        // as a duplicate. The first sighting records the id and returns false, so each campaign is
        // handled once.
        if (notificationBundle.containsKey("mp_campaign_id")) {
            if (mp_NotificationIdList.contains((String)notificationBundle.get("mp_campaign_id"))) {
                return true;
            }
            else {
                mp_NotificationIdList.add((String)notificationBundle.get("mp_campaign_id"));
            }
        }
        return false;
    }
}
