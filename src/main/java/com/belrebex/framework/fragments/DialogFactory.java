/*
 * Builds one of two text-entry dialog fragments and sets it up through the shared TextDialog
 * interface, so callers receive a configured DialogFragment in the public field. The constructor
 * picks the class and applies either the message or the multi-line option. It then feeds
 * toInputType's result, the length limit and any starting text through TextDialog. toInputType
 * turns a small numeric input kind plus a bit set of flags into Android InputType bits, and it is
 * static, so it can be used without building a dialog.
 */
package com.belrebex.framework.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.text.InputType;

//=====================================================================================================================
//
public final class DialogFactory {

    //-----------------------------------------------------------------------------------------------------------------
    //
    public final DialogFragment fragment;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface TextDialog {
        /**
         * Both classes the constructor builds implement this, so one code path can configure
         * either; the casts to DialogFragment there require the chosen implementation to also be a
         * DialogFragment.
         */
        void setText(String text);
        void setMaxLength(int max);
        void setInputType(int type);

        void dismiss();
        void show(FragmentManager manager, String tag);

        String getText();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    // public constructor, create a fragment....
    //
    public DialogFactory(boolean advanced, int inputType, int inputFlags, String message, String text, int maxLength) {
        // advanced selects TextInputDialogFragment, made multi-line when flag bit 2 is set.
        // Otherwise AlertTextInputDialogFragment is used, and only that one receives the message.
        DialogFragment    newFragment  = null;
        // Both locals end up pointing at the same object: one is typed for fragment handling, the
        // other for text setup.
        TextDialog newTextInput = null;

        if (advanced)
        {
            newTextInput = new TextInputDialogFragment();
            newFragment = (DialogFragment) newTextInput;

            if ((inputFlags & 2) != 0)
                ((TextInputDialogFragment) newFragment).setMultiLine();
        }
        else
        {
            newTextInput = new AlertTextInputDialogFragment();
            newFragment = (DialogFragment) newTextInput;
            ((CommonDialogFragment) newFragment).setMessage(message);
        }

        // Both arguments go in because flag bit 2 also adds multi-line input bits, on either
        // dialog path.
        int inputTypeAndFlags = toInputType(inputType, inputFlags);

        newTextInput.setInputType(inputTypeAndFlags);

        // length value
        newTextInput.setMaxLength(maxLength);

        // string value
        if (text != null)
            newTextInput.setText(text);

        // Assigned last, so the published fragment is already fully configured.
        fragment = newFragment;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public static int toInputType(int inputType, int inputFlags) {
        // Plain text is the starting point. Kinds 2 to 5 replace it outright, with 2 being
        // password text without suggestions. Any other kind keeps it and gets the capitalisation
        // rules below.
        int inputTypeAndFlags = InputType.TYPE_CLASS_TEXT;

        switch(inputType) {
            case 2:
                inputTypeAndFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                break;

            case 3:
                inputTypeAndFlags = InputType.TYPE_CLASS_NUMBER;
                break;

            case 4:
                inputTypeAndFlags = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
                break;

            case 5:
                inputTypeAndFlags = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
                break;

            default:
                // Example: kind 1 with flags 0 gives TYPE_CLASS_TEXT |
                // TYPE_TEXT_FLAG_CAP_SENTENCES. Flags 4|8 give TYPE_CLASS_TEXT |
                // TYPE_TEXT_FLAG_CAP_CHARACTERS, because bit 8 suppresses sentence capitals.
                if ((inputFlags & 4) != 0)
                {
                    inputTypeAndFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                }

                if ((inputFlags & 8) == 0)
                {
                    inputTypeAndFlags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                }
                break;
        }

        // This is applied after the switch, so it also lands on the numeric, URI, email and
        // password kinds.
        if ((inputFlags & 2) != 0)
        {
            inputTypeAndFlags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        if ((inputFlags & 2) != 0)
        {
            inputTypeAndFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }

        return inputTypeAndFlags;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
}
