/*
 * Shows a small dialog with two buttons. One opens the name-change dialog and the other opens the
 * password-change dialog, and this dialog closes after either choice.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralviren.brucha.registration.Resources;
import com.gamainmodule.R;

public class ProfileFragment extends BaseFragment{
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set in onCreate so the untitled dialog style applies before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment_layout, null);

        TextView textView = (TextView)rootView.findViewById(R.id.profile_title);
        // The title and the name button below both use the edit_your_profile text.
        textView.setText(Resources.edit_your_profile);

        Button changeNameButton = (Button)rootView.findViewById(R.id.button_change_name);
        changeNameButton.setText(Resources.edit_your_profile);
        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next dialog is shown through the fragment manager before this one is
                // dismissed, so it is not lost when this dialog closes.
                new ChangeNameFragment().show(getFragmentManager(), "");
                dismiss();
            }
        });

        Button changePassButton = (Button)rootView.findViewById(R.id.button_change_pass);
        changePassButton.setText(Resources.change_password);
        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password dialog is opened the same way, and then this dialog closes.
                new ChangePassFragment().show(getFragmentManager(), "");
                dismiss();
            }
        });
        return rootView;
    }
}
