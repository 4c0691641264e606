/*
 * Lets the user type a comment about another user and submit it as an abuse report. newInstance
 * stores the reported user's id in the argument bundle. The OK handler reads that id back, takes
 * the typed text, passes both to SendReport and closes the dialog. SendReport builds a request
 * that also carries the current app user's id from the device info singleton. Cancel only closes
 * the dialog.
 */
package com.ralviren.brucha.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralviren.brucha.models.ApiIM;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.gamainmodule.R;

public class ReportFragment extends BaseDialogFragment {

    private EditText reportText;


    /**
     * The id is stored under "UserID" so it survives fragment recreation; the OK handler reads the
     * same key, so both strings must change together.
     */
    public static ReportFragment newInstance(String userId) {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle(1);
        args.putString("UserID", userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_report, null);
        reportText=(EditText) v.findViewById(R.id.report_text);
        TextInputLayout reportTextWrapper=(TextInputLayout) v.findViewById(R.id.report_text_wrapper);
        reportTextWrapper.setHint("Enter a comment");

        TextView titleText=(TextView) v.findViewById(R.id.report_title);
        titleText.setText(Resources.report_abuse);

        Button okButton=(Button) v.findViewById(R.id.ok_button);
        okButton.setText(getResources().getString(android.R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation shows and the dialog closes at once, before any reply arrives,
                // so the request's outcome never reaches the user.
                Snackbar.make(v, Resources.done, Snackbar.LENGTH_SHORT).show();

                SendReport(getArguments().getString("UserID"), reportText.getText().toString());
                dismiss();
            }
        });

        Button cancelButton=(Button) v.findViewById(R.id.cancel_button);
        cancelButton.setText(getResources().getString(android.R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    public void onClick(DialogInterface dialog, View v) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Sends the reported id, the sender's id from the device info, the raw text (which may be
     * empty) and a fixed type of "1"; both listener callbacks are empty, so any reply or error is
     * dropped.
     */
    private void SendReport(String userID, String text) {
        API.prepareRequest("SendReport")
                .putParam("reported_id", userID)
                .putParam("app_user_id", DeviceInfoSingleton.getInstance().getDeviceInfo().user_id)
                .putParam("text", text)
                .putParam("type", "1")
                .execute(new API.ApiListener<ApiIM>() {
                    @Override
                    public void loadComplete(ApiIM result) {

                    }

                    @Override
                    public void loadError(String errorMessage) {

                    }
                });
    }
}
