/*
 * Dialog fragment whose settings view currently offers a text-to-speech switch. It reads the
 * stored TTS state through SettingsManager, shows it on the switch, then attaches a listener. On
 * each toggle the listener updates the state, broadcasts ttsAction and stores the new value. The
 * enums define the states that SettingsManager saves by name. checkCam records whether front and
 * back cameras exist.
 */
package com.ralviren.brucha.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralviren.brucha.fragments.BaseDialogFragment;
import com.gamainmodule.R;

public class SettingsDialog extends BaseDialogFragment {

    /**
     * These are intent action strings. A receiver must register for the identical text to get
     * these broadcasts.
     */
    public static final String action = "com.ralviren.Registration.deviceinfo.Rebind";
    public static final String videoAction = "com.ralviren.Registration.deviceinfo.VideoRestart";
    public static final String ttsAction = "com.ralviren.Registration.deviceinfo.TtsRestart";
    public static final String chatAction = "com..ralviren.registration.deviceinfo.chatUpdate";

    private boolean isFrontExist;
    private boolean isBackExist;
    private int frontCamId;
    private int backCamId;
    private Tts ttsState;
    private SwitchCompat ttsToggle;
    private LinearLayout ttsLayout;

    /**
     * SettingsManager stores these constants by name and reads them back with valueOf. Renaming a
     * constant therefore makes previously stored values fail to load.
     */
    public enum Tts {
        TTS_OFF, TTS_ON
    }
    public enum Video {
        VIDEO_OFF, VIDEO_ON
    }
    public enum Volume {
        VOLUME_OFF, VOLUME_ON
    }
    public enum Mic {
        MIC_OFF, MIC_ON
    }
    public enum Chat {
        CHAT_ON, CHAT_TRANSPARENT, CHAT_HALF_TRANSPARENT
    }
    public enum Camera {
        CAMERA_OFF, CAMERA_BACK, CAMERA_FRONT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This shows the dialog without a title bar, using the given theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View windowSettings = inflater.inflate(R.layout.settings, null);
        TextView title = (TextView) windowSettings.findViewById(R.id.settings_title);
        title.setText(Resources.settings);
        // The camera flags only ever change from false to true. This call sets them each time the
        // view is built.
        checkCam();
        ttsLayout = (LinearLayout) windowSettings.findViewById(R.id.tts_layout);
        TextView ttsLabel = (TextView) windowSettings.findViewById(R.id.ttsLabel);
        ttsLabel.setText(Resources.text_to_speech);
        ttsState = SettingsManager.getTtsSettings(getActivity());
        ttsToggle = (SwitchCompat) windowSettings.findViewById(R.id.tts_switch);
        // The stored state is shown before the listener is attached, so opening the dialog sends
        // nothing and stores nothing.
        apllyState();
        ttsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both branches send the same ttsAction intent with no extras. The new state is
                // not in the intent and is only written to storage.
                if (isChecked) {
                    ttsState = Tts.TTS_ON;
                    Intent i = new Intent(ttsAction);
                    getActivity().sendBroadcast(i);
                    SettingsManager.storageTtsSetting(getActivity(), ttsState);
                } else {
                    ttsState = Tts.TTS_OFF;
                    Intent i = new Intent(ttsAction);
                    getActivity().sendBroadcast(i);
                    SettingsManager.storageTtsSetting(getActivity(), ttsState);
                }
            }
        });

        return windowSettings;
    }


    /**
     * This only delegates to changeTts. It must run after ttsToggle has been looked up.
     */
    private void apllyState() {
        changeTts();

    }

    private void checkCam() {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        // Each camera index is checked. A device with no cameras leaves both flags false.
        for(int i = 0; i < cameraCount; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if(cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                isFrontExist = true;
            }
            if(cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                isBackExist = true;
            }
        }

    }

    /**
     * Any state other than TTS_ON, including null, leaves the switch unchecked.
     */
    private void changeTts() {
        if (ttsState == Tts.TTS_ON) {
            ttsToggle.setChecked(true);
        } else {
            ttsToggle.setChecked(false);
        }
    }

}
