/*
 * Builds a dialog from an ordered array of components (text fields, labels, switch grids, progress
 * bars and spinners) and reports button presses to a callback, along with one return value per
 * component. The static create method inflates each component's view, stacks the views, sets up to
 * three buttons and shows the fragment; showConfirm and showProgress are presets built on it.
 * While the dialog is shown, updateProgress changes progress bars in place. onButtonPressed
 * gathers every component's value and then runs the callback on a TaskExecutor. The progress bar
 * and spinner components must have built their views before Update or GetReturnValue is called.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.framework.Utilities;
import com.belrebex.tropico3demo.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

@KeepName
public class FeralCommonDialog extends CommonDialogFragment
{
    /**
     * Receives the pressed button id, its type and the per-component values, which are null when
     * the dialog has no components; returning false dismisses the dialog, and returning true keeps
     * it open.
     */
    public interface ResultCallback
    {
        boolean onDialogButton(FeralCommonDialog dialog, int button, int result, Object[] returnValues);
    }

    /**
     * Base for dialog parts: CreateView builds the part's view, where null means nothing is added,
     * and GetReturnValue supplies this part's entry in the array passed to the callback. mType
     * tags the kind of part, and create checks only for 3 to find text fields.
     */
    @Keep
    public static abstract class Component
    {
        int mType;

        public abstract View CreateView(LayoutInflater layoutInflater, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean lastComponent);
        public abstract Object GetReturnValue();
    }
    @Keep
    public static class ComponentText extends Component
    {
        public ComponentText()
        {
            // Type 3 marks a text field, which create looks for so it can give the last one a Done
            // key.
            this.mType = 3;
            this.mKeyboardMode = 1;
            this.mKeyboardFlags = 0;
            this.mEditText = null;
        }

        @KeepName public String mLabel;
        @KeepName public String mHint;
        @KeepName public String mValue;
        @KeepName public int mKeyboardMode;
        @KeepName public int mKeyboardFlags;

        EditText mEditText;

        public View CreateView(LayoutInflater layoutInflater, ViewGroup layout, FeralCommonDialog dialog, Activity activity, boolean lastComponent)
        {
            View view = layoutInflater.inflate(R.layout.alert_textbox, layout, false);

            final boolean hasLabel = mLabel != null && !mLabel.isEmpty();

            TextView textLabel = (TextView) view.findViewById(R.id.editTextLabel);
            textLabel.setText(mLabel);
            textLabel.setVisibility(hasLabel ? View.VISIBLE : View.GONE);

            EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setHint(mHint);
            editText.setText(mValue);

            int type = DialogFactory.toInputType(mKeyboardMode, mKeyboardFlags);
            editText.setInputType(type);

            // Bit 0 of mKeyboardFlags clear means the whole text is selected on focus. When the
            // bit is set, the no-fullscreen flag from the layout is dropped. Every field asks for
            // Next here, and create switches the last field to Done.
            final boolean selectAll = (mKeyboardFlags & 0x01) == 0;
            int imeOptions = editText.getImeOptions() | EditorInfo.IME_ACTION_NEXT;

            if (!selectAll)
            {
                imeOptions &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;
            }

            editText.setImeOptions(imeOptions);
            editText.setSelectAllOnFocus(selectAll);

            if (mKeyboardMode == 5)
                editText.setCursorVisible(false);

            // setFilters replaces any filters set by the layout with this single upper-case
            // filter, which is given the computed input type.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new Utilities.UpperCaseFilter(type);
            editText.setFilters(FilterArray);

            // Kept so GetReturnValue can read what the user typed.
            mEditText = editText;

            return view;
        }

        /**
         * Once the view exists, reads the live text and writes it back into mValue, so later calls
         * return the last text read; before CreateView it returns the initial mValue.
         */
        public Object GetReturnValue()
        {
            if (mEditText != null)
            {
                mValue = mEditText.getText().toString();
            }
            return mValue;
        }
    }
    @Keep
    public static class ComponentTextMessage extends Component
    {
        public ComponentTextMessage()
        {
            this.mType = 5;
        }

        @KeepName String mTitle;
        @KeepName String mMessage;

        /**
         * A null or empty title or message hides its view, so no blank row takes up space.
         */
        public View CreateView(LayoutInflater layoutInflater, ViewGroup layout, FeralCommonDialog dialog, Activity activity, boolean lastComponent)
        {
            View view = layoutInflater.inflate(R.layout.alert_label, layout, false);

            TextView textTitle = (TextView) view.findViewById(R.id.textMessageTitle);
            textTitle.setText(mTitle);
            if (mTitle == null || mTitle.isEmpty())
                textTitle.setVisibility(View.GONE);

            TextView textBody = (TextView) view.findViewById(R.id.textMessageBody);
            textBody.setText(mMessage);
            if (mMessage == null || mMessage.isEmpty())
                textBody.setVisibility(View.GONE);

            return view;
        }

        /**
         * Labels contribute a null entry so the return array stays aligned with the components
         * array.
         */
        public Object GetReturnValue()
        {
            return null;
        }
    }
    @Keep
    public static class ComponentCheckboxes extends Component
    {
        public ComponentCheckboxes()
        {
            this.mType = 2;
        }

        /**
         * mLabels, mValues and mIDs are read by the same index, so mValues and mIDs need at least
         * as many entries as mLabels. An item with a non-empty ID is shown as a switch, and any
         * other item as text.
         */
        @KeepName public String[] mLabels;
        @KeepName public boolean[] mValues;
        @KeepName public boolean mTableItemsSingleColumn;
        @KeepName public boolean mTableItemsAllowSelection;
        @KeepName public String[] mIDs;

        public View CreateView(LayoutInflater layoutInflater, ViewGroup layout, FeralCommonDialog dialog, Activity activity, boolean lastComponent)
        {
            View view = null;

            // With no labels the view stays null, and create adds nothing for this component.
            if (mLabels != null && mLabels.length > 0)
            {
                boolean allTextItems = true;

                for (int i = 0; i < mLabels.length; i++)
                {
                    // If there are any labels with IDs attached, they take precedence over plain text colums
                    allTextItems &= (mIDs[i] == null || mIDs[i].isEmpty());
                }

                view = layoutInflater.inflate(R.layout.alert_switches, layout, false);
                GridView gridView = (GridView) view.findViewById(R.id.gridSwitches);

                // Example: IDs null and "x" keep the layout's column setting unless the
                // single-column flag is set, while all-empty IDs always give one column.
                if (allTextItems || mTableItemsSingleColumn)
                {
                    gridView.setNumColumns(1);
                }

                gridView.setFocusable(false);

                gridView.setAdapter(new CheckboxAdapter(layoutInflater, this, dialog));
            }

            return view;
        }

        /**
         * Returns the same array the adapter writes into, so it reflects the toggles and
         * selections made so far.
         */
        public Object GetReturnValue()
        {
            return mValues;
        }
    }

    /**
     * Feeds the grid from the component's arrays and writes user changes straight back into
     * mValues.
     */
    public static final class CheckboxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
    {
        public final FeralCommonDialog dialog;
        public final ComponentCheckboxes component;
        public final LayoutInflater inflater;

        public final class ViewHolder
        {
            public Switch switchView;
            public TextView textView;
            public int position;
        }

        public CheckboxAdapter(LayoutInflater inflater_, ComponentCheckboxes component_, FeralCommonDialog dialog_)
        {
            inflater = inflater_;
            component = component_;
            dialog = dialog_;
        }

        public final int getCount()
        {
            return component.mLabels.length;
        }

        public final Object getItem(int position)
        {
            return null;
        }

        public final long getItemId(int position)
        {
            return position;
        }

        public final View getView(int position, View v, ViewGroup parent)
        {
            // Selection mode turns every item into tappable text, even items with IDs; otherwise
            // only items without an ID are shown as text.
            boolean isText = component.mIDs[position] == null || component.mIDs[position].isEmpty();
            isText |= component.mTableItemsAllowSelection;

            ViewHolder viewHolder;

            // A recycled row brings its ViewHolder. The row is reused only if it already holds the
            // same kind of widget; otherwise a new row is inflated and the holder's reference to
            // the other widget is cleared.
            if (v == null)
                viewHolder = new ViewHolder();
            else
                viewHolder = (ViewHolder) v.getTag();

            if (isText)
            {
                if (v == null || viewHolder.textView == null)
                {
                    v = inflater.inflate((component.mTableItemsAllowSelection ? R.layout.grid_item_selectable_text : R.layout.grid_item_text), parent, false);
                    viewHolder.textView = (TextView)v.findViewById(R.id.textItem);
                }
                viewHolder.switchView = null;

                if (component.mTableItemsAllowSelection)
                {
                    // In selection mode, tapping an item ends the choice through onClick. Plain
                    // text rows get the listener removed, because a recycled row may still carry
                    // it.
                    viewHolder.textView.setOnClickListener(this);
                }
                else
                {
                    viewHolder.textView.setOnClickListener(null);
                }
            }
            else
            {
                if (v == null || viewHolder.switchView == null)
                {
                    v = inflater.inflate(R.layout.grid_item_switch, parent, false);
                    viewHolder.switchView = (Switch)v.findViewById(R.id.switchItem);
                    viewHolder.switchView.setOnCheckedChangeListener(this);
                }
                viewHolder.textView = null;
            }

            v.setTag(viewHolder);

            // Stored on every bind because recycled rows move to new positions; the listeners use
            // it to find the entry in mValues.
            viewHolder.position = position;

            if (viewHolder.switchView != null)
            {
                viewHolder.switchView.setText(component.mLabels[position]);
                viewHolder.switchView.setChecked(component.mValues[position]);
            }

            if (viewHolder.textView != null)
            {
                viewHolder.textView.setText(component.mLabels[position]);
            }

            return v;
        }

        /**
         * Takes the position from the ViewHolder tag on the toggled view; with no tag, the change
         * is not recorded.
         */
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
            if (viewHolder != null)
            {
                component.mValues[viewHolder.position] = buttonView.isChecked();
            }
        }

        /**
         * Marks the tapped item true and presses button id -1 with type 1. Because that type is
         * non-zero, onButtonPressed collects the values and runs the callback. Other entries keep
         * their values, so earlier marks stay set.
         */
        public final void onClick(View v)
        {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if (viewHolder != null)
            {
                component.mValues[viewHolder.position] = true;
                dialog.onButtonPressed(-1, 1);
            }
        }
    }
    @Keep
    public static class ComponentProgressBar extends Component
    {
        public ComponentProgressBar()
        {
            this.mType = 1;
        }

        @KeepName public String mTitle;
        @KeepName public String mExplanation;
        /**
         * A fraction of the bar's maximum; any negative value shows an indeterminate bar.
         */
        @KeepName public float mPercent;

        private ProgressBar mProgressBar;
        private TextView mTitleTextView;
        private TextView mExplanationTextView;

        public View CreateView(LayoutInflater layoutInflater, ViewGroup layout, FeralCommonDialog dialog, Activity activity, boolean lastComponent)
        {
            View view = layoutInflater.inflate(R.layout.alert_progress, layout, false);

            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mTitleTextView = (TextView) view.findViewById(R.id.progressTitle);
            mExplanationTextView = (TextView) view.findViewById(R.id.progressExplanation);

            // The last component drops all padding on the bar, so no extra space is left around
            // it.
            if (lastComponent)
                mProgressBar.setPadding(0, 0, 0, 0);

            Update();

            return view;
        }

        public Object GetReturnValue()
        {
            return null;
        }

        /**
         * Pushes the current fields into the views; CreateView must have run first, or the view
         * fields are null. Example: mPercent 0.25 with a maximum of 100 sets progress 25. An empty
         * title or explanation hides its text view.
         */
        public void Update()
        {
            if (mPercent >= 0.0f)
            {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress((int)(mPercent * mProgressBar.getMax()));
            }
            else
            {
                mProgressBar.setIndeterminate(true);
            }

            if (mTitle == null || mTitle.isEmpty())
            {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }
            else
            {
                mTitleTextView.setText(mTitle);
                mTitleTextView.setVisibility(View.VISIBLE);
            }

            if (mExplanation == null || mExplanation.isEmpty())
            {
                mExplanationTextView.setText(null);
                mExplanationTextView.setVisibility(View.GONE);
            }
            else
            {
                mExplanationTextView.setText(mExplanation);
                mExplanationTextView.setVisibility(View.VISIBLE);
            }
        }
    }
    @Keep
    public static class ComponentSpinner extends Component
    {
        @KeepName public String mLabel;
        @KeepName public String[] mOptions;
        @KeepName @Keep public String mID;
        @KeepName public int mValue;

        private Spinner mSpinner;
        private ArrayAdapter<String> mAdapter;

        public ComponentSpinner()
        {
            this.mType = 4;
        }

        public View CreateView(LayoutInflater layoutInflater, ViewGroup layout, FeralCommonDialog dialog, Activity activity, boolean lastComponent)
        {
            View view = layoutInflater.inflate(R.layout.alert_spinner, layout, false);

            // mOptions must be non-null. With no options, the spinner and label are left
            // unconfigured, and the spinner reports no selection.
            mSpinner = (Spinner) view.findViewById(R.id.selectionSpinner);
            if (mOptions.length > 0)
            {
                mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, mOptions);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinner.setAdapter(mAdapter);

                // Position 0 is the spinner's default, so only other values are applied.
                if (mValue != 0)
                    mSpinner.setSelection(mValue);

                TextView label = (TextView) view.findViewById(R.id.spinnerLabel);
                if (mLabel != null && mLabel.length() > 0)
                {
                    label.setVisibility(View.VISIBLE);
                    label.setText(mLabel);
                }
                else
                {
                    label.setVisibility(View.GONE);
                }
            }

            return view;
        }

        public Object GetReturnValue()
        {
            // Returns the position as an Integer; mSpinner is only set in CreateView, which must
            // have run.
            return mSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Set in create after the views are built; onButtonPressed and updateProgress walk it in the
     * same order the views were created.
     */
    public Component[] components = null;
    public ResultCallback callback;

    /**
     * True while a press is being handled, so further presses are ignored until the callback
     * finishes or the dialog is dismissed.
     */
    public boolean resultPending;

    @SuppressWarnings("ConstantConditions")
    public static FeralCommonDialog create(int instanceId, Activity context, ResultCallback callback, String title, String message, String explanation, String[] buttons, int[] buttonTypes, Component[] components)
    {
        FeralCommonDialog dialog = new FeralCommonDialog();

        // A non-zero id re-registers the new dialog in the instances table under the caller's id;
        // 0 keeps the id it was given.
        if (instanceId != 0)
        {
            dialog.instances.remove(dialog.instanceId);
            dialog.instanceId = instanceId;
            dialog.instances.put(dialog.instanceId, dialog);
        }

        // Text is stored on the fragment, and the view fields are written only if they already
        // exist.
        dialog.title = title;
        if (dialog.titleView != null)
        {
            setHtmlText(dialog.titleView, title);
        }

        dialog.message = message;
        if (dialog.messageView != null)
        {
            setHtmlText(dialog.messageView, message);
        }

        dialog.explanation = explanation;
        if (dialog.explanationView != null)
        {
            setHtmlText(dialog.explanationView, explanation);
            dialog.updatePadding();
        }

        if (buttons != null && buttons.length > 0)
        {
            // At most three buttons are set, and entry i goes to slot i+1. Null or empty entries
            // leave their slot unset. A missing type defaults to 0, which onButtonPressed treats
            // as dismiss without a callback.
            for (int i = 0; i < buttons.length && i < 3; i++)
            {
                if (buttons[i] != null && !buttons[i].isEmpty())
                {
                    int actionType = (buttonTypes != null && buttonTypes.length > i)
                            ? buttonTypes[i]
                            : 0;

                    dialog.setButton(i + 1, 0, buttons[i], actionType);
                }
            }
        }

        ArrayList<View> viewsToAdd = new ArrayList<>();

        // Serves as the inflation parent for the components and, when several views are made, as
        // their vertical container.
        LinearLayout layout = new LinearLayout(context);
        View mainView = layout;

        EditText lastTextView = null;

        if (components != null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int componentCount = components.length;

            for (int i = 0; i < componentCount; i++)
            {
                Component component = components[i];

                // The last-component flag lets a component adjust for sitting at the bottom, as
                // the progress bar does.
                View view = component.CreateView(layoutInflater, layout, dialog, context, i == componentCount - 1);
                if (view != null)
                {
                    viewsToAdd.add(view);

                    // Tracks the most recent text field, so after the loop it holds the last one.
                    if (component.mType == 3)
                    {
                        lastTextView = (EditText) view.findViewById(R.id.editText);
                    }
                }
            }
        }

        if (viewsToAdd.size() > 0)
        {
            // IME_ACTION_NEXT is 5 and IME_ACTION_DONE is 6, so Next's bits must be cleared first:
            // 5 | 6 would give 7, which is IME_ACTION_PREVIOUS.
            if (lastTextView != null)
            {
                // Last text field
                int imeOptions = lastTextView.getImeOptions() & ~EditorInfo.IME_ACTION_NEXT;
                imeOptions |= EditorInfo.IME_ACTION_DONE;
                lastTextView.setImeOptions(imeOptions);
            }

            if (viewsToAdd.size() > 1)
            {
                mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                for (View view : viewsToAdd)
                {
                    layout.addView(view);
                }
            }
            else
            {
                // A single view is used directly, with no wrapper.
                mainView = viewsToAdd.get(0);
            }

            dialog.setCustomView(mainView);
        }

        // Set before show, so presses after showing see the callback and components.
        dialog.callback = callback;
        dialog.components = components;


        dialog.show(context.getFragmentManager(), null);

        return dialog;
    }

    @SuppressWarnings("SameParameterValue")
    public static void showConfirm(FeralGameActivity activity, ResultCallback callback, String explanation, String description, String okText, String cancelText)
    {
        // OK and Cancel get the non-zero types 1 and 2, so both reach the callback; the two texts
        // fill the message and explanation slots, and there is no title.
        create(0, activity, callback, null, explanation, description, new String[] { okText, cancelText }, new int[] { 1, 2 }, null);
    }

    @SuppressWarnings("SameParameterValue")
    public static FeralCommonDialog showProgress(int instanceId, FeralGameActivity activity, ResultCallback callback, float percent, String title, String explanation, String stepDescription, String progressText, int progressButtonId)
    {
        // The step description becomes the bar's title, and the explanation goes to the dialog
        // rather than the bar.
        ComponentProgressBar progress = new ComponentProgressBar();
        progress.mPercent = percent;
        progress.mTitle = stepDescription;
        progress.mExplanation = null;

        // The button takes slot 2, where the progress callbacks and updates look for it.
        return create(instanceId, activity, callback, title, explanation, null, new String[] { null, progressText }, new int[] { 0, progressButtonId }, new Component[] { progress });
    }

    /**
     * progressButtonId picks a progress bar by its order among the progress bars, counting from 0.
     * Example: with components [text, bar, bar], id 1 updates the second bar. Requires a dialog
     * created with components.
     */
    public final void updateProgress(String progressTitle, String progressDescription, float percentage, int progressButtonId)
    {
        Component component = null;

        int foundId = 0;
        for (int i = 0; i < components.length; i++)
        {
            component = components[i];
            if (component instanceof ComponentProgressBar)
            {
                ComponentProgressBar progressBar = (ComponentProgressBar) component;

                if (progressButtonId == foundId)
                {
                    progressBar.mPercent = percentage;
                    progressBar.mTitle = progressTitle;
                    progressBar.mExplanation = progressDescription;

                    progressBar.Update();
                }

                foundId++;
            }
        }
    }
    @Override
    public final void onButtonPressed(final int buttonId, final int buttonType)
    {
        // A second press while one is pending is dropped.
        if (!resultPending)
        {
            resultPending = true;

            // Type 0, or a missing callback, just dismisses the dialog.
            if (callback != null && buttonType != 0)
            {
                final Object[] returnValues;
                // Values are read here, before the task runs, so the callback sees the state at
                // the moment of the press.
                if (components != null && components.length > 0)
                {
                    returnValues = new Object[components.length];
                    for (int i = 0; i < components.length; ++i)
                        returnValues[i] = components[i].GetReturnValue();
                }
                else
                {
                    returnValues = null;
                }

                new TaskExecutor(null).execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Returning true keeps the dialog open; resultPending clears only after
                        // the callback returns.
                        if (!callback.onDialogButton(FeralCommonDialog.this, buttonId, buttonType, returnValues))
                            dismiss();
                        resultPending = false;
                    }
                });
            }
            else
            {
                dismiss();
                resultPending = false;
            }
        }
    }
}
