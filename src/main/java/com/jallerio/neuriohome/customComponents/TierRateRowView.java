/*
 * One row of a tiered rate list, made of a tier label, a rate input and a unit text showing the
 * currency symbol followed by the per-kilowatt-hour string. The constructors inflate the row
 * layout, and onFinishInflate caches the child views that every other method uses; in the layout
 * editor the constructors return before inflating. Editing is switched on and off through the
 * input type, and disabling a row removes it from layout.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class TierRateRowView extends RelativeLayout {

    private MaterialEditText editTextRateValue;
    private TextView textViewTierName;
    private TextView textViewValueUnit;

    /**
     * Only stored and returned; setLastTier changes no view in this class.
     */
    private boolean isLastTier = false;
    private boolean isDisabled = false;

    public TierRateRowView(Context context) {
        super(context);
        if(isInEditMode())
            return;

        inflate(context, R.layout.tier_rate_row_view, this);
        // Created in code, so no inflater calls onFinishInflate to look up the children.
        onFinishInflate();
    }

    public TierRateRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode())
            return;

        inflate(context, R.layout.tier_rate_row_view, this);
    }

    public TierRateRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(isInEditMode())
            return;

        inflate(context, R.layout.tier_rate_row_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs when this view is inflated from XML; the one-argument constructor
        // calls it itself. Every accessor below depends on these references.
        textViewTierName = (TextView) findViewById(R.id.textViewTierName);
        editTextRateValue = (MaterialEditText) findViewById(R.id.editTextRateValue);
        textViewValueUnit = (TextView) findViewById(R.id.textViewValueUnit);
        textViewValueUnit.setText(Utils.getCurrencySymbol() + getContext().getString(R.string.unit_perKiloWattHour));
    }

    public void setEditTextRateValue(String text) {
        editTextRateValue.setText(text);
    }

    public String getEditTextRateValue()
    {
        return editTextRateValue.getText().toString();
    }

    public MaterialEditText getRateValueEditText() {
        return editTextRateValue;
    }

    public void setTierNumber(int tierNumber) {
        // Tier 3 shows "Tier 3"; the prefix is fixed text, not a resource string.
        textViewTierName.setText("Tier " + tierNumber);
    }

    /**
     * Applies dark gray text and makes the rate read-only, the same input type that
     * setEditTextNotEditable sets.
     */
    public void init() {
        editTextRateValue.setTextColor(getResources().getColor(R.color.generacDarkGray));
        // TYPE_NULL gives the field no keyboard input type, so it cannot be typed into.
        editTextRateValue.setInputType(InputType.TYPE_NULL);
    }

    public boolean isLastTier() {
        return isLastTier;
    }

    public void setLastTier(boolean isLastTier) {
        this.isLastTier = isLastTier;

    }

    public void setDisabled(boolean isDisabled)
    {
        this.isDisabled = isDisabled;

        // A disabled row is GONE and takes no space; enabling it makes it visible again.
        if(isDisabled)
        {
            hideTier();
        }
        else
        {
            showTier();
        }
    }

    public void hideTier()
    {
        this.setVisibility(View.GONE);
    }

    public void showTier()
    {
        this.setVisibility(View.VISIBLE);
    }

    public void setEditTextNotEditable()
    {
        editTextRateValue.setInputType(InputType.TYPE_NULL);
    }

    public void setEditTextEditable()
    {
        // The number class with the decimal flag accepts a decimal point but no sign.
        editTextRateValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    }
}
