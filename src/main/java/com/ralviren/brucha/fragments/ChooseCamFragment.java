/*
 * Builds a dialog with one button for each camera the media library reports, then a microphone
 * button, then a skip button that closes the dialog and changes nothing. A source button stores
 * the chosen front or back camera in the settings, asks the FragmentActivity to switch to that
 * source by index, and closes the dialog.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * Lets the user choose the stream's source: each camera there is, the microphone alone (the index
 * after the last camera), or nothing.
 */
public class ChooseCamFragment extends BaseDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_cam, null);
        ((TextView) rootView.findViewById(R.id.choose_title)).setText(Resources.choose_video_source);
        LinearLayout sources = (LinearLayout) rootView.findViewById(R.id.sources);

        // The loop index is the camera's position in this array, and switchCamera gets that same
        // index.
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        for (int i = 0; i < cameras.length; i++) {
            final boolean front = cameras[i].frontFacing;
            addSource(sources, front ? Resources.front_camera : Resources.back_camera, i, front ? SettingsDialog.Camera.CAMERA_FRONT : SettingsDialog.Camera.CAMERA_BACK);
        }
        // With two cameras the buttons get 0 and 1 and the microphone gets 2; with no cameras the
        // microphone gets 0. Passing null keeps the saved camera setting as it was.
        addSource(sources, Resources.microphone, cameras.length, null);

        Button skip = (Button) rootView.findViewById(R.id.skip);
        skip.setText(Resources.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    private void addSource(LinearLayout sources, String text, final int index, final SettingsDialog.Camera camera) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    SettingsManager.storageCameraSetting(getActivity(), camera);
                }
                ((FragmentActivity) getActivity()).switchCamera(index);
                dismiss();
            }
        });
        sources.addView(button);
    }
}
