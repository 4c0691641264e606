/*
 * Shows a dialog with the camera-off text and two buttons: one replaces it with a
 * ChooseCamFragment, the other just closes it.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.registration.Resources;

/**
 * Tells that the camera is off, with a way to turn it on or to skip.
 */
public class HelpFragment extends BaseDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, null);
        ((TextView) rootView.findViewById(R.id.help_text)).setText(Resources.webcam_off_informer);

        Button turnCamOn = (Button) rootView.findViewById(R.id.turn_cam_on);
        turnCamOn.setText(Resources.turn_cam_on);
        turnCamOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCamFragment fragment = new ChooseCamFragment();
                // Not cancelable, so back and touches outside do not close the source chooser; the
                // user leaves it through a source button or skip.
                fragment.setCancelable(false);
                // The chooser is shown through this dialog's fragment manager before this dialog
                // is dismissed.
                fragment.show(getFragmentManager(), "ChooseCameraFragment");
                dismiss();
            }
        });

        Button skip = (Button) rootView.findViewById(R.id.skip);
        skip.setText(Resources.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip closes the dialog and does nothing else.
                dismiss();
            }
        });
        return rootView;
    }
}
