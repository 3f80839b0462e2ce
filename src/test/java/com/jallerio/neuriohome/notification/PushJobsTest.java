/*
 * Robolectric tests of how the app handles pushes. A broadcast shaped like a received push adds an
 * energy tip to TipsManager and records the posted notification in NotificationHistory; while
 * MainActivity is in front, no notification is posted and only the top-bar unread count changes.
 * Both singletons are cleared before every test so that tips and outstanding notifications never
 * carry over. The later tests sign in through startApi and signedIn from AppTestSupport, open the
 * tips list from the top bar, and replay the intents that a notification's thumbs buttons deliver
 * to MainActivity.
 */
package com.jallerio.neuriohome.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.activity.EnergyTipsActivity;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.neuriowrapper.model.EnergyTip;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Energy tips, pushed notifications and their feedback buttons, against the API stand-in. */
public class PushJobsTest extends AppTestSupport {

    /**
     * Fetched again before each test; its Robolectric shadow lists what the app has posted, which
     * is what the size assertions count.
     */
    private NotificationManager notifications;

    @Before
    public void resetTipsAndHistory() throws Exception {
        // Sets each singleton's static field (TipsManager.self, NotificationHistory.current) to
        // null by reflection, so that the next getInstance or instance call builds a fresh one.
        // Without this, tips and outstanding notifications left by an earlier test would change
        // the counts asserted here.
        for (Class<?> c : new Class<?>[]{TipsManager.class, NotificationHistory.class}) {
            java.lang.reflect.Field single = c.getDeclaredField(c == TipsManager.class ? "self" : "current");
            single.setAccessible(true);
            single.set(null, null);
        }
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the push service broadcasts it: its receive action, for this app's package. */
    private void push(String campaign, String title, String... more) {
        // Every push is typed "tip" and gets a shortBody derived from its title, so the first test
        // expects "Dry on a line in short" as the notification text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("mp_campaign_id", campaign)
                .putExtra("title", title).putExtra("shortBody", title + " in short").putExtra("type", "tip");
        // The extra arguments are read as key/value pairs, so ("body", "Save 5% by air drying.")
        // adds one extra; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < more.length; i += 2) push.putExtra(more[i], more[i + 1]);
        context.sendBroadcast(push);
        // Runs the queued main-looper work so that the receiver has handled the push before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TipsManager tips() {
        return TipsManager.getInstance(context);
    }

    @Test
    public void pushAddsTipAndPostsNotificationThatDismisses() throws Exception {
        push("c-1", "Dry on a line", "body", "Save 5% by air drying.");
        assertEquals("Dry on a line|Save 5% by air drying.", tips().getList().get(0).title + "|" + tips().getList().get(0).body);
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // Android 8 and later show it only in a channel of the app
        assertNotNull(notifications.getNotificationChannel(String.valueOf(shown.getChannelId())));
        assertEquals("Dry on a line|Dry on a line in short", shown.extras.getString(Notification.EXTRA_TITLE)
                + "|" + shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, NotificationHistory.instance(context).getOutstanding().size());

        // Sending the deleteIntent is what swiping the notification away does. The history is
        // polled until it empties rather than checked at once, since the clearing need not have
        // finished when send returns.
        shown.deleteIntent.send();
        waitFor(() -> NotificationHistory.instance(context).getOutstanding().isEmpty());
    }

    @Test
    public void repeatedCampaignAndIncompletePushAreIgnored() {
        // The second push reuses campaign c-2 and adds nothing; c-3 has no body and is dropped
        // too. That leaves one tip and one notification in all.
        push("c-2", "Unplug chargers", "body", "Chargers draw power when idle.");
        push("c-2", "Unplug chargers again", "body", "Same campaign.");
        push("c-3", "No body given");
        assertEquals(1, tips().getTipsCount());
        assertEquals(1, shadowOf(notifications).size());
    }

    /** Signed in on the Energy tab, the top bar shows the unread tips. */
    private ActivityController<MainActivity> signedInMain() throws Exception {
        startApi(SEED);
        signedIn("ann@example.com", "ann-password-1");
        // setup() takes the activity through create, start and resume; the pager's adapter is
        // waited for because the tests below need the loaded main screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter() != null);
        // its sign-in waits behind the first refresh pass: both end before a test takes the network away
        awaitStartedTasks();
        // the sensor sends no power: its one no-data alert shows now, not amid a later check
        String noData = main.get().getString(R.string.dialog_nodata_title);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noData.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Dismissed so that later getLatestAlertDialog calls see only dialogs the test itself
        // causes.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return main;
    }

    private static TextView topBarCount(MainActivity main) {
        return main.findViewById(R.id.textViewTipsCount);
    }

    @Test
    public void tipsAreListedReadOnOpeningAndCountedInTopBar() throws Exception {
        // A tip dated at epoch zero is stored before MainActivity starts, so the top bar first
        // shows 1 unread; the push below raises it to 2.
        tips().addTip(new EnergyTip("Older tip", "Older body", new Date(0), null, null));
        ActivityController<MainActivity> main = signedInMain();
        waitFor(() -> topBarCount(main.get()).getVisibility() == View.VISIBLE);
        assertEquals("1", topBarCount(main.get()).getText().toString());

        push("c-4", "Newer tip", "body", "Newer body");
        assertEquals(0, shadowOf(notifications).size()); // the open app shows it instead
        waitFor(() -> "2".equals(topBarCount(main.get()).getText().toString()));

        // Robolectric records the activity that the logo tap starts but does not launch it, so the
        // intent is taken from the shadow and the tips screen is built from it by hand.
        main.get().findViewById(R.id.imageViewJallerioLogo).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the tips screen covers it and resumed at the end; that resume must
        // hide the count once no unread tip is left.
        main.pause();
        EnergyTipsActivity screen = Robolectric.buildActivity(EnergyTipsActivity.class, opened).setup().get();
        ListView list = screen.findViewById(R.id.listViewEnergyTips);
        assertEquals("Newer tip", ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Older tip", ((TextView) list.getChildAt(1).findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(1, tips().getUnreadTipsCount()); // the first opens by itself
        // Position 1 is the older tip, the one not yet read, so clicking it brings the unread
        // count from 1 to 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> tips().getUnreadTipsCount() == 0);

        main.resume();
        assertEquals(View.GONE, topBarCount(main.get()).getVisibility());
    }

    /** The thumbs intents the notification's feedback buttons carry to MainActivity. */
    private Intent thumbs(NotificationHelper.FeedbackReportType type) {
        // SUCCESS maps to the OK action and any other type to the report action. The type travels
        // as its ordinal, alongside empty Configs and log entries, and CLEAR_TOP lets newIntent
        // reach the existing MainActivity instead of a new one.
        return new Intent(type == NotificationHelper.FeedbackReportType.SUCCESS ? NotificationHelper.INTENT_ACTION_NOTIF_FEEDBACK_OK
                : NotificationHelper.INTENT_ACTION_NOTIF_FEEDBACK_REPORT).setClass(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(NotificationHelper.EXTRA_REPORT_FEEDBACK, type.ordinal())
                .putExtra(NotificationHelper.EXTRA_CONFIGS, new Configs())
                .putExtra(NotificationHelper.EXTRA_LOGCAT, new ArrayList<Utils.LogEntry>())
                .putExtra(NotificationHelper.EXTRA_REPORT_MSG, "(Silent) Dry on a line")
                .putExtra(NotificationHelper.EXTRA_NOTIF_BATCH_ID, NotificationHelper.NOTIFICATION_ID_MAIN);
    }

    /**
     * A thumbs button pressed on a posted notification. The feedback form's address is a fixed
     * outside server, so the device is offline meanwhile: reportNotifFeedback is reached (its
     * no-connection alert shows) but posts nothing. The notification is cleared either way.
     */
    private void thumbs(ActivityController<MainActivity> main, NotificationHelper.FeedbackReportType type, String comment) {
        // Main is paused while the push arrives, so a real notification is posted; with the app in
        // front none would be posted and there would be nothing to clear.
        main.pause();
        // The campaign id is built from the type ("c-SUCCESS", "c-ERROR"), so the second call is
        // not dropped as a repeated campaign.
        push("c-" + type, "Dry on a line", "body", "Save 5% by air drying.");
        assertEquals(1, shadowOf(notifications).size());
        ConnectivityManager net = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored at the end; setting it to
        // null makes the app see no connection while the feedback is handled.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // Cleared so that the alert read below is the one this call produces, not a dialog from
        // sign-in or from the previous call.
        ShadowAlertDialog.reset();
        main.newIntent(thumbs(type));
        shadowOf(Looper.getMainLooper()).idle();
        // Only thumbs down passes a comment: that path first asks for text in a dialog whose view
        // is an EditText, and its positive button goes on to the report. Thumbs up goes straight
        // to the report and its no-connection alert.
        if (comment != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.get().getString(R.string.dialog_feedback_title), shadowOf(ask).getTitle().toString());
            ((EditText) shadowOf(ask).getView()).setText(comment);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your network connection and try again.", shadowOf(alert).getMessage().toString());
        // Whichever button was used, the notification has been cleared by the time the offline
        // alert shows.
        assertEquals(0, shadowOf(notifications).size());
        alert.dismiss();
        shadowOf(net).setActiveNetworkInfo(online);
        main.resume();
    }

    @Test
    public void thumbsUpAndDownReachMainAndAreReported() throws Exception {
        ActivityController<MainActivity> main = signedInMain();
        thumbs(main, NotificationHelper.FeedbackReportType.SUCCESS, null);
        thumbs(main, NotificationHelper.FeedbackReportType.ERROR, "Not my dryer");
    }
}
