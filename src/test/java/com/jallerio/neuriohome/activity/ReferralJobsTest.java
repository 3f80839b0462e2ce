/*
 * Tests the referral list and the send-referral screen against a local API seeded from the example
 * seed plus one extra referral. Before each test, signIn starts the API, signs in as the first
 * seeded user and stores the user's flags, in that order. The rows helper reads a card's list
 * through its adapter. The tests check the two referral cards, their total and invite link, field
 * checks and a refused send, and that a sent referral reaches both the API's stored data and the
 * list.
 */
package com.jallerio.neuriohome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.AppTestSupport;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.cards.ReferralDetailCard;
import com.jallerio.neuriohome.dialog.ReferralSentDialog;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Referrals list and sending a referral, against the API stand-in. */
public class ReferralJobsTest extends AppTestSupport {

    /**
     * A second, newer referral with two money steps (shown out of order), a hidden gift step and
     * an entry whose step is missing.
     */
    private static final String DEE = "{\"userId\":\"user-ann\",\"firstName\":\"Dee\",\"lastName\":\"Pal\","
            + "\"email\":\"dee@example.com\",\"createdAt\":\"2024-02-01T00:00:00.000Z\",\"userReferralSteps\":["
            + "{\"rewardedAt\":\"2024-02-03T00:00:00.000Z\",\"referralStep\":{\"step\":2,\"name\":\"Installed\",\"visible\":true,\"reward\":{\"name\":\"money\",\"score\":10.5}}},"
            + "{\"rewardedAt\":\"2024-02-02T00:00:00.000Z\",\"referralStep\":{\"step\":1,\"name\":\"Signed up\",\"visible\":true,\"reward\":{\"name\":\"money\",\"score\":25}}},"
            + "{\"rewardedAt\":\"2024-02-04T00:00:00.000Z\",\"referralStep\":{\"step\":3,\"name\":\"Gift\",\"visible\":false,\"reward\":{\"name\":\"Smart plug\"}}},"
            + "{\"rewardedAt\":\"2024-02-05T00:00:00.000Z\"}]}";

    @Before
    public void signIn() throws Exception {
        // Splicing DEE in right after the array's opening bracket makes it the first referral,
        // with the seed's own referral following it.
        startApi(exampleSeed().replace("\"referrals\": [", "\"referrals\": [" + DEE + ","));
        signedIn("ann@example.com", "ann-password-1");
        // The user id and reseller flag are set by hand before storePreferences, so what is stored
        // carries these values.
        Configs.userId = "user-ann";
        Configs.isReseller = false;
        Utils.storePreferences(context);
    }

    /** The rows a referral card's list shows (scrolled through), "name | status | reward" each. */
    private static List<String> rows(Activity activity, int card) {
        ListView list = activity.findViewById(card).findViewById(R.id.listViewReferralStatus);
        List<String> rows = new ArrayList<>();
        // While the list is not shown this returns an empty list, and waitFor keeps polling until
        // rows arrive. Because getView gets a null convertView, each call builds a new row, so
        // rows outside the visible area are read too.
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewColumn1)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewColumn2)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewColumn3)).getText());
        }
        return rows;
    }

    @Test
    public void referralsShowInTheirCardsWithTotalAndInvite() throws Exception {
        ReferralsActivity screen = Robolectric.setupActivity(ReferralsActivity.class);
        // The cards fill from an API call off the main thread, so the test waits for the two
        // monetary rows.
        waitFor(() -> rows(screen, R.id.cardMonetaryDetails).size() == 2);
        String $ = Utils.getCurrencySymbol();
        // The added referral's money rewards sum to 10.5 + 25 = 35.50. The hidden gift step and
        // the entry without a step add nothing. The seed's referral has no rewards, so it shows 0.
        assertEquals("[Dee Pal | Installed | " + $ + "35.50, Cy Friend | Sent | " + $ + "0]",
                rows(screen, R.id.cardMonetaryDetails).toString());
        // The gift reward is listed here even though its step is not visible. Its row still
        // carries the referral's Installed status.
        assertEquals("[Dee Pal | Installed | Smart plug]", rows(screen, R.id.cardNonMonetaryDetails).toString());
        assertEquals($ + "35.50", ((TextView) screen.findViewById(R.id.cardMonetaryDetails)
                .findViewById(R.id.textViewTotal)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.cardRefer).getVisibility());

        // The invite text on the monetary card is the way into ReferActivity, which is started for
        // a result.
        screen.findViewById(R.id.cardMonetaryDetails).findViewById(R.id.textViewInvite).performClick();
        assertEquals(ReferActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // rows given from another thread while the list lays out: it only sees them once told
        Field field = ReferralsActivity.class.getDeclaredField("cardMonetaryDetails");
        field.setAccessible(true);
        ReferralDetailCard card = (ReferralDetailCard) field.get(screen);
        // join makes sure setData has finished on the other thread before the forced layout below.
        Thread other = new Thread(() -> card.setData(new ArrayList<>(Arrays.asList(new ReferralDetailCard.DetailItem("Eve New", "Sent", "0")))));
        other.start();
        other.join();
        // Invoking layoutChildren directly forces a layout pass. ListView throws when its
        // adapter's count changed without a notification, so this passes only if setData's change
        // reached the list properly.
        Method layout = AbsListView.class.getDeclaredMethod("layoutChildren");
        layout.setAccessible(true);
        layout.invoke(screen.findViewById(R.id.cardMonetaryDetails).findViewById(R.id.listViewReferralStatus));
        // The replaced data holds one item, so the two earlier rows are gone.
        waitFor(() -> rows(screen, R.id.cardMonetaryDetails).size() == 1);
    }

    @Test
    public void blankFieldsAndRefusalStopTheReferral() {
        ReferActivity screen = Robolectric.setupActivity(ReferActivity.class);
        // With all three fields blank, one click sets the empty-field error on each of them.
        screen.findViewById(R.id.buttonInvite).performClick();
        String empty = screen.getString(R.string.error_field_empty);
        for (int id : new int[]{R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail}) {
            assertEquals(empty, String.valueOf(((MaterialEditText) screen.findViewById(id)).getError()));
        }

        // The seed already holds a referral to this address, so the API refuses it. The toast
        // joins the generic error and the server's message with a newline.
        fill(screen, "Cy", "Friend", "cy@example.com");
        screen.findViewById(R.id.buttonInvite).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.referFriend_error) + "\ncy@example.com was already referred",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentReferralIsStoredAndListed() {
        ReferActivity screen = Robolectric.setupActivity(ReferActivity.class);
        // The address is padded with spaces. The check below expects it stored trimmed.
        fill(screen, "Eve", "New", " eve@example.com ");
        screen.findViewById(R.id.buttonInvite).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReferralSentDialog);
        // Index 2 is the third referral, after the spliced one and the seed's own, so the new
        // referral is appended at the end.
        JsonObject stored = JsonParser.parseString(api.snapshot()).getAsJsonObject().getAsJsonArray("referrals").get(2).getAsJsonObject();
        assertEquals("user-ann Eve New eve@example.com", stored.get("userId").getAsString() + " " + stored.get("firstName").getAsString()
                + " " + stored.get("lastName").getAsString() + " " + stored.get("email").getAsString());

        // The dialog's button finishes the send screen and starts the list screen, which the test
        // then builds from the captured intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewReferrals).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReferralsActivity.class.getName(), next.getComponent().getClassName());
        ReferralsActivity list = Robolectric.buildActivity(ReferralsActivity.class, next).setup().get();
        // The new referral appears as the first of three rows, with a Sent status and a zero
        // reward.
        waitFor(() -> rows(list, R.id.cardMonetaryDetails).size() == 3);
        assertEquals("Eve New | Sent | " + Utils.getCurrencySymbol() + "0", rows(list, R.id.cardMonetaryDetails).get(0));
    }

    /**
     * Casting to TextView is enough because MaterialEditText is an EditText.
     */
    private static void fill(Activity screen, String first, String last, String email) {
        ((TextView) screen.findViewById(R.id.editTextFirstName)).setText(first);
        ((TextView) screen.findViewById(R.id.editTextLastName)).setText(last);
        ((TextView) screen.findViewById(R.id.editTextEmail)).setText(email);
    }
}
