/*
 * Shows a layout chosen by native code, with no title. Every Button anywhere in it is wired to
 * onClick, which reports the button's tag, or its id's entry name, to the activity's
 * completeCustomDialog under requestCode. Back cannot close it, and animated decides whether the
 * window keeps its animations.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrebex.framework.FeralGameActivity;

//=====================================================================================================================
//
public final class ButtonDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface ButtonDialogHost {
    }

    /**
     * The layout native code named. Each Button in it answers with its tag, or without a tag with
     * its id name; requestCode is the dialog id the answer is reported under.
     */
    public int layoutResId;
    public ButtonDialogHost host;
    public int requestCode;
    /**
     * False, the default, removes window animations in onStart.
     */
    public boolean animated;

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        listenToButtons(view);
        return view;
    }

    @Override
    public void onStart() {
        // Here, once the window has taken its animation from the theme, and before the dialog shows.
        if (!animated) {
            getDialog().getWindow().setWindowAnimations(0);
        }
        super.onStart();
    }

    public void listenToButtons(View view) {
        if (view instanceof Button) {
            view.setOnClickListener(this);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, so buttons inside nested groups are found too; an ImageButton is not a
            // Button and gets no listener.
            for (int i = 0; i < group.getChildCount(); i++) {
                listenToButtons(group.getChildAt(i));
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onClick(View v) {
        // Example: a button tagged "ok" reports "ok"; one with no tag and id exitButton reports
        // "exitButton". A Button with neither has no entry name, and getResourceEntryName throws.
        String data = v.getTag() != null ? v.getTag().toString() : getResources().getResourceEntryName(v.getId());
        // As with the other dialogs, true from native code keeps the dialog open.
        if (!((FeralGameActivity) host).completeCustomDialog(requestCode, data)) {
            dismiss();
        }
    }
}
