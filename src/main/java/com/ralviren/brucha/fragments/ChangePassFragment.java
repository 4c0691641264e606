/*
 * Shows the old and new password fields with an error line. A press checks that the new password
 * is not empty, then sends both to ChangePassword. The numeric error code in the answer decides
 * whether the dialog closes or one of the two messages is shown.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;

/**
 * Changes the user's password on the server: old_pass_error when the server refuses the old one,
 * new_pass_error for an empty new one.
 */
public class ChangePassFragment extends BaseDialogFragment {
    /**
     * Gson fills error from the answer's "error" field, and API picks this class from the
     * listener's type argument below. A missing field leaves the value at 0.
     */
    static class Result {
        int error;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_pass, null);
        final EditText oldPassword = (EditText) rootView.findViewById(R.id.old_password);
        oldPassword.setHint(Resources.old_password);
        final EditText newPassword = (EditText) rootView.findViewById(R.id.new_password);
        newPassword.setHint(Resources.new_pass);
        final TextView error = (TextView) rootView.findViewById(R.id.pass_error);
        Button go = (Button) rootView.findViewById(R.id.go);
        go.setText(Resources.change_password);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on the text as typed, without trimming, so a new password made of
                // spaces is still sent; the old password is sent even when it is empty.
                if (newPassword.getText().toString().isEmpty()) {
                    error.setText(Resources.new_pass_error);
                    return;
                }
                API.prepareRequest("ChangePassword")
                        .putParam("old_password", oldPassword.getText().toString())
                        .putParam("new_password", newPassword.getText().toString())
                        .execute(new API.ApiListener<Result>() {
                            @Override
                            public void loadComplete(Result result) {
                                // Code 0 closes the dialog and 1 blames the old password. Any
                                // other value, for example 2 or -1, shows the new-password
                                // message.
                                if (result.error == 0) {
                                    dismiss();
                                } else if (result.error == 1) {
                                    error.setText(Resources.old_pass_error);
                                } else {
                                    error.setText(Resources.new_pass_error);
                                }
                            }

                            // Network or parse failures show nothing and leave the error line as
                            // it was.
                            @Override
                            public void loadError(String errorMessage) {
                            }
                        });
            }
        });
        return rootView;
    }
}
