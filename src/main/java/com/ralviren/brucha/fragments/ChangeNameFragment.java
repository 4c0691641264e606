/*
 * Shows a dialog with one name field and a button. Pressing the button trims the text and sends
 * ChangeUserName. Only after the server answers with success does it store the name in the device
 * info, set the welcome title and close the dialog.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gamainmodule.R;
import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;

/**
 * Renames the user on the server, then in DeviceInfo and in the welcome title. A blank name is
 * not sent.
 */
public class ChangeNameFragment extends BaseDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_name, null);
        final EditText newName = (EditText) rootView.findViewById(R.id.new_name);
        newName.setHint(Resources.enter_name);
        Button go = (Button) rootView.findViewById(R.id.go);
        go.setText(Resources.go);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed so that spaces alone count as empty, and "  Ann " is sent as
                // "Ann".
                final String name = newName.getText().toString().trim();
                if (name.isEmpty()) return;
                API.prepareRequest("ChangeUserName")
                        .putParam("name", name)
                        .execute(new API.ErrorListener() {
                            @Override
                            public void loadComplete() {
                                DeviceInfoSingleton.getInstance().getDeviceInfo().user_name = name;
                                // The answer can arrive after the dialog has left its activity, so
                                // the title is changed only while an activity is present.
                                FragmentActivity activity = (FragmentActivity) getActivity();
                                if (activity != null) {
                                    activity.setTitle(Resources.welcome + ", " + name + "!", true);
                                    // The title stays editable only for a name made of digits
                                    // alone: "4821" makes it editable, while "Ann" or "Ann2" does
                                    // not.
                                    activity.setTitleEditable(name.matches("[0-9]+"));
                                }
                                dismiss();
                            }

                            // A failed request leaves the dialog open with the text as typed and
                            // shows no error.
                            @Override
                            public void loadError(String errorText) {
                            }
                        });
            }
        });
        return rootView;
    }
}
