/*
 * A password entry row built from an inflated layout: a MaterialEditText, a button that toggles
 * masking, and an optional bar that shows a strength score. The constructors read XML attributes
 * into fields first and then call init, which inflates the layout and applies those fields, so
 * init must run last. Each text change notifies the change listener and, when the bar is enabled,
 * rescores the trimmed text with scorePassword and hands the score to StrengthBar. The bar colours
 * against the same weak and strong thresholds that isPasswordWeak uses. Masking comes from a
 * transformation method, not from the input type.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jallerio.neuriohome.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

public class PasswordField extends RelativeLayout {

    private PasswordField root;
    private Context context;

    // Password strength thresholds
    private static final int STRONG_THRESHOLD = 70;
    /**
     * A score at or below 50 counts as weak (red bar), at or below 70 as medium (yellow), and
     * above 70 as strong (green).
     */
    private static final int WEAK_THRESHOLD = 50;

    private MaterialEditText editText;
    private ImageView imageViewShowPassword;

    private boolean showStrengthBar;
    private FrameLayout frameStrengthBar;
    private StrengthBar strengthBar;
    /**
     * Starts as a no-op so no setup is needed; setOnChangeListener can still replace it with null,
     * which onTextChanged checks for.
     */
    private OnChangeListener changeListener = new OnChangeListener() {
        @Override
        public void onChanged(PasswordField passwordField) {

        }
    };

    // XML Custom Attributes
    private boolean showHint;
    private String floatingLabelText;
    private int baseColor;
    private boolean hideUnderLine;

    /**
     * Reads no attributes, so the attribute fields keep Java defaults: showHint is false, so init
     * clears the hint, baseColor is 0 and floatingLabelText is null.
     */
    public PasswordField(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PasswordField(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        // Retrieve any custom attributes
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.PasswordField, 0, 0);
        // The strength bar is off and the hint is on unless the XML says otherwise.
        showStrengthBar = styledAttrs.getBoolean(R.styleable.PasswordField_showStrengthBar, false);
        showHint = styledAttrs.getBoolean(R.styleable.PasswordField_showHint, true);
        styledAttrs.recycle();

        // Material Edit Text properties
        TypedArray styled = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.MaterialEditText, 0, 0);
        baseColor = styled.getColor(R.styleable.MaterialEditText_met_baseColor,
                getResources().getColor(R.color.jallerioBlueGray));
        hideUnderLine = styled.getBoolean(R.styleable.MaterialEditText_met_hideUnderline, false);
        floatingLabelText = styled.getString(R.styleable.MaterialEditText_met_floatingLabelText);
        // Without a met_floatingLabelText attribute, the label falls back to the password label
        // string.
        if (floatingLabelText == null) {
            floatingLabelText = getResources().getString(R.string.edittext_label_password);
        }
        styled.recycle();

        init();
    }

    private void init() {
        this.root = this;
        inflate(context, R.layout.field_password, this);
        this.editText = (MaterialEditText) findViewById(R.id.editTextPassword);
        imageViewShowPassword = (ImageView) findViewById(R.id.imageViewShowPassword);

        // The visible-password variation with no suggestions stops the keyboard from offering
        // words; masking is applied separately by the transformation method in
        // setupHideShowButton.
        this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setBaseColor(baseColor);
        editText.setHideUnderline(hideUnderLine);
        editText.setFloatingLabelText(floatingLabelText);
        if (!showHint) {
            editText.setHint("");
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // While the field is hidden, text changes notify nobody and leave the bar
                // unchanged.
                if (editText.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (changeListener != null) {
                    changeListener.onChanged(root);
                }

                if (showStrengthBar) {
                    double value = scorePassword(editText.getText().toString().trim());
                    strengthBar.setValue(value);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Set directly on the edit text, bypassing this class's setOnKeyListener override;
        // returning false leaves every key event unconsumed.
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });

        this.frameStrengthBar = (FrameLayout) findViewById(R.id.frameStrengthBar);
        // The bar exists only when showStrengthBar is true; onTextChanged checks the same flag
        // before it touches strengthBar.
        if (showStrengthBar) {
            strengthBar = new StrengthBar(context);
            this.frameStrengthBar.addView(strengthBar);
        } else {
            this.frameStrengthBar.setVisibility(View.GONE);
        }

        // Show Password Button
        setupHideShowButton();
    }

    private void setupHideShowButton() {
        editText.setTransformationMethod(new PasswordTransformationMethod());
        // Gaining focus shows the toggle, and losing focus hides it and masks the text again; both
        // cases clear its activated state.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                imageViewShowPassword.setActivated(false);
                if (focused) {
                    imageViewShowPassword.setVisibility(VISIBLE);
                } else {
                    imageViewShowPassword.setVisibility(GONE);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        imageViewShowPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation method means the text is currently shown, so this click
                // masks it; otherwise the click unmasks it.
                boolean showPassword = editText.getTransformationMethod() == null;
                int endIndex = editText.getSelectionEnd();
                int startIndex = editText.getSelectionStart();

                // A selection of -1, meaning no cursor, becomes 0 so setSelection gets a valid
                // index.
                endIndex = endIndex == -1 ? 0 : endIndex;
                startIndex = startIndex == -1 ? 0 : startIndex;

                TransformationMethod transformationMethod = showPassword ? new PasswordTransformationMethod() : null;

                editText.setTransformationMethod(transformationMethod);
                // Puts back the cursor or selection that was read before the transformation method
                // was swapped.
                editText.setSelection(startIndex, endIndex);
                // The toggle is activated exactly while the text is shown in plain.
                imageViewShowPassword.setActivated(!showPassword);
            }
        });
    }

    /**
     * Each character adds 5 divided by how many times it has appeared so far, so repeats add less
     * each time. Each character class present beyond the first (digit, lowercase, uppercase,
     * non-word) then adds 10. "aab" scores 5 + 2.5 + 5 = 12.5 with one class. "Ab1!" scores 4 × 5
     * + 3 × 10 = 50, which is still weak. "_" matches no class and scores 5 - 10 = -5.
     */
    private double scorePassword(String password) {

        if (password == null || password.isEmpty()) {
            return 0;
        }

        double score = 0;
        HashMap<Character, Integer> letters = new HashMap<>();
        for (int loop = 0; loop < password.length(); loop++) {
            int letterCount = letters.containsKey(password.charAt(loop)) ? letters.get(password.charAt(loop)) : 0;
            letters.remove(password.charAt(loop));
            letters.put(password.charAt(loop), (letterCount + 1));

            score += 5.0 / letters.get(password.charAt(loop));
        }
        String[] purifier = {".*\\d.*", ".*[a-z].*", ".*[A-Z].*",
                ".*\\W.*"};
        int variantCounter = 0;
        for (String check : purifier) {
            variantCounter += password.matches(check) ? 1 : 0;
        }

        score += (variantCounter - 1) * 10;

        return score;
    }

    public final boolean isPasswordWeak() {
        // A missing edit text reports not weak; otherwise the trimmed text is scored the same way
        // as for the bar.
        return editText != null && scorePassword(editText.getText().toString().trim()) <= WEAK_THRESHOLD;
    }

    public final void setError(String error) {
        editText.setError(error);
    }

    /**
     * The text is trimmed, so leading and trailing spaces never reach callers.
     */
    public final String getValue() {
        if (editText == null) {
            return null;
        }
        return editText.getText().toString().trim();
    }

    public final void setValue(String value) {
        if (editText == null) {
            return;
        }
        editText.setText(value);
    }

    public final void setOnChangeListener(OnChangeListener onChangeListener) {
        this.changeListener = onChangeListener;
    }

    /**
     * Forwards to the inner edit text so the listener sees typed keys; this replaces the no-op
     * listener that init installed.
     */
    @Override
    public final void setOnKeyListener(final OnKeyListener onKeyListener) {
        editText.setOnKeyListener(onKeyListener);
    }

    public interface OnChangeListener {
        void onChanged(PasswordField field);
    }

    /**
     * A thin bar whose filled width is value percent of its measured width, so a score of 50 fills
     * half of it and 100 fills all of it.
     */
    private class StrengthBar extends View {

        private double value = 0.0;

        public StrengthBar(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float scale = context.getResources().getDisplayMetrics().density;
            // 3 dp high, rounded to whole pixels.
            int barHeight = Math.round(3 * scale);
            setMeasuredDimension(widthMeasureSpec, barHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint rectPaint = new Paint();
            if (value <= WEAK_THRESHOLD) {
                rectPaint.setColor(context.getResources().getColor(R.color.jallerioAlertRed));
            } else if (value <= STRONG_THRESHOLD) {
                rectPaint.setColor(context.getResources().getColor(R.color.jallerioYellow));
            } else {
                rectPaint.setColor(context.getResources().getColor(R.color.jallerioGreen));
            }

            canvas.drawRect(0, 0, Math.round(getMeasuredWidth() * value / 100), getMeasuredHeight(), rectPaint);
            super.onDraw(canvas);
        }

        public void setValue(double value) {
            this.value = value;
            invalidate();
        }
    }
}
