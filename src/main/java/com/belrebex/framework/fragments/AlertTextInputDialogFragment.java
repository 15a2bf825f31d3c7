/*
 * Keeps input type, max length and text through the TextDialog setters, applies them to the edit
 * box in every onStart, and reports to the activity's completeTextInputAndOverlay on Continue, the
 * keyboard's Done action or Cancel. The edit box lives in the base dialog's custom container.
 * updatePadding moves the message into the box's hint while contentMoved is set. Values set while
 * the dialog is open reach the box only at its next onStart.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
/**
 * The plain text input: a common dialog with the message, one text box and Continue and Cancel.
 * It covers the game, and reports the text once, when it closes.
 */
public final class AlertTextInputDialogFragment extends CommonDialogFragment implements DialogFactory.TextDialog, TextView.OnEditorActionListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public int m_inputType;
    /**
     * The text shown at start and, after Continue, the text entered; getText returns it.
     */
    public String m_text;
    public int m_maxLength;

    public interface TextInputListener {
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public TextInputListener m_listener;
    /**
     * Assigned in onCreateView before the base onCreateView runs; the base calls updatePadding
     * from there, and the override dereferences it.
     */
    public EditText m_editText;

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void updatePadding() {
        // The message is shown as a hint only while contentMoved is set. Otherwise the hint is
        // cleared.
        super.updatePadding();

        // Example: with contentMoved set and message "Name?", the box shows "Name?" as a hint
        // while empty, since the base hides the message view in that case.
        if (contentMoved) {
            m_editText.setHint(message);
        } else {
            m_editText.setHint(null);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyboard is shown whenever this window takes focus, and the window is neither
        // resized nor panned for it.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return dialog;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.alert_textbox, container, false);

        // customContainer is still null here, so the layout is only stored; the base attaches it
        // later in its own onCreateView.
        setCustomView(layout);

        // Only the which value decides OK versus cancel in onButtonPressed. The button numbers 1
        // and 2 are not checked there.
        setButton(1, R.string.GenericUI_Continue, null, DialogInterface.BUTTON_POSITIVE);
        setButton(2, R.string.GenericUI_Cancel, null, DialogInterface.BUTTON_NEGATIVE);

        // we dont want this
        View editTextLabel = layout.findViewById(R.id.editTextLabel);
        editTextLabel.setVisibility(View.GONE);

        // set up the edit box
        m_editText = (EditText) layout.findViewById(R.id.editText);
        // Adding IME_ACTION_DONE gives the keyboard a Done action, which onEditorAction treats as
        // Continue.
        m_editText.setImeOptions(m_editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);

        m_editText.setShowSoftInputOnFocus(true);

        m_editText.setOnEditorActionListener(this);

        // The inflated layout reaches the dialog through setCustomView. The returned view comes
        // from the base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onButtonPressed(0, DialogInterface.BUTTON_POSITIVE);
            // Returning true consumes the action, so the editor's default Done handling does not
            // also run; other actions return false and keep their default.
            handled = true;
        }
        return handled;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onStart() {
        // super.onStart shows the dialog and applies fullScreen before the box is set up.
        super.onStart();

        // 0 leaves the layout's own input type unchanged.
        if (m_inputType != 0) {
            m_editText.setInputType(m_inputType);
        }

        // A max length of 0 or less means no length limit. setFilters replaces the whole filter
        // list, so the upper-case filter has to be listed in both branches.
        if (m_maxLength > 0) {
            InputFilter[] filters = new InputFilter[2];
            // Example: m_maxLength 8 caps the text at 8 characters, checked before the upper-case
            // filter runs.
            filters[0] = new InputFilter.LengthFilter(m_maxLength);
            filters[1] = new Utilities.UpperCaseFilter(m_inputType);
            m_editText.setFilters(filters);
        } else {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new Utilities.UpperCaseFilter(m_inputType);
            m_editText.setFilters(filters);
        }

        // The text is set after the filters, so the initial text is filtered too.
        m_editText.setText(m_text);
        // Because this runs in every onStart, text typed but not confirmed is replaced by m_text
        // when the dialog starts again, for example after the app returns from the background.
        m_editText.requestFocus();
        // Selecting everything means the first keystroke replaces the preset text.
        m_editText.selectAll();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onButtonPressed(int button, int which) {
        boolean isOK = (which == DialogInterface.BUTTON_POSITIVE);

        // m_text is only overwritten on OK. Cancel leaves the previous value for getText().
        if (isOK) {
            // The text is read before the listener runs, so getText inside
            // completeTextInputAndOverlay returns the new text.
            m_text = m_editText.getText().toString();
        }

        // Reports the cancel flag (true unless OK) and the text_out value
        if (m_listener != null) {
            ((FeralGameActivity) m_listener).completeTextInputAndOverlay(!isOK);
        }

        // dismiss also removes this dialog from the base's instances map, and from the show queue
        // when it is still queued.
        dismiss();
    }

    @Override
    public String getText() {
        return m_text;
    }

    @Override
    public void setText(String textIn) {
        // Like setInputType and setMaxLength, this only stores the value; the box shows it at the
        // next onStart.
        m_text = textIn;
    }

    @Override
    public void setInputType(int type) {
        m_inputType = type;
    }

    @Override
    public void setMaxLength(int length) {
        m_maxLength = length;
    }
}
