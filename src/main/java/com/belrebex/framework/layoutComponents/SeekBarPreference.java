/*
 * Dialog preference holding a number between minValue and maxValue. The number is shown as
 * formatted text beside the preference and edited with a seek bar inside the dialog. The seek bar
 * counts whole steps up from minValue: one unit per step in integer mode and 0.01 otherwise.
 * onPrepareDialogBuilder, onProgressChanged and onDialogClosed all use that mapping. setValue
 * persists the number, updates currentValue and refreshes the row's value text; initial setup,
 * dialog confirmation and state restore all go through it. SavedState carries the value across
 * recreation only when the preference is not persisted.
 */
package com.belrebex.framework.layoutComponents;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrebex.tropico3demo.R;

import java.text.DecimalFormat;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public final boolean useIntegers;
    public final float minValue;
    public final float maxValue;
    public final float defaultValue;
    /**
     * Pixel size of the dialog's value text. When the attribute is missing or not positive, it
     * falls back to the platform's large text appearance.
     */
    public float valueTextSize;
    public float currentValue;
    /**
     * In integer mode this format receives an int, and otherwise a string already formatted with
     * "#.##". The default "%s" fits both.
     */
    public String valueFormat;
    public SeekBar seekBar;
    /**
     * Value label in the preference row, found again on each bind. While it is null,
     * updateValueText does nothing.
     */
    public TextView valueView;
    /**
     * Created anew each time the dialog is prepared.
     */
    public TextView dialogValueView;
    /**
     * Set by the first setValue, which therefore persists even a value equal to the current one.
     */
    public boolean hasValue;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWidgetLayoutResource(R.layout.preference_widget_seekbar);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyle, 0);
        // Without attributes: integer mode, range 0 to 1, default 0.5.
        useIntegers = styledAttributes.getBoolean(R.styleable.SeekBarPreference_useIntegers, true);
        minValue = styledAttributes.getFloat(R.styleable.SeekBarPreference_minValue, 0.0f);
        maxValue = styledAttributes.getFloat(R.styleable.SeekBarPreference_maxValue, 1.0f);
        defaultValue = styledAttributes.getFloat(R.styleable.SeekBarPreference_defaultValue, 0.5f);
        valueFormat = styledAttributes.getString(R.styleable.SeekBarPreference_valueFormat);
        valueTextSize = styledAttributes.getDimensionPixelSize(R.styleable.SeekBarPreference_valueTextSize, 0);
        styledAttributes.recycle();

        if ((valueFormat == null) || valueFormat.isEmpty()) {
            valueFormat = "%s";
        }

        if (valueTextSize <= 0.0f) {
            final TypedArray textSizeAttributes = context.obtainStyledAttributes(android.R.style.TextAppearance_Large, new int[] { android.R.attr.textSize });
            valueTextSize = textSizeAttributes.getDimensionPixelSize(0, 0);
            textSizeAttributes.recycle();
        }

        // Set to default value - will be set to correct value after onSetInitialValue is called
        currentValue = defaultValue;
    }

    @SuppressLint("DefaultLocale")
    public final void setValue(float value) {
        final boolean changedValue = (currentValue != value);
        if (changedValue || !hasValue) {
            if (useIntegers) {
                // Integer mode rounds before storing. Example: 2.6 persists as 3, and currentValue
                // becomes 3.0.
                value = Math.round(value);
                persistInt((int) value);
            } else {
                persistFloat(value);
            }

            currentValue = value;
            hasValue = true;

            updateValueText();

            // Listeners are notified only for a real change. The first forced call with an
            // unchanged value only persists the value and refreshes the text.
            if (changedValue) {
                notifyChanged();
            }
        }
    }

    public final void updateValueText() {
        if (valueView != null) {
            String value;
            if (useIntegers) {
                value = String.format(valueFormat, (int) currentValue);
            } else {
                // Shows at most two decimals. Example: 0.75 shows as "0.75" and 1.0 as "1".
                final DecimalFormat format = new DecimalFormat("#.##");
                value = String.format(valueFormat, format.format(currentValue));
            }
            valueView.setText(value);
        }
    }

    @Override
    public final CharSequence getSummary() {
        final CharSequence originalSummary = super.getSummary();
        if (originalSummary != null) {
            // The summary format receives the raw float, so its placeholder has to accept a float,
            // such as "%.1f".
            return String.format(originalSummary.toString(), currentValue);
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public final void onBindView(View view) {
        super.onBindView(view);

        final TextView rangeView = (TextView) view.findViewById(R.id.preference_widget_seekbar_range);
        if (rangeView != null) {
            String rangeText;
            if (useIntegers) {
                // In integer mode the bounds are cast to int. Example: min 0.0 and max 10.0 show
                // as "(0 - 10)".
                rangeText = String.format("(%d - %d)", (int) minValue, (int) maxValue);
            } else {
                final DecimalFormat format = new DecimalFormat("#.##");
                rangeText = String.format("(%s - %s)", format.format(minValue), format.format(maxValue));
            }
            rangeView.setText(rangeText);
        }

        // Taken from the view bound on each call, so the label always belongs to the row currently
        // shown.
        valueView = (TextView) view.findViewById(R.id.preference_widget_seekbar_value);
        updateValueText();
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            final int seekBarValue = seekBar.getProgress();
            // Maps progress back by adding it to minValue. Example: integer mode with min 5 and
            // progress 3 gives 8; float mode with min 0.5 and progress 25 gives 0.75. The listener
            // receives an Integer or a Float to match.
            final Number value = useIntegers ? (Number)((int) minValue + seekBarValue) : (Number)(minValue + (seekBarValue / 100.0f));
            if (callChangeListener(value)) {
                setValue(value.floatValue());
            }
        }
    }

    @Override
    public final Object onGetDefaultValue(final TypedArray a, final int index) {
        // Always returns a Float, so onSetInitialValue can read it as a Number in either mode.
        // Example: a default of 7 in integer mode becomes 7.0f.
        return useIntegers ? (float)a.getInteger(index, 0) : a.getFloat(index, 0);
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(22, 6, 22, 0);

        dialogValueView = new TextView(getContext());
        dialogValueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        dialogValueView.setPadding(0, 6, 0, 0);
        if (valueTextSize > 0.0f) {
            dialogValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        }
        container.addView(dialogValueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(getContext());
        seekBar.setOnSeekBarChangeListener(this);
        container.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A persisted preference opens the dialog at its stored value, with currentValue as the
        // fallback. If reading fails, for example because the stored entry has another type,
        // defaultValue is used.
        if (shouldPersist()) {
            float persistedValue;
            try {
                persistedValue = useIntegers ? getPersistedInt((int)currentValue) : getPersistedFloat(currentValue);
            } catch (Exception e) {
                e.printStackTrace();
                persistedValue = defaultValue;
            }
            currentValue = persistedValue;
        }

        // Max is the number of steps in the range. Example: integer min 2 and max 10 gives 8;
        // float min 0.0 and max 1.5 gives 150.
        seekBar.setMax(useIntegers ? ((int)maxValue - (int)minValue) : Math.round((100.0f * maxValue) - (100.0f * minValue)));
        final int seekBarValue = useIntegers ? ((int)currentValue - (int)minValue) : Math.round((100.0f * currentValue) - (100.0f * minValue));
        seekBar.setProgress(seekBarValue);
        // Called directly so the label shows the starting value even when setProgress leaves the
        // progress unchanged and fires no callback.
        onProgressChanged(seekBar, seekBarValue, false);

        // The preference itself handles both buttons, and DialogPreference then routes the result
        // to onDialogClosed.
        builder.setView(container)
               .setPositiveButton(R.string.Startup_OK, this)
               .setNegativeButton(R.string.Startup_Cancel, this);
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Uses the same mapping as onDialogClosed, so the label previews exactly the value that
        // confirming would save.
        final Number value = useIntegers ? (Number)((int) minValue + progress) : (Number)(minValue + (progress / 100.0f));
        final String dialogValueText;
        if (useIntegers) {
            dialogValueText = String.format(valueFormat, value.intValue());
        } else {
            final DecimalFormat format = new DecimalFormat("#.##");
            dialogValueText = String.format(valueFormat, format.format(value.floatValue()));
        }
        dialogValueView.setText(dialogValueText);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only states built by this class's onSaveInstanceState are unpacked. Any other state,
        // including the plain superclass state returned for persisted preferences, goes straight
        // to the superclass.
        if ((state == null) || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Goes through setValue, so restoring also persists the value and refreshes the label.
        setValue(myState.value);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persisted value is reloaded from storage, so no extra state is saved.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = currentValue;
        return myState;
    }

    @Override
    public final void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        float value;
        if (restoreValue) {
            try {
                // currentValue still holds defaultValue at this point and serves as the fallback
                // when nothing is stored.
                value = useIntegers ? getPersistedInt((int)currentValue) : getPersistedFloat(currentValue);
            } catch (Exception e) {
                e.printStackTrace();
                value = this.defaultValue;
            }
        } else {
            value = 0.0f;
        }

        // Zero is treated as no value. Example: with an XML default of 5, both a fresh start and a
        // stored 0 end at 5.
        if ((value == 0.0f) && (defaultValue != null)) {
            value = useIntegers ? ((Number) defaultValue).intValue() : ((Number) defaultValue).floatValue();
        }

        // hasValue is still false here, so this call always persists the value.
        setValue(value);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Writes the float after the superclass state. writeToParcel and the Parcel constructor must
     * keep the same order.
     */
    public static final class SavedState extends BaseSavedState {
        /**
         * Parcelable requires this static creator so the platform can rebuild the state from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public float value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readFloat();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
        }
    }
}
