/*
 * Base for the message dialogs: title, message and explanation as HTML text, an optional custom
 * view and up to three button slots. Every setter works before and after onCreateView. Values are
 * stored in fields and pushed to the views at once when they exist, and onCreateView applies
 * whatever was set before. Presses become onButtonPressed(slot, resultCode), which subclasses
 * override. Each instance registers itself in instances on construction and leaves it on dismiss.
 */
package com.belrebex.framework.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrebex.framework.Utilities;
import com.belrebex.tropico3demo.R;

import java.util.concurrent.ConcurrentHashMap;

//=====================================================================================================================
//
public class CommonDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public static final class ButtonInfo {
        /**
         * A new one is made for each setButton call, so enabled is true again whenever a slot is
         * set.
         */
        public boolean enabled = true;
        /**
         * Passed as which to onButtonPressed.
         */
        public int resultCode;
        /**
         * When non-zero, wins over label.
         */
        public int labelResId;
        public String label;
    }

    /**
     * Every dialog not yet dismissed, by instanceId. Ids come from Utilities.lastDialogId, the
     * counter the activity hands out dialog ids from, so the two never collide.
     */
    public static final ConcurrentHashMap<Integer, CommonDialogFragment> instances = new ConcurrentHashMap<>();
    public int instanceId;

    public String title;
    public String message;
    public String explanation;
    public TextView titleView;
    public TextView messageView;
    public TextView explanationView;
    public ViewGroup customContainer;
    public View customView;

    /**
     * Slot n (1 to 3) is index n - 1. A null entry has no button. buttons holds the views once
     * onCreateView has run.
     */
    public final ButtonInfo[] buttonInfos = new ButtonInfo[3];
    public Button[] buttons;

    /**
     * Set when the message is not shown in its own view. The message view is then hidden.
     */
    public boolean contentMoved;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public CommonDialogFragment() {
        // Construction alone registers the dialog; it is removed only on dismiss or onDismiss.
        instanceId = ++Utilities.lastDialogId;
        instances.put(instanceId, this);
    }

    public static CommonDialogFragment findById(int id) {
        return instances.get(id);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public static void setHtmlText(TextView view, String text) {
        if (text == null || text.isEmpty()) {
            view.setText(null);
            view.setVisibility(View.GONE);
        } else {
            view.setText(Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String text) {
        message = text;
        // Before the view exists only the field is set; onCreateView applies it.
        if (messageView != null) {
            setHtmlText(messageView, text);
            updatePadding();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * A label resource of 0 uses the label string instead.
     */
    public void setButton(int slot, int labelResId, String label, int resultCode) {
        ButtonInfo info = new ButtonInfo();
        info.labelResId = labelResId;
        info.label = label;
        info.resultCode = resultCode;
        // slot must be 1 to 3; slot 0 or 4 indexes outside the array and throws
        // ArrayIndexOutOfBoundsException. Example: setButton(2, ...) fills index 1, the middle
        // button.
        buttonInfos[slot - 1] = info;
        if (buttons != null) {
            bindButton(slot - 1);
        }
    }

    public void bindButton(int index) {
        ButtonInfo info = buttonInfos[index];
        Button button = buttons[index];
        if (info == null) {
            button.setVisibility(View.GONE);
        } else {
            // A null label with labelResId 0 leaves the button blank.
            button.setText(info.labelResId != 0 ? getResources().getString(info.labelResId) : info.label);
            button.setEnabled(info.enabled);
            button.setVisibility(View.VISIBLE);
        }
    }

    public void setCustomView(View view) {
        customView = view;
        if (customContainer != null) {
            customContainer.removeAllViews();
            // A null view just empties the container.
            if (view != null) {
                // addView throws when the view already has a parent, for example when onCreateView
                // runs again for the same custom view, so it is detached first.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                customContainer.addView(view);
            }
            updatePadding();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Shows each text view only when it has text, and spaces the custom view from the text above.
     */
    public void updatePadding() {
        // Views not created yet; onCreateView reaches this later through setCustomView.
        if (titleView == null) {
            return;
        }
        boolean hasTitle = title != null && !title.isEmpty();
        // hasMessage mirrors setHtmlText's empty test, so both agree on the message view's
        // visibility unless contentMoved is set.
        boolean hasMessage = !contentMoved && message != null && !message.isEmpty();
        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        messageView.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        explanationView.setVisibility(explanation != null && !explanation.isEmpty() ? View.VISIBLE : View.GONE);
        // Example: with no title and no message the custom view sits flush at the top; otherwise
        // the title view's bottom padding spaces it.
        int gap = (hasTitle || hasMessage) ? titleView.getPaddingBottom() : 0;
        customContainer.setPadding(0, gap, 0, 0);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results reach the game only through the buttons, so Back does not close the dialog.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_dialog, container, false);
        titleView = (TextView) view.findViewById(R.id.dialogTitle);
        messageView = (TextView) view.findViewById(R.id.dialogMessage);
        explanationView = (TextView) view.findViewById(R.id.dialogExplanation);
        customContainer = (ViewGroup) view.findViewById(R.id.dialogCustomView);
        setHtmlText(titleView, title);
        setHtmlText(messageView, message);
        setHtmlText(explanationView, explanation);

        buttons = new Button[] {
                (Button) view.findViewById(R.id.dialogButton1),
                (Button) view.findViewById(R.id.dialogButton2),
                (Button) view.findViewById(R.id.dialogButton3) };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(this);
            // bindButton applies slot settings made before the view existed, and hides empty
            // slots.
            bindButton(i);
        }

        // The stored custom view is attached now, which also runs updatePadding for the first
        // time.
        setCustomView(customView);
        return view;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < buttons.length; i++) {
            // The null check matters only for slots with no info, whose buttons are hidden anyway.
            if (v == buttons[i] && buttonInfos[i] != null) {
                // The result code is read at the press, so later updates to it count.
                onButtonPressed(i + 1, buttonInfos[i].resultCode);
            }
        }
    }

    /**
     * button is the slot (1 to 3), which is that button's result code. The base only closes.
     */
    public void onButtonPressed(int button, int which) {
        // Subclasses that override this must dismiss themselves, as the text input dialog does.
        dismiss();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void dismiss() {
        // Gone from findById at once, although the window closes later.
        instances.remove(instanceId);
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs when the dialog closes without dismiss(); removing an id that is already gone
        // does nothing.
        instances.remove(instanceId);
        super.onDismiss(dialog);
    }
}
