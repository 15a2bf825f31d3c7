/*
 * Collects a user name and password in a dialog and, on OK, hands them to the activity's
 * feralNetLogin. newInstance must be used so the prefilled name and the listener are set before
 * onCreateView reads them. When the listener is a PregameDialogFragment, OK also marks it as
 * logging in with the typed name before the login request goes out. Both buttons end by dismissing
 * the dialog.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.tropico3demo.R;

//=====================================================================================================================
//
public final class LoginDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public interface LoginDialogListener {
    }

    /**
     * Prefilled into the user field in onCreateView; a null name leaves the field empty.
     */
    public String userName;
    public LoginDialogListener listener;
    /**
     * Kept as fields because onClick reads them after onCreateView has bound them.
     */
    public EditText userEdit;
    public EditText passwordEdit;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public static LoginDialogFragment newInstance(String userName, LoginDialogListener listener) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.userName = userName;
        fragment.listener = listener;
        return fragment;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.FeralNetUI_PublicName);
        View view = inflater.inflate(R.layout.fragment_feral_login, container, false);
        userEdit = (EditText) view.findViewById(R.id.editLoginUser);
        passwordEdit = (EditText) view.findViewById(R.id.editLoginPassword);
        userEdit.setText(userName);
        view.findViewById(R.id.btnLoginOK).setOnClickListener(this);
        view.findViewById(R.id.btnLoginCancel).setOnClickListener(this);
        return view;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onClick(View v) {
        // Any other click, which here is Cancel, goes straight to dismiss.
        if (v.getId() == R.id.btnLoginOK) {
            String user = userEdit.getText().toString();
            // The pregame shows its progress state until onFeralNetLoginResult arrives.
            if (listener instanceof PregameDialogFragment) {
                PregameDialogFragment pregame = (PregameDialogFragment) listener;
                // The pregame is updated before the activity is asked to log in, so its fields
                // already hold the typed name when feralNetLogin runs.
                pregame.loggingIn = true;
                pregame.userName = user;
                pregame.setLoginState(3);
            }
            ((FeralGameActivity) getActivity()).feralNetLogin(user, passwordEdit.getText().toString());
        }
        dismiss();
    }
}
