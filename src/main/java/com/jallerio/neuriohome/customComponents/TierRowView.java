/*
 * One row of a tier list, with a tier label, a "from" value shown as plain text, a "to" value
 * entered in an edit text, and a unit text that this class never changes. The constructors store
 * the context and inflate the row layout, and onFinishInflate caches the children that every
 * accessor uses; in the layout editor the constructors return before inflating. Marking a row as
 * the last tier hides its "to" label and input, and disabling a row removes it from layout.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class TierRowView extends LinearLayout {

    private Context context;

    private TextView textViewTierName;
    private TextView textViewFromValue;
    private TextView textViewToValue;
    private TextView textViewValueUnit;
    private MaterialEditText editTextToValue;

    /**
     * Read back by isLastTier; setLastTier also shows or hides the to-value views.
     */
    private boolean isLastTier = false;
    private boolean isDisabled = false;

    public TierRowView(Context context) {
        super(context);
        if(isInEditMode())
            return;

        this.context = context;

        inflate(context, R.layout.tier_row_view, this);
        // Created in code, so no inflater calls onFinishInflate to look up the children.
        onFinishInflate();
    }

    public TierRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode())
            return;

        this.context = context;

        inflate(context, R.layout.tier_row_view, this);
    }

    public TierRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(isInEditMode())
            return;

        this.context = context;

        inflate(context, R.layout.tier_row_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs when this view is inflated from XML; the one-argument constructor calls it
        // itself. Every accessor below depends on these references.
        textViewTierName = (TextView) findViewById(R.id.textViewTierName);
        textViewFromValue = (TextView) findViewById(R.id.textViewFromValue);
        textViewToValue = (TextView) findViewById(R.id.textViewToValue);
        textViewValueUnit = (TextView) findViewById(R.id.textViewValueUnit);
        editTextToValue = (MaterialEditText) findViewById(R.id.editTextToValue);
    }

    public void setTierNumber(int tierNumber) {
        // Tier 2 shows "Tier 2"; the prefix is fixed text.
        textViewTierName.setText("Tier " + tierNumber);
    }

    /**
     * Applies dark gray text and makes the to value read-only, like setEditTextNotEditable.
     */
    public void init() {
        editTextToValue.setTextColor(getResources().getColor(R.color.generacDarkGray));
        editTextToValue.setInputType(InputType.TYPE_NULL);
    }

    public boolean isLastTier() {
        return isLastTier;
    }

    /**
     * The last tier shows only its from value; passing false shows the to label and input again,
     * undoing an earlier true.
     */
    public void setLastTier(boolean isLastTier) {
        this.isLastTier = isLastTier;
        if (isLastTier) {
            textViewToValue.setVisibility(View.GONE);
            editTextToValue.setVisibility(View.GONE);
        }
        else
        {
            textViewToValue.setVisibility(View.VISIBLE);
            editTextToValue.setVisibility(View.VISIBLE);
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

    public MaterialEditText getToValueEditText() {
        return editTextToValue;
    }

    public void setDisabled(boolean isDisabled)
    {
        this.isDisabled = isDisabled;

        // GONE rather than INVISIBLE, so a disabled row takes no space in its parent.
        if(isDisabled)
        {
            hideTier();
        }
        else
        {
            showTier();
        }
    }

    /**
     * Reads the to-value edit text, not textViewToValue, which this class only hides and shows.
     */
    public String getTextViewToValue() {
        return editTextToValue.getText().toString();
    }

    /**
     * The from value is display text, set only through setTextViewFromValue.
     */
    public String getTextViewFromValue() {
        return textViewFromValue.getText().toString();
    }

    public void setTextViewFromValue(String value) {
        textViewFromValue.setText(value);
    }



    public void setEditTextToValue(String value) {
        editTextToValue.setText(value);
    }

    public void setEditTextNotEditable()
    {
        editTextToValue.setInputType(InputType.TYPE_NULL);
    }

    public void setEditTextEditable()
    {
        // The number class with the decimal flag accepts a decimal point but no sign.
        editTextToValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    }
}
