/*
 * Exercises each editor reached from LocationActivity for the seeded home location. Every test
 * starts signed in with a fresh LocationActivity. Most tests first enter an out-of-range value and
 * check the field's error. They then enter a valid value, hand the result back, and check both the
 * stored field of the home location at the API and the label on LocationActivity. The rest cover
 * saving with Enter, editors with no location, a reset behind a confirmation dialog, and the
 * events switch kept in preferences.
 */
package com.jallerio.neuriohome.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.settings.HomeInfo.HomeInfoActivity;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Utils;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LocationActivity's editors save to the location at the API and their new value shows on it. */
public class LocationEditorsTest extends SettingsTestSupport {

    /**
     * Recreated before every test by signedInAtHome, so no test sees another's screen state.
     */
    private LocationActivity location;

    @Before
    public void signedInAtHome() throws Exception {
        signIn(seed());
        location = start(LocationActivity.class, null);
    }

    @Test
    public void locationName() throws Exception {
        LocationNameActivity editor = open(location, R.id.layoutLocationName);
        // Three spaces count as empty, like any blank entry.
        enter(editor, R.id.editTextNewLocationName, "   ");
        assertEquals("Name cannot be empty!", error(editor, R.id.editTextNewLocationName));

        enter(editor, R.id.editTextNewLocationName, "Lake House");
        handBack(location, editor);
        assertEquals("Lake House", home().get("name").getAsString());
        assertEquals("Lake House", text(location, R.id.textViewCurrentLocationName));
    }

    @Test
    public void timeZoneFromTheDownloadedList() throws Exception {
        TimeZoneActivity editor = open(location, R.id.layoutTimeZone);
        ListView list = editor.findViewById(R.id.listViewTimeZones);
        // The zone list is filled later; clicking before the adapter has entries would pick
        // nothing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The position comes from the editor's own timezone_raw list, so the test does not depend
        // on where Paris falls in the downloaded list.
        shadowOf(list).performItemClick(editor.timezone_raw.indexOf("Europe/Paris"));
        handBack(location, editor);
        assertEquals("Europe/Paris", home().get("timezone").getAsString());
        // The label shows the zone's full name from getTimeZoneFullname, not the stored id.
        assertEquals(JallerioTime.getTimeZoneFullname(TimeZone.getTimeZone("Europe/Paris")),
                text(location, R.id.textViewCurrentTimeZone));
    }

    @Test
    public void billingCycleDay() throws Exception {
        BillingCycleActivity editor = open(location, R.id.layoutBillingCycle);
        // 32 is one past the largest allowed day, so it is refused and the editor stays open.
        enter(editor, R.id.editTextNewBillingCycleDay, "32");
        assertEquals("Enter a day from 1 to 31.", error(editor, R.id.editTextNewBillingCycleDay));
        assertFalse(editor.isFinishing());

        enter(editor, R.id.editTextNewBillingCycleDay, "15");
        handBack(location, editor);
        assertEquals(15, home().get("billingCycleDay").getAsInt());
        assertEquals("15", text(location, R.id.textViewBillingCycleStartDay));
    }

    @Test
    public void fixedCharge() throws Exception {
        FixedChargeActivity editor = open(location, R.id.layoutFixedCharge);
        // One million is just over the 999,999.99 ceiling.
        enter(editor, R.id.editTextNewFixedCharge, "1000000");
        assertEquals("Enter a charge from $0 to $999,999.99.", error(editor, R.id.editTextNewFixedCharge));

        enter(editor, R.id.editTextNewFixedCharge, "12.5");
        handBack(location, editor);
        assertEquals(12.5, home().get("fixedCharge").getAsDouble(), 0);
        // The stored 12.5 is shown as currency with two decimals, $12.50.
        assertEquals("$12.50", text(location, R.id.textViewFixedChargePerCycle));
    }

    @Test
    public void electricityPrice() throws Exception {
        ElectricityPriceActivity editor = open(location, R.id.layoutElecPrice);
        // Only negative prices are refused here; zero is not tested.
        enter(editor, R.id.editTextNewElecPrice, "-0.1");
        assertEquals("the price cannot be negative.", error(editor, R.id.editTextNewElecPrice));

        enter(editor, R.id.editTextNewElecPrice, "0.15");
        handBack(location, editor);
        assertEquals(0.15, home().get("energyRate").getAsDouble(), 0);
        assertEquals("0.15", text(location, R.id.textViewElectricityPrice));
    }

    @Test
    public void monthlyBudget() throws Exception {
        MonthlyBudgetActivity editor = open(location, R.id.layoutMonthlyBudget);
        enter(editor, R.id.editTextMonthlyBudget, "20000");
        assertEquals("Enter a budget from -$10,000 to $10,000.", error(editor, R.id.editTextMonthlyBudget));

        enter(editor, R.id.editTextMonthlyBudget, "150");
        handBack(location, editor);
        assertEquals(150, home().get("budget").getAsDouble(), 0);
        // The budget label keeps one decimal, $150.0, unlike the fixed charge's two.
        assertEquals("$150.0", text(location, R.id.textViewMonthlyBudget));
    }

    /** Types the text into the editor's field and presses Enter, which saves. */
    private static void enterKey(Activity editor, int field, String text) {
        ((TextView) editor.findViewById(field)).setText(text);
        // Only a key-down event is sent; the editor must save on it without a key-up.
        editor.findViewById(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void priceAndBudgetSavedWithEnter() throws Exception {
        ElectricityPriceActivity price = open(location, R.id.layoutElecPrice);
        enterKey(price, R.id.editTextNewElecPrice, "0.15");
        handBack(location, price);
        assertEquals("0.15", text(location, R.id.textViewElectricityPrice));

        MonthlyBudgetActivity budget = open(location, R.id.layoutMonthlyBudget);
        // A lone minus sign parses as no number, so Enter leaves the editor open with an error.
        enterKey(budget, R.id.editTextMonthlyBudget, "-");
        assertEquals("Enter a valid number.", error(budget, R.id.editTextMonthlyBudget));
        enterKey(budget, R.id.editTextMonthlyBudget, "150");
        handBack(location, budget);
        assertEquals("$150.0", text(location, R.id.textViewMonthlyBudget));
    }

    @Test
    public void editorsWithoutALocationCloseOnBack() {
        // Configs is pointed at another sensor id and stored, so these editors start with no
        // location for it. Back must then finish them rather than try a save.
        Configs.sensorId = "0x00000000000000FF";
        Utils.storePreferences(context);
        for (Class<? extends Activity> screen : java.util.List.of(FixedChargeActivity.class, LocationNameActivity.class)) {
            // Each editor is started directly, not opened from LocationActivity.
            Activity editor = start(screen, null);
            editor.onBackPressed();
            assertTrue(editor.isFinishing());
        }
    }

    @Test
    public void tax() throws Exception {
        TaxActivity editor = open(location, R.id.layoutTax);
        // 1000 is above the 999.99 ceiling.
        enter(editor, R.id.editTextNewTax, "1000");
        assertEquals("Tax rate can be between 0-999.99%", error(editor, R.id.editTextNewTax));

        enter(editor, R.id.editTextNewTax, "7.5");
        handBack(location, editor);
        assertEquals(7.5, home().get("taxRate").getAsDouble(), 0);
        // Only the start of the label is checked, since the number comes first.
        assertTrue(text(location, R.id.textViewTax).startsWith("7.5"));
    }

    @Test
    public void alwaysOnTarget() throws Exception {
        AlwaysOnTargetActivity editor = open(location, R.id.layoutAlwaysOn);
        // -5 is below the lower bound of 0.
        enter(editor, R.id.editTextNewTarget, "-5");
        assertEquals("Enter a value from 0 to 1000000.", error(editor, R.id.editTextNewTarget));

        enter(editor, R.id.editTextNewTarget, "90");
        handBack(location, editor);
        // The target is stored as the first alwaysOn entry, named target, with the watts in score.
        JsonObject target = home().getAsJsonArray("alwaysOn").get(0).getAsJsonObject();
        assertEquals("target", target.get("name").getAsString());
        assertEquals(90, target.get("score").getAsInt());
        assertEquals("90 W", text(location, R.id.textViewAlwaysOnTarget));
    }

    @Test
    public void homeInfo() throws Exception {
        // Home info edits are staged: each sub-editor hands back to HomeInfoActivity, and the API
        // is only written when its save button is pressed.
        HomeInfoActivity info = open(location, R.id.layoutHomeInfo);
        Activity zip = open(info, R.id.layoutZip);
        enter(zip, R.id.editTextNewZipCode, "V6B 1A1");
        handBack(info, zip);
        Activity type = open(info, R.id.layoutType);
        // Position 1 is Apartment/Condo, which is stored as apartment.
        shadowOf((ListView) type.findViewById(R.id.listViewHomeTypes)).performItemClick(1);
        handBack(info, type);
        Activity size = open(info, R.id.layoutSize);
        enter(size, R.id.editTextNewHomeSize, "900");
        handBack(info, size);
        Activity people = open(info, R.id.layoutPeopleCount);
        // 101 is one over the limit of 100 people.
        enter(people, R.id.editTextPeopleCount, "101");
        assertEquals("Enter a value from 0 to 100.", error(people, R.id.editTextPeopleCount));
        enter(people, R.id.editTextPeopleCount, "2");
        handBack(info, people);
        assertEquals("V6B 1A1", text(info, R.id.textViewZip));
        assertEquals("Apartment/Condo", text(info, R.id.textViewHomeType));
        assertEquals("900", text(info, R.id.textViewHomeSize));
        assertEquals("2", text(info, R.id.textViewPeopleCount));

        info.findViewById(R.id.actionBarSaveButton).performClick();
        handBack(location, info);
        JsonObject home = home();
        assertEquals("V6B 1A1", home.get("postalCode").getAsString());
        assertEquals("apartment", home.get("homeType").getAsString());
        assertEquals(900, home.get("homeSize").getAsInt());
        assertEquals(2, home.get("residents").getAsInt());
    }

    @Test
    public void resetDataAfterConfirming() throws Exception {
        // The reset runs only after the dialog's positive button is clicked.
        location.findViewById(R.id.buttonResetData).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Historical data was reset!".equals(ShadowToast.getTextOfLatestToast()));
        // The only server-side trace checked is that the home location now has
        // sensorSampleVisibility.
        assertTrue(home().has("sensorSampleVisibility"));
    }

    @Test
    public void showEventsTabIsKept() throws Exception {
        location.findViewById(R.id.switchShowEvents).performClick();
        // Clearing the flag in memory and reading preferences back shows the click stored true
        // rather than only setting Configs.
        Configs.showEventsTab = false;
        Utils.readPreferences(context);
        assertTrue(Configs.showEventsTab);
    }
}
