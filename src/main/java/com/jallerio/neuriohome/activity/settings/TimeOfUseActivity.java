/*
 * Lets the user view and edit time-of-use electricity pricing for a location: up to three chained
 * peak periods, an off-peak rate, and whether weekends are excluded. The location comes from saved
 * state, the launching intent or CurrentData. A clone of it is edited, while the original stays as
 * the last saved copy that the summary shows. addPeriodUI inflates the form rows and refreshPage
 * fills them from the edited pricing. validate turns the rows back into a full-day list of pricing
 * periods, padding the ends with off-peak periods, and sends it through CurrentData. Edit, cancel
 * and save buttons from the action bar switch inEditMode, which the row and weekend listeners
 * check before changing anything.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EditableForm;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.TimeOfUsePricing;
import com.jallerio.neuriohome.utils.TieredPricingStateMachine;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class TimeOfUseActivity extends JallerioActivity implements EditableForm {

    private static final String TAG = TimeOfUseActivity.class.getName();
    /**
     * Request code for ExcludeWeekendActivity; onActivityResult acts only on results carrying this
     * code.
     */
    public static final int REQUEST_WEEKEND_EXCLUSION = 0;
    /**
     * Last loaded or successfully saved location; populateSummary and populateInitialPeriods read
     * it, and cancel compares the working copy against it.
     */
    private Location originalLocation;
    /**
     * Pattern used both to show period times and to parse them back in validate, so the text in
     * each row must match it.
     */
    private String dateFormat;
    /**
     * Uses the default locale and rounds rates to at most six fraction digits in the summary, so
     * 0.1234567 shows as 0.123457.
     */
    private NumberFormat rateFormatter;
    private Button buttonCancel;
    private Button buttonEdit;
    private Button buttonSave;
    private ImageView imageViewLeftButton;
    private LinearLayout layoutSummary;
    private LinearLayout layoutPeriodsContainer;
    private TextView textViewAddPeriod;
    private TextView textViewCurrentWeekends;
    private TextView textViewSummaryTitle;
    private TextView textViewUnit;
    private MaterialEditText editTextOffPeakRate;
    private RelativeLayout layoutWeekends;
    private ImageView imageViewWeekendsArrow;
    /**
     * Working copy that the form edits; it replaces originalLocation only after a successful save.
     */
    private Location editedLocation;
    /**
     * False shows the read-only view; the Edit button sets it and a discard or successful save
     * clears it.
     */
    private boolean inEditMode = false;
    /**
     * Aliases of this activity so anonymous listeners can pass it where a JallerioActivity or
     * Context is needed.
     */
    private JallerioActivity activity = this;
    private Context context = this;


    /**
     * Resolves the location, builds the working clone, wires the weekend and add-period links, and
     * creates one form row per stored peak period.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_of_use);
        // The same pattern formats the period times and parses them back in validate, in the
        // English locale of the picker labels. Both sides must change together.
        dateFormat = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
        rateFormatter = NumberFormat.getInstance();
        rateFormatter.setMaximumFractionDigits(6);
        Utils.readPreferences(this);
        setTopBarTitle(getResources().getString(R.string.timeOfUse_activity_title), FontSize.FONT_REGULAR);


        // Saved state is tried first, so a recreated screen keeps the location it was showing
        // rather than rereading the intent.
        Location location = null;
        if (savedInstanceState != null) {
            location = (Location) savedInstanceState.getSerializable("SELF_LOCATION");
        }
        if (location == null) {
            // Falls back to the location the caller put in the intent under the same key.
            location = (Location) getIntent().getExtras().get("SELF_LOCATION");
        }
        originalLocation = location;

        // Last resort: the cached location for the configured sensor.
        if (originalLocation == null) {
            originalLocation = CurrentData.getLocation(Configs.sensorId);
        }

        // Without a location there is nothing to edit; tell the user and close the screen
        if (originalLocation == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.dialog_warning_title)).
                    setMessage(getResources().getString(R.string.dialog_warning_messsage)).
                    setCancelable(false).
                    setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Returning here leaves every view field unset, so none of the later setup or
            // listeners run for this screen.
            return;
        }

        // Edits go to a clone so the original stays untouched until saved; cancel relies on
        // comparing the two.
        editedLocation = originalLocation.clone();

        layoutPeriodsContainer = (LinearLayout) findViewById(R.id.layoutPeriodsContainer);
        textViewAddPeriod = (TextView) findViewById(R.id.textViewAddPeriod);
        editTextOffPeakRate = (MaterialEditText) findViewById(R.id.editTextOffPeakRate);
        textViewCurrentWeekends = (TextView) findViewById(R.id.textViewCurrentWeekends);
        imageViewWeekendsArrow = (ImageView) findViewById(R.id.imageViewWeekendsArrow);
        textViewUnit = (TextView) findViewById(R.id.textViewUnit);
        layoutSummary = (LinearLayout) findViewById(R.id.layoutSummary);
        textViewSummaryTitle = (TextView) findViewById(R.id.textViewSummaryTitle);
        textViewSummaryTitle.setTypeface(Typefaces.get(context, "Calibre-Semibold"));

        layoutWeekends = (RelativeLayout) findViewById(R.id.layoutWeekends);
        // Opens the weekend exclusion screen only in edit mode; its answer comes back through
        // onActivityResult.
        layoutWeekends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!inEditMode) {
                    return;
                }
                Intent i = new Intent(context, ExcludeWeekendActivity.class);
                if (editedLocation.timeOfUsePricing != null) {
                    // Passes the current weekend value when pricing exists, so the exclusion
                    // screen can start from it.
                    i.putExtra("FIELD_WEEKEND_EXCLUSION", editedLocation.timeOfUsePricing.weekends);
                }
                startActivityForResult(i, REQUEST_WEEKEND_EXCLUSION);
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        // Adds one empty row; refreshPage hides this link once three rows exist.
        textViewAddPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPeriodUI(1);
            }
        });
        // Must run after the views above are found, since addPeriodUI and refreshPage use them.
        populateInitialPeriods();
    }

    /**
     * Called with the action bar view once it exists; wires Edit, Cancel and Save, which
     * refreshPage later shows or hides.
     */
    @Override
    public void onEditMenuCreated(View view) {
        buttonCancel = (Button) view.findViewById(R.id.actionBarCancelButton);
        buttonEdit = (Button) view.findViewById(R.id.actionBarEditButton);
        buttonSave = (Button) view.findViewById(R.id.actionBarSaveButton);
        imageViewLeftButton = (ImageView) view.findViewById(R.id.imageViewLeftButton);

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inEditMode = true;
                refreshPage();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate(false) first rewrites the working copy's periods and weekend value from
                // the form without saving. Only then does equals compare what the user entered. If
                // the input is invalid, the equality check is skipped and the discard dialog
                // appears.
                if (validate(false) && originalLocation.equals(editedLocation)) {
                    inEditMode = false;
                    refreshPage();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.dialog_deleting_message)).
                            setMessage(getResources().getString(R.string.timeOfUse_discardDialog_copy)).
                            setCancelable(false).
                            setNeutralButton(getResources().getString(R.string.action_edit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    refreshPage();
                                }
                            }).
                            setPositiveButton(getResources().getString(R.string.action_discard_all_changes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Discards by recloning the original; rows are cleared before
                                    // rebuilding because addPeriodUI only appends.
                                    editedLocation = originalLocation.clone();
                                    inEditMode = false;
                                    layoutPeriodsContainer.removeAllViews();
                                    populateInitialPeriods();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(activity);
                // The result is not needed here: validate marks bad fields itself and, when the
                // form is valid, starts the save and its callback.
                validate(true);
            }
        });

    }

    /**
     * Only the original location is stored; after recreation onCreate clones it again, so unsaved
     * edits are not carried over.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SELF_LOCATION", originalLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WEEKEND_EXCLUSION) {
            // 1 is the result sent back when the weekend field was updated
            if (resultCode == RESULT_FIRST_USER) {
                // A null extra leaves the stored weekend value unchanged, but the label below then
                // reads No.
                String weekendField = data.getStringExtra("FIELD_WEEKEND_EXCLUSION");
                if (weekendField != null) {
                    // Pricing is created on demand so the weekend choice can be stored before any
                    // period exists.
                    if (editedLocation.timeOfUsePricing == null) {
                        editedLocation.timeOfUsePricing = new TimeOfUsePricing();
                    }
                    editedLocation.timeOfUsePricing.weekends = weekendField;
                }
                textViewCurrentWeekends.setText(weekendField != null && weekendField.equals("excluded") ? getResources().getString(R.string.action_yes) :
                        getResources().getString(R.string.action_no));
            }
        }
    }

    /**
     * Rebuilds the screen from inEditMode and the working copy: button visibility, labels, row
     * values, the period chain and the summary.
     */
    private void refreshPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inEditMode) {
                    buttonEdit.setVisibility(View.GONE);
                    imageViewLeftButton.setVisibility(View.GONE);
                    buttonSave.setVisibility(View.VISIBLE);
                    buttonCancel.setVisibility(View.VISIBLE);
                    // Caps the form at three peak periods by hiding the add link from the third
                    // row on.
                    if (((LinearLayout) findViewById(R.id.layoutPeriodsContainer)).getChildCount() < 3) {
                        textViewAddPeriod.setVisibility(View.VISIBLE);
                    } else {
                        textViewAddPeriod.setVisibility(View.GONE);
                    }
                    // The off-peak rate can only take focus, and so be typed into, in edit mode.
                    editTextOffPeakRate.setFocusable(true);
                    editTextOffPeakRate.setFocusableInTouchMode(true);
                    imageViewWeekendsArrow.setVisibility(View.VISIBLE);


                } else {
                    buttonEdit.setVisibility(View.VISIBLE);
                    imageViewLeftButton.setVisibility(View.VISIBLE);
                    buttonSave.setVisibility(View.GONE);
                    buttonCancel.setVisibility(View.GONE);
                    textViewAddPeriod.setVisibility(View.GONE);
                    editTextOffPeakRate.setFocusable(false);
                    editTextOffPeakRate.setFocusableInTouchMode(false);
                    imageViewWeekendsArrow.setVisibility(View.GONE);
                }

                // Shows No only when a weekend value exists and is not excluded; with no pricing
                // or no value the label reads Yes, matching populateSummary.
                textViewCurrentWeekends.setText(editedLocation.timeOfUsePricing != null && editedLocation.timeOfUsePricing.weekends != null &&
                        !editedLocation.timeOfUsePricing.weekends.equals("excluded") ? getResources().getString(R.string.action_no) :
                        getResources().getString(R.string.action_yes));
                textViewUnit.setText(Utils.getCurrencySymbol() + getResources().getString(R.string.unit_perKiloWattHour));
                // Titles are renumbered from 1 by position, so removing a middle row shifts the
                // later numbers down.
                for (int i = 0; i < layoutPeriodsContainer.getChildCount(); i++) {
                    TextView textViewTitle = (TextView) ((LinearLayout) layoutPeriodsContainer.getChildAt(i)).findViewById(R.id.textViewTitle);
                    String s = getResources().getString(R.string.timeOfUse_copy_peakPeriod_title);
                    textViewTitle.setText(String.format(s, i + 1));
                }
                if (editedLocation.timeOfUsePricing != null && editedLocation.timeOfUsePricing.pricingPeriods != null) {
                    int count = 0;
                    for (int i = 0; i < editedLocation.timeOfUsePricing.pricingPeriods.length; i++) {
                        // Peak periods are matched to rows in order. The count-th peak period
                        // fills the count-th row, and every other period type is treated as the
                        // off-peak rate.
                        if (editedLocation.timeOfUsePricing.pricingPeriods[i].type.equals("peak")) {
                            final LinearLayout period = (LinearLayout) layoutPeriodsContainer.getChildAt(count);
                            TextView textViewCurrentStart = (TextView) period.findViewById(R.id.textViewCurrentStart);
                            TextView textViewCurrentEnd = (TextView) period.findViewById(R.id.textViewCurrentEnd);
                            TextView textViewRemovePeriod = (TextView) period.findViewById(R.id.textViewRemovePeriod);
                            MaterialEditText editTextRate = (MaterialEditText) period.findViewById(R.id.editTextRate);
                            int auxStartHour = editedLocation.timeOfUsePricing.pricingPeriods[i].start;
                            int auxEndHour = editedLocation.timeOfUsePricing.pricingPeriods[i].end;
                            // index points into the full pricing array, off-peak entries included,
                            // so the remove link drops exactly this period from the working copy.
                            final int index = i;
                            textViewRemovePeriod.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (inEditMode) {
                                        layoutPeriodsContainer.removeView(period);
                                        // The array is replaced with a copy without this entry,
                                        // and the refresh rebinds the remaining links with their
                                        // new indices.
                                        editedLocation.timeOfUsePricing.pricingPeriods = ArrayUtils.remove(editedLocation.timeOfUsePricing.pricingPeriods, index);
                                        refreshPage();
                                    }
                                }
                            });
                            // Locale.US keeps the AM/PM markers in the English form that validate
                            // parses back.
                            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
                            Calendar cal = Calendar.getInstance();
                            // Minutes are zeroed so each time shows on the hour; for example start
                            // 7 formats as 7:00 AM, or 7:00 in 24-hour mode.
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.HOUR_OF_DAY, auxStartHour);
                            String startTime = df.format(cal.getTime()).toUpperCase();

                            // A lenient Calendar rolls hour 24 over to midnight of the next day,
                            // so end 24 formats as 0:00 or 12:00 AM.
                            cal.set(Calendar.HOUR_OF_DAY, auxEndHour);
                            cal.set(Calendar.MINUTE, 0);
                            String endTime = df.format(cal.getTime()).toUpperCase();

                            // In 24-hour mode the rolled-over 0:00 is replaced so the end of day
                            // reads 24:00.
                            if (DateFormat.is24HourFormat(context) && auxEndHour == 24) {
                                endTime = "24:00";
                            }

                            // In edit mode the rows keep what the user entered; only the
                            // remove links are bound again.
                            if (!inEditMode) {
                                textViewCurrentStart.setText(startTime);
                                textViewCurrentEnd.setText(endTime);
                                editTextRate.setTextColor(getResources().getColor(R.color.jallerioBlack));
                                editTextRate.setText(editedLocation.timeOfUsePricing.pricingPeriods[i].price + "");
                            }
                            count++;
                        } else if (!inEditMode) {
                            editTextOffPeakRate.setTextColor(getResources().getColor(R.color.jallerioBlack));
                            editTextOffPeakRate.setText(editedLocation.timeOfUsePricing.pricingPeriods[i].price + "");
                        }
                    }
                }
                // Runs after the row values are set, so each later row's start is copied from the
                // freshly set end of the row before it.
                repopulatePeriods();
                populateSummary();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    /**
     * Appends timesToAdd empty period rows with their hour pickers and listeners, then refreshes
     * the whole page once.
     */
    private void addPeriodUI(int timesToAdd) {
        for (int i = 0; i < timesToAdd; i++) {

            LayoutInflater layoutInflater
                    = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Each row is a fresh inflation, so its views are looked up within the row rather than
            // through the activity.
            final View newPeriod = layoutInflater.inflate(R.layout.sublayout_peak_period, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutPeriodsContainer.addView(newPeriod, params);

            // Position of the new row; 0 means it is the first period of the day.
            int currentIndex = layoutPeriodsContainer.getChildCount() - 1;

            // Rows after the first get a visible remove link, so the container never loses its
            // first row this way.
            if (currentIndex > 0) {
                TextView textViewRemovePeriod = ((TextView) newPeriod.findViewById(R.id.textViewRemovePeriod));
                textViewRemovePeriod.setVisibility(View.VISIBLE);
                textViewRemovePeriod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only removes the row; the pricing array is rebuilt from the remaining
                        // rows at the next validate.
                        layoutPeriodsContainer.removeView(newPeriod);
                        refreshPage();
                    }
                });
            }

            RelativeLayout layoutStart = (RelativeLayout) newPeriod.findViewById(R.id.layoutStart);
            RelativeLayout layoutEnd = (RelativeLayout) newPeriod.findViewById(R.id.layoutEnd);
            final TextView textViewCurrentStart = (TextView) newPeriod.findViewById(R.id.textViewCurrentStart);
            final TextView textViewCurrentEnd = (TextView) newPeriod.findViewById(R.id.textViewCurrentEnd);
            TextView textViewUnit = (TextView) newPeriod.findViewById(R.id.textViewUnit);
            textViewUnit.setText(Utils.getCurrencySymbol() + getResources().getString(R.string.unit_perKiloWattHour));
            final NumberPicker numberPickerStart = (NumberPicker) newPeriod.findViewById(R.id.numberPickerStart);
            final NumberPicker numberPickerEnd = (NumberPicker) newPeriod.findViewById(R.id.numberPickerEnd);
            // Start hours run 0 to 23 and end hours 1 to 24, so a period always covers at least
            // one hour.
            setupNumberPicker(numberPickerStart, 0, 23);
            setupNumberPicker(numberPickerEnd, 1, 24);

            // Only the first period has an editable start; later ones start where the previous ends
            if (currentIndex == 0) {
                TextView textViewStart = (TextView) layoutStart.findViewById(R.id.textViewCurrentStart);
                textViewStart.setTextColor(getResources().getColor(R.color.jallerioBlack));
                layoutStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!inEditMode) {
                            return;
                        }
                        Utils.hideKeyboard(activity);
                        numberPickerEnd.setVisibility(View.GONE);
                        if (numberPickerStart.getVisibility() == View.VISIBLE) {
                            numberPickerStart.setVisibility(View.GONE);
                            // The start picker's minimum is 0, so its value doubles as the index
                            // into its labels.
                            textViewCurrentStart.setText(numberPickerStart.getDisplayedValues()[numberPickerStart.getValue()]);
                            textViewCurrentStart.setTextColor(getResources().getColor(R.color.jallerioBlack));
                            // Narrows the end picker to hours after the chosen start; for a start
                            // of 7 it offers 8 to 24.
                            setupNumberPicker(numberPickerEnd, numberPickerStart.getValue() + 1, 24);
                        } else {
                            numberPickerStart.setVisibility(View.VISIBLE);
                        }

                        // Attached on each tap, replacing the previous listener, so scrolling the
                        // picker updates the label and the end range live.
                        numberPickerStart.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                                textViewCurrentStart.setText(numberPicker.getDisplayedValues()[i1]);
                                textViewCurrentStart.setTextColor(getResources().getColor(R.color.jallerioBlack));
                                setupNumberPicker(numberPickerEnd, i1 + 1, 24);
                            }
                        });
                    }
                });
            } else {
                TextView textViewStart = (TextView) layoutStart.findViewById(R.id.textViewCurrentStart);
                // Later rows' starts are grey and have no click listener, since repopulatePeriods
                // copies them from the previous end.
                textViewStart.setTextColor(getResources().getColor(R.color.jallerioGray2));
            }
            // Toggles this row's end picker; closing it commits the shown value and pushes it on
            // as the next row's start.
            layoutEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!inEditMode) {
                        return;
                    }
                    Utils.hideKeyboard(activity);
                    numberPickerStart.setVisibility(View.GONE);
                    if (numberPickerEnd.getVisibility() == View.VISIBLE) {
                        numberPickerEnd.setVisibility(View.GONE);
                        // The end picker's minimum changes with the start, so the value is offset
                        // by it. For a minimum of 8 and value 19, label index 11 is used.
                        textViewCurrentEnd.setText(numberPickerEnd.getDisplayedValues()[numberPickerEnd.getValue() - numberPickerEnd.getMinValue()]);
                        textViewCurrentEnd.setTextColor(getResources().getColor(R.color.jallerioBlack));
                        repopulatePeriods();
                    } else {
                        numberPickerEnd.setVisibility(View.VISIBLE);
                    }

                    numberPickerEnd.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                            textViewCurrentEnd.setText(numberPicker.getDisplayedValues()[i1 - numberPicker.getMinValue()]);
                            textViewCurrentEnd.setTextColor(getResources().getColor(R.color.jallerioBlack));
                            repopulatePeriods();
                        }
                    });
                }
            });

        }
        refreshPage();
    }

    /**
     * Sets the picker's range and gives it hour labels in the device's 12- or 24-hour style, one
     * per value from minimum to maximum.
     */
    private void setupNumberPicker(NumberPicker picker, int minimum, int maximum) {
        // Old labels are cleared first, so a label array sized for the previous range is not used
        // against the new bounds.
        picker.setDisplayedValues(null);
        picker.setMinValue(minimum);
        picker.setMaxValue(maximum);

        // One label per value; a range of 1 to 24 needs 24 labels.
        int pickerSize = picker.getMaxValue() - picker.getMinValue() + 1;
        String[] newDisplayedValues = new String[pickerSize];

        boolean is24HourFormat = DateFormat.is24HourFormat(context);

        for (int i = picker.getMinValue(), j = 0; i <= picker.getMaxValue(); i++, j++) {
            int auxHour = i;
            if (!is24HourFormat) {
                // In 12-hour mode hours 0, 12 and 24 all show as 12, and the rest are taken modulo
                // 12.
                if (auxHour == 12 || auxHour == 0 || auxHour == 24) {
                    auxHour = 12;
                } else {
                    auxHour %= 12;
                }
            }
            // The suffix is PM for 12 to 23 and AM otherwise, so 13 gives 01:00 PM and 24 gives
            // 12:00 AM. In 24-hour mode 24 shows as 24:00.
            newDisplayedValues[j] = String.format("%02d:00", auxHour) + (is24HourFormat ? "" : (i >= 12 && i != 24) ? " PM" : " AM");
        }
        picker.setDisplayedValues(newDisplayedValues);
        // No wrap keeps the list from cycling from the last hour back to the first, and blocking
        // descendants keeps the picker's text field from taking keyboard focus.
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    /**
     * Chains the rows, making each row's start text equal to the previous row's end text, and
     * makes rates editable only in edit mode.
     */
    private void repopulatePeriods() {
        LinearLayout[] auxLayouts = new LinearLayout[layoutPeriodsContainer.getChildCount()];
        // Expects at least one row, which populateInitialPeriods guarantees and the remove links
        // never take away.
        auxLayouts[0] = (LinearLayout) layoutPeriodsContainer.getChildAt(0);
        auxLayouts[0].findViewById(R.id.editTextRate).setFocusable(inEditMode);
        auxLayouts[0].findViewById(R.id.editTextRate).setFocusableInTouchMode(inEditMode);
        for (int i = 1; i < layoutPeriodsContainer.getChildCount(); i++) {
            auxLayouts[i] = (LinearLayout) layoutPeriodsContainer.getChildAt(i);
            // Copies the displayed text, so the next start uses the same format validate parses.
            String copy = ((TextView) auxLayouts[i - 1].findViewById(R.id.textViewCurrentEnd)).getText().toString();
            ((TextView) auxLayouts[i].findViewById(R.id.textViewCurrentStart)).setText(copy);
            auxLayouts[i].findViewById(R.id.editTextRate).setFocusable(inEditMode);
            auxLayouts[i].findViewById(R.id.editTextRate).setFocusableInTouchMode(inEditMode);
            auxLayouts[i].findViewById(R.id.textViewRemovePeriod).setVisibility(inEditMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads and checks the whole form, then writes the resulting periods and weekend value into
     * the working copy. With actuallySave false it stops there and shows no errors. With true it
     * also marks bad fields and starts the upload.
     */
    private boolean validate(boolean actuallySave) {
        int periodViewsCount = layoutPeriodsContainer.getChildCount();
        LinearLayout[] auxLayouts = new LinearLayout[periodViewsCount];
        TextView[] auxTextViewStartTimes = new TextView[periodViewsCount];
        TextView[] auxTextViewEndTimes = new TextView[periodViewsCount];
        MaterialEditText[] auxEditTextRates = new MaterialEditText[periodViewsCount];
        Date[] auxStartTimeDates = new Date[periodViewsCount];
        Date[] auxEndTimeDates = new Date[periodViewsCount];
        Double[] auxRates = new Double[periodViewsCount];

        boolean hasValidationError = false;
        double offPeakRate = 0.0;
        // An empty off-peak rate also fails the parse below, so both checks flag it.
        if (editTextOffPeakRate.getText().toString().trim().isEmpty()) {
            hasValidationError = true;
            if (actuallySave) {
                editTextOffPeakRate.setError(getResources().getString(R.string.error_field_empty));
            }
        }
        try {
            offPeakRate = Double.parseDouble(editTextOffPeakRate.getText().toString().trim());
        } catch (NumberFormatException nfe) {
            hasValidationError = true;
            if (actuallySave) {
                editTextOffPeakRate.setError(getResources().getString(R.string.error_invalid_number));
            }
        }

        for (int i = 0; i < periodViewsCount; i++) {
            auxLayouts[i] = (LinearLayout) layoutPeriodsContainer.getChildAt(i);
            auxTextViewStartTimes[i] = (TextView) auxLayouts[i].findViewById(R.id.textViewCurrentStart);
            auxTextViewEndTimes[i] = (TextView) auxLayouts[i].findViewById(R.id.textViewCurrentEnd);
            auxEditTextRates[i] = (MaterialEditText) auxLayouts[i].findViewById(R.id.editTextRate);

            // When saving, an empty time is replaced by an error text in red; that text then fails
            // to parse, which only keeps the result false.
            if (auxTextViewStartTimes[i].getText().toString().isEmpty()) {
                hasValidationError = true;
                if (actuallySave) {
                    auxTextViewStartTimes[i].setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                    auxTextViewStartTimes[i].setText(getResources().getString(R.string.error_field_empty));
                }
            }

            if (auxTextViewEndTimes[i].getText().toString().isEmpty()) {
                hasValidationError = true;
                if (actuallySave) {
                    auxTextViewEndTimes[i].setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                    auxTextViewEndTimes[i].setText(getResources().getString(R.string.error_field_empty));
                }
            }

            // Parses with the same pattern and locale refreshPage formats with, so the shown 7:00
            // PM reads back as hour 19.
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);

            try {
                // Times parse onto the same base day, so comparing the two Dates compares hours;
                // for example 9:00 AM to 7:00 AM is rejected.
                auxStartTimeDates[i] = df.parse(auxTextViewStartTimes[i].getText().toString());
                auxEndTimeDates[i] = df.parse(auxTextViewEndTimes[i].getText().toString());
                Calendar myCal = Calendar.getInstance();
                myCal.setTime(auxEndTimeDates[i]);
                // An end hour of 0 means midnight at the end of the day
                if (myCal.get(Calendar.HOUR_OF_DAY) != 0 && !auxEndTimeDates[i].after(auxStartTimeDates[i])) {
                    hasValidationError = true;
                    if (actuallySave) {
                        auxTextViewEndTimes[i].setTextColor(getResources().getColor(R.color.jallerioAlertRed));
                        auxTextViewEndTimes[i].setText(getResources().getString(R.string.timeOfUse_error_endBeforeStart));
                    }
                }
            } catch (ParseException pe) {
                Log.e(TAG, "Problem trying to parse the dates on periods", pe);
                hasValidationError = true;
            }

            // A rate is parsed only when present, leaving its slot null on failure; the early
            // return below keeps nulls from being used.
            if (auxEditTextRates[i].getText().toString().isEmpty()) {
                hasValidationError = true;
                if (actuallySave) {
                    auxEditTextRates[i].setError(getResources().getString(R.string.error_field_empty));
                }
            } else {
                try {
                    auxRates[i] = Double.parseDouble(auxEditTextRates[i].getText().toString().trim());
                } catch (NumberFormatException nfe) {
                    hasValidationError = true;
                    if (actuallySave) {
                        auxEditTextRates[i].setError(getResources().getString(R.string.error_invalid_number));
                    }
                }
            }
        }

        // Nothing in the working copy changes unless every field passed.
        if (hasValidationError) {
            return false;
        }

        // Fill the hours before the first and after the last peak period with off-peak periods
        Calendar myCal = Calendar.getInstance();
        // At least one row always exists, so index 0 is valid here.
        myCal.setTime(auxStartTimeDates[0]);
        int maxSize = periodViewsCount;

        // A first start after midnight leaves a gap at the start of the day that an off-peak
        // period must fill.
        boolean isOffPeakStartOfTheDay = myCal.get(Calendar.HOUR_OF_DAY) != 0;
        if (isOffPeakStartOfTheDay) {
            maxSize++;
        }

        myCal.setTime(auxEndTimeDates[periodViewsCount - 1]);
        // Midnight, which covers the 24 label, means the last peak period already reaches the end
        // of the day.
        boolean isOffPeakEndOfTheDay = myCal.get(Calendar.HOUR_OF_DAY) != 0;
        if (isOffPeakEndOfTheDay) {
            maxSize++;
        }
        // Example: one peak row from 7 AM to 7 PM gives three entries, [0,7) off-peak, [7,19) peak
        // and [19,24) off-peak.
        TimeOfUsePricing.PricingPeriod[] auxPricingPeriods = new TimeOfUsePricing.PricingPeriod[maxSize];

        int offset = 0;
        if (isOffPeakStartOfTheDay) {
            myCal.setTime(auxStartTimeDates[0]);
            // The leading off-peak period runs from 0 up to the first peak start.
            auxPricingPeriods[0] = new TimeOfUsePricing.PricingPeriod(0, myCal.get(Calendar.HOUR_OF_DAY), offPeakRate, "offPeak");
            offset = 1;
        }

        // Peak entries are shifted by one slot when a leading off-peak period exists. Since rows
        // are chained, no gaps between peak periods need filling.
        for (int i = offset; i < periodViewsCount + offset; i++) {
            int j = i - offset;
            myCal.setTime(auxStartTimeDates[j]);
            int start = myCal.get(Calendar.HOUR_OF_DAY);

            myCal.setTime(auxEndTimeDates[j]);
            int hourAux = myCal.get(Calendar.HOUR_OF_DAY);
            // An end hour of 0 is stored as 24, the end of the day.
            int end = hourAux == 0 ? 24 : hourAux;

            auxPricingPeriods[i] = new TimeOfUsePricing.PricingPeriod(start, end, auxRates[j], "peak");
        }

        if (isOffPeakEndOfTheDay) {
            myCal.setTime(auxEndTimeDates[periodViewsCount - 1]);
            // The trailing off-peak period runs from the last peak end to 24.
            auxPricingPeriods[maxSize - 1] = new TimeOfUsePricing.PricingPeriod(myCal.get(Calendar.HOUR_OF_DAY), 24, offPeakRate, "offPeak");
        }

        if (editedLocation.timeOfUsePricing == null) {
            editedLocation.timeOfUsePricing = new TimeOfUsePricing();
        }
        // Weekends are stored as excluded only when the shown text is the yes label; any other
        // text stores "included".
        if (textViewCurrentWeekends.getText().toString().trim().equals(getResources().getString(R.string.action_yes))) {
            editedLocation.timeOfUsePricing.weekends = "excluded";
        } else {
            editedLocation.timeOfUsePricing.weekends = "included";
        }
        // Written even when not saving, since cancel then compares the working copy with the
        // original.
        editedLocation.timeOfUsePricing.pricingPeriods = auxPricingPeriods;
        if (!actuallySave) {
            return true;
        }

        // Indeterminate progress shown until the update callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving_field), true);

        // Marks the location's billing as time of use before sending it.
        editedLocation.billingType = "timeOfUse";
        CurrentData.updateTimeOfUsePricing(context, Configs.sensorId, editedLocation, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean updateSuccessful) {
                progressDialog.dismiss();
                if (!updateSuccessful) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Failed to update time of use pricing", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // On success the saved state becomes the new original, so the summary and
                    // later cancels reflect it.
                    originalLocation = editedLocation.clone();
                    inEditMode = false;
                    if (TieredPricingStateMachine.getInstance() != null) {
                        TieredPricingStateMachine.getInstance().setArePeriodsSetUp(true);
                    }
                    // Flags the daily and total consumption data for a forced update after the
                    // pricing change.
                    CurrentData.dailyCons.flagForceUpdate();
                    CurrentData.totalCons.flagForceUpdate();
                    refreshPage();
                }
            }
        });
        // True means the form was valid and the upload started, not that the update succeeded.
        return true;
    }

    /**
     * Rebuilds the read-only summary from the saved original, not the working copy, with one row
     * per period in sorted order and a weekend row at the off-peak rate.
     */
    private void populateSummary() {
        layoutSummary.removeAllViews();
        // Hour only, for example 7PM or 19; the default locale is used here, unlike the form rows.
        String timeFormat = DateFormat.is24HourFormat(context) ? "H" : "ha";
        SimpleDateFormat df = new SimpleDateFormat(timeFormat);

        // With no saved periods the summary stays empty.
        if (originalLocation.timeOfUsePricing == null || originalLocation.timeOfUsePricing.pricingPeriods == null ||
                originalLocation.timeOfUsePricing.pricingPeriods.length == 0)
            return;
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // -1 marks that no off-peak period was found; the weekend row is then left out.
        double offPeakRate = -1;

        // Sorted through CostCalculator so the rows appear in the order that method defines.
        TimeOfUsePricing.PricingPeriod[] sortedPeriods = CostCalculator.sortPricingPeriods(originalLocation.timeOfUsePricing.pricingPeriods);
        for (int i = 0; i < sortedPeriods.length; i++) {
            TimeOfUsePricing.PricingPeriod period = sortedPeriods[i];
            if (period.type.equals("offPeak")) {
                offPeakRate = period.price;
            }
            final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.sublayout_tou_summary_row, null);
            TextView textViewTimes = (TextView) row.findViewById(R.id.textViewTimes);
            TextView textViewRate = (TextView) row.findViewById(R.id.textViewRate);
            String periodTimes;
            Calendar cal = Calendar.getInstance();
            // Only the hour is formatted, so the minutes left on the Calendar do not show.
            cal.set(Calendar.HOUR_OF_DAY, period.start);
            periodTimes = df.format(cal.getTime());
            cal.set(Calendar.HOUR_OF_DAY, period.end);
            String endHour = df.format(cal.getTime());
            // In 24-hour mode end 24 would roll over to 0, so it is written as 24; in 12-hour mode
            // it shows as 12AM.
            if (DateFormat.is24HourFormat(context) && period.end == 24) {
                periodTimes += " - 24";
            } else {
                periodTimes += " - " + endHour;
            }
            periodTimes = periodTimes.toUpperCase();

            textViewTimes.setText(periodTimes);
            // The rate is prefixed with the currency symbol and suffixed with the per-kWh unit;
            // for example 0.2 reads as the symbol, 0.2 and the unit.
            textViewRate.setText(Utils.getCurrencySymbol() + rateFormatter.format(period.price) + getResources().getString(R.string.unit_perKiloWattHour));
            layoutSummary.addView(row);
        }
        // No weekend value counts as excluded, as refreshPage shows it.
        if ((originalLocation.timeOfUsePricing.weekends == null || originalLocation.timeOfUsePricing.weekends.equals("excluded")) && offPeakRate != -1) {
            final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.sublayout_tou_summary_row, null);
            TextView textViewTimes = (TextView) row.findViewById(R.id.textViewTimes);
            TextView textViewRate = (TextView) row.findViewById(R.id.textViewRate);
            textViewTimes.setText(getResources().getString(R.string.timeOfUse_summary_copy_weekends));
            textViewRate.setText(Utils.getCurrencySymbol() + rateFormatter.format(offPeakRate) + getResources().getString(R.string.unit_perKiloWattHour));
            layoutSummary.addView(row);
        }
    }

    /**
     * Creates one form row per saved peak period before the first refresh fills them.
     */
    private void populateInitialPeriods() {
        int initialPeriodCount = 0;
        if (originalLocation.timeOfUsePricing != null && originalLocation.timeOfUsePricing.pricingPeriods != null) {
            for (int i = 0; i < originalLocation.timeOfUsePricing.pricingPeriods.length; i++) {
                if (originalLocation.timeOfUsePricing.pricingPeriods[i].type.equals("peak")) {
                    initialPeriodCount += 1;
                }
            }
        }
        // At least one row is always created, since repopulatePeriods and validate index the first
        // row.
        if (initialPeriodCount == 0) {
            initialPeriodCount = 1;
        }
        addPeriodUI(initialPeriodCount);
    }
}
