/*
 * Turns NotificationEvent objects into Android notifications and keeps them in step with
 * NotificationHistory. Public entry points build an event and pass it to issueNotification, which
 * drops recent repeats, has createBuilder assemble the notification, posts it under the event's
 * batch id and then records it as outstanding. createBuilder folds all outstanding events of the
 * same batch into one inbox-style notification. It wires content, feedback and delete intents that
 * each carry the batch id, which DeleteNotificationBroadcastReceiver, clearNotification and
 * isNotification later read back. reportNotifFeedback posts feedback to a remote form on a
 * background task.
 */
package com.jallerio.neuriohome.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.jallerio.neuriohome.BuildConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.JallerioNotification;
import com.jallerio.neuriohome.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NotificationHelper {

    /**
     * The ordinal, not the name, goes into the feedback intents; toString gives the label sent in
     * the report.
     */
    public enum FeedbackReportType {
        SUCCESS("Success"),
        ERROR("Error"),
        STATUS("Status");

        private final String name;

        FeedbackReportType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    private static final String TAG = NotificationHelper.class.getName();

    /**
     * Fixed notification id of the MAIN aggregate type, also used by the no-argument
     * clearNotification.
     */
    public static final int NOTIFICATION_ID_MAIN = 9873459;
    public static final int NOTIFICATION_ID_BEDTIME = 2983455;
    public static final String NOTIFICATION_CHANNEL_ID = "notifications";
    public static final String INTENT_ACTION_NOTIF_CONTENT = "com.jallerio.neuriohome.notifcontent";
    public static final String INTENT_ACTION_NOTIF_DELETE = "com.jallerio.neuriohome.action.DELETENOTIF";
    public static final String INTENT_ACTION_NOTIF_FEEDBACK_REPORT = "com.jallerio.neuriohome.notifreport-down";
    public static final String INTENT_ACTION_NOTIF_FEEDBACK_OK = "com.jallerio.neuriohome.notifreport-up";

    public static final String INTENT_ACTION_NOTIF_APPL_EVENT_UPDATE = "com.jallerio.neuriohome.applianceeventsupdate";

    public static final String EXTRA_MESSAGE = "notify_msg";

    public static final String EXTRA_REPORT_FEEDBACK = "report_notification";
    public static final String EXTRA_CONFIGS = "report_config";
    public static final String EXTRA_LOGCAT = "report_logcat";
    public static final String EXTRA_REPORT_MSG = "report_notifmsg";

    /**
     * Key under which every intent built here carries the batch id;
     * DeleteNotificationBroadcastReceiver reads the same literal key.
     */
    public static final String EXTRA_NOTIF_BATCH_ID = "notif_batch_id";
    public static final String EXTRA_NOTIF_TYPE = "notif_type";

    public static final String EXTRA_HASH = "msg-hash";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_VISIBLE = "visible";
    public static final String EXTRA_AUDIBLE = "audible";
    public static final String EXTRA_PRIORITY = "priority";

    public static final String EXTRA_STATE_LOG = "report_state_log";

    /**
     * Returns null only for a null event. The outstanding list is read before issueNotification
     * records the new event, so that event appears once in the inbox. With two outstanding events
     * in its batch, the notification shows three lines, the new event first, and a count of 3.
     */
    private static NotificationCompat.Builder createBuilder(Context context, NotificationEvent intEvent) {
        if (intEvent == null) {
            return null;
        }
        int batchId = intEvent.getBatchId();

        ArrayList<NotificationEvent> outstanding = getOutstandingList(context, batchId);
        boolean grouped = !outstanding.isEmpty();

        final String title;
        final CharSequence msg;

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        if (!grouped) {
           // An empty title on the event falls back to the event type's title.
           title = !intEvent.title.isEmpty() ? intEvent.title : intEvent.eventType.title;
            msg = intEvent.message != null ? intEvent.message : "";
        } else {
            title = "PWRview messages";
            msg = "";

            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
            fmt.setTimeZone(TimeZone.getDefault());

            // Each line is HTML: the time as HH:mm in the device time zone, then the title in
            // bold, then the message.
            inbox.addLine(Html.fromHtml(String.format("%s <b>%s</b> %s",
                    fmt.format(intEvent.getTimestamp()),
                    !intEvent.title.isEmpty() ? intEvent.title : intEvent.eventType.title,
                    intEvent.message != null ? " " + intEvent.message : "")
            ));
            for (NotificationEvent evt : outstanding) {
                inbox.addLine(Html.fromHtml(String.format("%s <b>%s</b> %s",
                        fmt.format(evt.getTimestamp()),
                        !evt.title.isEmpty() ? evt.title : evt.eventType.title,
                        evt.message != null ? " " + evt.message : "")
                ));
            }
            inbox.setSummaryText(CurrentData.getLocationName(Configs.sensorId));
        }

        // Only an empty name selects the default drawable; a non-empty name is resolved through
        // getIdentifier.
        int iconRes = !intEvent.getIcon().isEmpty() ? intEvent.getIconRes(context) : R.drawable.ic_notif;
        int imageRes = !intEvent.getImage().isEmpty() ? intEvent.getImageRes(context) : R.drawable.ic_launcher;

        Bitmap img = BitmapFactory.decodeResource(context.getResources(), imageRes);

        // An INFO event is hidden and silent on its own, but any outstanding event above INFO, in
        // any batch, makes the notification visible again. Only ALERT plays a sound.
        boolean grpVisible = intEvent.level != NotificationEvent.Level.INFO;
        boolean grpAudible = intEvent.level == NotificationEvent.Level.ALERT;
        if (!grpVisible) {
            NotificationHistory log = NotificationHistory.instance(context);
            for (NotificationEvent event : log.getOutstanding()) {
                if (event.level != NotificationEvent.Level.INFO) {
                    grpVisible = true;
                    break;
                }
            }
        }

        // Example: an INFO event with nothing above INFO outstanding gets PRIORITY_LOW when
        // Configs.notifVerbose is set and PRIORITY_MIN otherwise; every visible case gets
        // PRIORITY_DEFAULT.
        int priority;
        if (!grpVisible) {
            if (Configs.notifVerbose) {
                priority = NotificationCompat.PRIORITY_LOW;
            } else {
                priority = NotificationCompat.PRIORITY_MIN;
            }
        } else {
            priority = NotificationCompat.PRIORITY_DEFAULT;
        }

        // The default content intent opens MainActivity and, when there is a message, carries the
        // title and message. It is stored on the event, so later builds of the same object reuse
        // it.
        if (intEvent.intentContent == null) {
            intEvent.intentContent = new Intent(INTENT_ACTION_NOTIF_CONTENT);
            intEvent.intentContent.setClass(context, MainActivity.class);
            intEvent.intentContent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (!msg.toString().isEmpty()) {
                intEvent.intentContent.putExtra(EXTRA_MESSAGE, title + " " + msg);
            }
        }
        // Set even on an intent the caller supplied, so the activity can tell which batch the tap
        // came from.
        intEvent.intentContent.putExtra(EXTRA_NOTIF_BATCH_ID, batchId);

        // The batch id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching pending intent. A newer notification in the same batch therefore
        // overwrites the older one's intent data.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                batchId,
                intEvent.intentContent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Bundle extras = new Bundle();
        extras.putString(EXTRA_HASH, title + " " + msg);
        extras.putInt(EXTRA_ICON, iconRes);
        extras.putBoolean(EXTRA_VISIBLE, grpVisible);
        extras.putBoolean(EXTRA_AUDIBLE, grpAudible);
        extras.putInt(EXTRA_PRIORITY, priority);
        extras.putInt(EXTRA_NOTIF_TYPE, intEvent.eventType.ordinal());
        extras.putInt(EXTRA_NOTIF_BATCH_ID, intEvent.getBatchId());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(iconRes)
                .setLargeIcon(img)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setExtras(extras);
        if (!msg.toString().isEmpty()) {
            builder.setContentText(msg);
        }
        // setNumber counts the new event plus the outstanding ones in its batch.
        if (grouped) {
            builder.setStyle(inbox);
            builder.setNumber(outstanding.size() + 1);
        }
        // An audible alert plays the packaged alarm_sound raw resource, addressed by an
        // android.resource URI, along with the default lights and vibration.
        if (grpAudible) {
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_sound);
            builder.setSound(alarmSound);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        // Each feedback intent carries a fresh Configs snapshot, the current process log and a
        // message prefixed with (Audible) or (Silent). These match the parameters of
        // reportNotifFeedback.
        if (intEvent.feedbackOk) {
            Intent ok = new Intent(INTENT_ACTION_NOTIF_FEEDBACK_OK);
            ok.setClass(context, MainActivity.class);

            ok.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ok.putExtra(EXTRA_REPORT_FEEDBACK, FeedbackReportType.SUCCESS.ordinal());
            ok.putExtra(EXTRA_CONFIGS, new Configs());
            ok.putExtra(EXTRA_LOGCAT, Utils.getCurrentProcessLog());
            ok.putExtra(EXTRA_REPORT_MSG, (grpAudible ? "(Audible)" : "(Silent)") + " " + title + " " + msg);
            ok.putExtra(EXTRA_NOTIF_BATCH_ID, batchId);

            // Both buttons are inserted at index 0, so Report, added second, comes before Ok, and
            // both come before any buttons the caller added. The list belongs to the event, so
            // each build of the same object inserts them again.
            intEvent.actions.add(0,
                    new NotificationEvent.ActionButton("Ok", R.drawable.ic_thumbs_up, ok)
            );
        }
        if (intEvent.feedbackReport) {
            Intent report = new Intent(INTENT_ACTION_NOTIF_FEEDBACK_REPORT);
            report.setClass(context, MainActivity.class);

            report.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            report.putExtra(EXTRA_REPORT_FEEDBACK, FeedbackReportType.ERROR.ordinal());
            report.putExtra(EXTRA_CONFIGS, new Configs());
            report.putExtra(EXTRA_LOGCAT, Utils.getCurrentProcessLog());
            report.putExtra(EXTRA_REPORT_MSG, (grpAudible ? "(Audible)" : "(Silent)") + " " + title + " " + msg);
            report.putExtra(EXTRA_NOTIF_BATCH_ID, batchId);

            intEvent.actions.add(0,
                    new NotificationEvent.ActionButton("Report", R.drawable.ic_thumbs_down, report)
            );
        }

        // Example: the two feedback buttons alone show their titles; one more button, making
        // three, blanks all titles so only icons remain.
        boolean showActionTitle = intEvent.actions.size() <= 2;
        for (NotificationEvent.ActionButton action : intEvent.actions) {
            if (action.intent == null) {
                continue;
            }

            // Every button uses the batch id as its request code. The two feedback intents still
            // get separate pending intents because their actions differ, and PendingIntent
            // matching compares actions.
            action.intent.putExtra(EXTRA_NOTIF_BATCH_ID, batchId);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    batchId,
                    action.intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            builder.addAction(action.icon, showActionTitle ? action.title : "", pendingIntent);
        }

        // Dismissing the notification broadcasts to DeleteNotificationBroadcastReceiver, which
        // removes this batch from the outstanding history.
        Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);
        deleteIntent.setAction(INTENT_ACTION_NOTIF_DELETE);
        deleteIntent.putExtra(EXTRA_NOTIF_BATCH_ID, batchId);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, batchId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setDeleteIntent(deletePendingIntent);

        return builder;
    }

    private static void issueNotification(Context context, NotificationEvent event) {
        issueNotification(context, event, true);
    }

    /**
     * The duplicate check runs before the event is recorded; otherwise the event would match
     * itself. Calling notify with the batch id replaces any notification already shown for that
     * batch, which is why createBuilder merges the batch's outstanding events into it.
     */
    private static void issueNotification(Context context, NotificationEvent iEvt, boolean record) {
        if (checkDuplicate(context, iEvt)) {
            Log.w(TAG, "duplicate message. ignored");
            return;
        }

        NotificationCompat.Builder builder = createBuilder(context, iEvt);
        if (builder == null) {
            return;
        }
        Notification note = builder.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only in a channel; creating an existing one changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(iEvt.getBatchId(), note);

        // Gson skips the transient intent and action fields.
        Log.i(TAG, new Gson().toJson(iEvt));
        
        // The only caller in this class passes true.
        if (record) {
            NotificationHistory.instance(context)
                    .addNotificationEvent(iEvt);
        }
    }

    /**
     * Only title and shortBody are used.
     */
    public static void dispatchNotification(Context context, JallerioNotification notif) {
        generateSensorConnectionNotification(context, notif.title, notif.shortBody);
    }

    /**
     * Returns true when the new event equals the first outstanding entry, or any entry stamped
     * within the last 5 seconds. The scan stops at the first entry older than threshMs, 300000 ms
     * or 5 minutes. Example: a repeat of an entry 3 s old is dropped, but a repeat of an entry at
     * index 2 that is 60 s old is posted again.
     */
    private static boolean checkDuplicate(Context context, NotificationEvent iEvt) {
        NotificationHistory log = NotificationHistory.instance(context);

        final long threshMs = 300000;

        ArrayList<NotificationEvent> recents = log.getOutstanding();

        for (int i = 0; i < recents.size(); i++) {
            final NotificationEvent recent = recents.get(i);

            Date stamp = recent.getTimestamp();
            Date now = new Date();
            final boolean expired = stamp != null && now.getTime() - stamp.getTime() > threshMs;
            if (expired) break;

            boolean top = i == 0;
            final boolean recent5s = stamp != null && now.getTime() - stamp.getTime() <= 5000;

            if (  (top || recent5s)
               && (iEvt.equals(recent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the whole outstanding history by exact batch id and keeps its order.
     */
    private static ArrayList<NotificationEvent> getOutstandingList(Context context, int batchId) {
        NotificationHistory log = NotificationHistory.instance(context);
        List<NotificationEvent> events = log.getOutstanding();

        ArrayList<NotificationEvent> list = new ArrayList<NotificationEvent>();
        for (NotificationEvent event : events) {
            if (batchId == event.getBatchId()) {
                list.add(event);
            }
        }
        return list;
    }

    public static void clearNotification(Context context) {
        clearNotification(context, NOTIFICATION_ID_MAIN);
    }

    /**
     * Cancels the system notification and drops its history entries, so a later event in this
     * batch starts a fresh, ungrouped notification.
     */
    public static void clearNotification(Context context, int batchId) {
        Log.d(TAG, "clearing notification: " + Integer.toString(batchId));
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(batchId);
        NotificationHistory.instance(context)
                .removeOutstandingNotification(batchId);
    }

    /**
     * Builds a plain event typed BED_TIME with main aggregation and both feedback buttons turned
     * off, then issues it with history recording.
     */
    public static void generateSensorConnectionNotification(Context context, String title, String body) {
        NotificationEvent event = new NotificationEvent()
                .setTitle(title)
                .setEventType(NotificationEvent.EventType.BED_TIME)
                .setTimestamp(new Date())
                .setMessage(body);

        event.feedbackOk = false;
        event.feedbackReport = false;


        // Send the notification to the system
        issueNotification(context, event);
    }

    /**
     * Returns at once. The upload runs in an AsyncTask handed to Utils.executeWhenConnected, and
     * the result is shown as a toast.
     */
    public static void reportNotifFeedback(final Context context, final FeedbackReportType type, final String notifMsg, final Configs conf, final ArrayList<Utils.LogEntry> log, final String feedback) {

        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... ctx) {

                final String url = "https://docs.google.com/a/feedback.example/forms/d/FORM_ID_PLACEHOLDER/formResponse";

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                // The configuration and log are uploaded first, and only the strings returned go
                // into the form.
                String confFile = Utils.uploadAsFile(context, conf, "conf");
                String logFile = Utils.uploadAsFile(context, log, "logcat");

                // The form field keys are fixed identifiers of the remote form. The version field
                // is Beta, then the version name, a plus sign and the version code.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("entry.1406164832", type.toString()));
                nameValuePairs.add(new BasicNameValuePair("entry.1929312980", feedback));
                nameValuePairs.add(new BasicNameValuePair("entry.64241048", notifMsg));
                nameValuePairs.add(new BasicNameValuePair("entry.814679574", Configs.sensorId));
                nameValuePairs.add(new BasicNameValuePair("entry.1355341628", Utils.getUsername(context)));
                nameValuePairs.add(new BasicNameValuePair("entry.604538578", Utils.getDeviceInfo()));
                nameValuePairs.add(new BasicNameValuePair("entry.1853870643", confFile));
                nameValuePairs.add(new BasicNameValuePair("entry.694076575", logFile));
                nameValuePairs.add(new BasicNameValuePair("entry.721185868", "Beta " + Utils.getAppVersionName(context) + "+" + BuildConfig.VERSION_CODE));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "An error has occurred", e);
                    return false;
                }
                // Success means only that no exception was thrown; the response status is not
                // read.
                try {
                    httpClient.execute(httpPost);
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "client protocol exception", e);
                    return false;
                } catch (IOException e) {
                    Log.e(TAG, "io exception", e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread, so the toasts are shown here rather than in
                // doInBackground.
                if (success) {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_success_feedback),
                            Toast.LENGTH_SHORT)
                            .show();
                    Log.i(TAG, "Feedback has been submitted.");
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_failure_feedback),
                            Toast.LENGTH_SHORT)
                            .show();
                    Log.i(TAG, "Problem occurred while trying to submit notification feedback.");
                }

                super.onPostExecute(success);
            }
        });
    }

    /**
     * True when the intent carries a non-negative batch id extra, as every content, action and
     * delete intent built by createBuilder does.
     */
    public static boolean isNotification(Intent intent) {
        int notifId = -1;
        if (intent.getExtras() != null) {
            notifId = intent.getExtras().getInt(NotificationHelper.EXTRA_NOTIF_BATCH_ID, -1);
        }

        return notifId > -1;
    }
}
