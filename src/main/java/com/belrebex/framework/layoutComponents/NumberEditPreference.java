/*
 * Edit-text preference that treats its text as an integer. The summary is formatted with the
 * parsed value. When the dialog closes, the entered text is checked, optionally clamped at zero,
 * offered to the change listener as an Integer, and then stored.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.belrebex.framework.Utilities;
import com.belrebex.tropico3demo.R;

public class NumberEditPreference extends EditTextPreference {

    /**
     * Read from the allowNegative attribute and false by default. When false, negative input
     * becomes 0 in both the summary and the stored text.
     */
    public final boolean allowNegative;

    public NumberEditPreference(Context context) {
        this(context, null);
    }

    public NumberEditPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public NumberEditPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.NumberEditPreference, defStyle, 0);
        allowNegative = styledAttributes.getBoolean(R.styleable.NumberEditPreference_allowNegative, false);
        styledAttributes.recycle();
    }

    @Override
    public final CharSequence getSummary() {
        final CharSequence originalSummary = super.getSummary();
        // The summary is used as a format string with one integer placeholder. Example: with "%d
        // items" and text "-5", it shows "0 items" unless negatives are allowed. Null or
        // unparsable text also shows 0.
        if (originalSummary != null) {
            int value;
            try {
                value = Integer.parseInt(getText());
                if (!allowNegative && (value < 0)) {
                    value = 0;
                }
            } catch (NumberFormatException e) {
                value = 0;
            }
            return String.format(originalSummary.toString(), value);
        }
        return null;
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult) {
        // false: the base would report the raw text as a String change; the number is reported below.
        super.onDialogClosed(false);

        if (positiveResult) {
            final String valueStr = getEditText().getText().toString();
            if (!valueStr.isEmpty()) {
                // Text that fails the shared integer pattern is taken as 0 instead of being
                // parsed.
                int value = (Utilities.INTEGER_PATTERN.matcher(valueStr).matches()) ? Integer.parseInt(valueStr) : 0;
                if (!allowNegative && (value < 0)) {
                    value = 0;
                }
                if (callChangeListener(value)) {
                    setText(Integer.toString((allowNegative || (value >= 0)) ? value : 0));
                }
            } else {
                // Empty input is reported to listeners as 0 but stored as empty text, which the
                // summary then shows as 0.
                if (callChangeListener(0)) {
                    setText("");
                }
            }
        }
    }
}
