/*
 * The setters (setText, setInputType, setMaxLength, setMultiLine) must be called before
 * onCreateView, which reads those fields once to build the field. afterTextChanged passes the host
 * activity the text, the composing span and the selection, and writes back a returned string only
 * when it differs, under the updating guard. finish is the single exit for both buttons and the
 * Done action: it stores the text unless escaped, calls completeTextInput on the host and
 * dismisses.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
/**
 * The advanced text input: a bar at the bottom that leaves the game in view. Every edit goes to
 * native code, which may rewrite the text; OK or Done and Cancel end the input.
 */
public final class TextInputDialogFragment extends BaseDialogFragment implements DialogFactory.TextDialog, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface TextInputHost {
    }

    /**
     * Cast to FeralGameActivity wherever it is called, so the object assigned must be that
     * activity.
     */
    public TextInputHost host;
    /**
     * 0 keeps the layout's own input type; the value is also passed to the upper-case filter.
     */
    public int inputType;
    public String text;
    public int maxLength;
    public boolean multiLine;
    public EditText editText;
    /**
     * Set while the text native code returned is put back, so that change is not sent again.
     */
    public boolean updating;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public void setMultiLine() {
        multiLine = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with setCancelable(false), back presses and outside taps cannot close the bar,
        // so only finish ends it.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Bottom gravity and no dimming keep the game visible above the bar; the keyboard is
            // forced visible as soon as the window shows.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_input, container, false);
        editText = (EditText) view.findViewById(R.id.textInputEdit);
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        // Single-line fields get the Done action and this editor listener; multi-line fields keep
        // Enter for new lines and can only end through the buttons.
        editText.setSingleLine(!multiLine);
        if (!multiLine) {
            editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(this);
        }
        if (maxLength > 0) {
            // Filters apply in array order, so length is cut before case is changed; without a
            // positive maxLength only the upper-case filter is set.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength), new Utilities.UpperCaseFilter(inputType) });
        } else {
            editText.setFilters(new InputFilter[] { new Utilities.UpperCaseFilter(inputType) });
        }
        editText.setText(text);
        // The cursor starts at the end of the given text, and the watcher is added only after
        // setText so the starting text is not reported to native code.
        editText.setSelection(editText.length());
        editText.addTextChangedListener(this);
        view.findViewById(R.id.btnTextInputOK).setOnClickListener(this);
        view.findViewById(R.id.btnTextInputCancel).setOnClickListener(this);
        return view;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating) {
            return;
        }
        // Both selection ends are read before the host call because a replacement with setText
        // resets them.
        int selStart = editText.getSelectionStart();
        int selEnd = editText.getSelectionEnd();
        int composeStart = BaseInputConnection.getComposingSpanStart(s);
        int composeEnd = BaseInputConnection.getComposingSpanEnd(s);
        // With no composing span (start -1) or an empty one, an empty sequence is sent.
        CharSequence composing = composeStart >= 0 && composeEnd > composeStart ? s.subSequence(composeStart, composeEnd) : "";
        String result = ((FeralGameActivity) host).updateTextInput(s.toString(), composing, selEnd, selStart, selEnd);
        // Null or unchanged text leaves the field as typed. Example: typing "abc" with the cursor
        // at 3 and getting back "ab" sets "ab" and clamps the cursor to 2.
        if (result != null && !result.equals(s.toString())) {
            // setText fires afterTextChanged again, which returns at once while this is set.
            updating = true;
            editText.setText(result);
            editText.setSelection(Math.min(selEnd, result.length()));
            updating = false;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done counts as OK, so the typed text is kept.
            finish(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the OK button, which here is Cancel, ends the input as escaped.
        finish(v.getId() != R.id.btnTextInputOK);
    }

    /**
     * The text is taken only on OK; a cancelled input keeps the text it was given.
     */
    public void finish(boolean escaped) {
        if (!escaped) {
            text = editText.getText().toString();
        }
        // The host is told only after text is stored, so a getText call during completeTextInput
        // already sees the new value.
        if (host != null) {
            ((FeralGameActivity) host).completeTextInput(escaped);
        }
        dismiss();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String textIn) {
        text = textIn;
    }

    @Override
    public void setInputType(int type) {
        inputType = type;
    }

    @Override
    public void setMaxLength(int length) {
        maxLength = length;
    }
}
