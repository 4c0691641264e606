/*
 * Runs a "Registration" request as soon as the activity is created and waits for its answer. A
 * successful answer is parsed twice from the same JSON: once into DeviceInfo, which is stored in
 * DeviceInfoSingleton, and once into ResModel, whose maintext becomes the app's texts. Only after
 * both are stored does it start the app's own OPEN_ACTION activity and finish. A failed request
 * shows a dialog that cannot be dismissed and whose only button sends a new request.
 */
package com.ralviren.brucha.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.gamainmodule.R;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The app's start: registers the device, keeps its DeviceInfo, loads the UI texts, then opens the
 * app's main activity (the one answering OPEN_ACTION) with this activity's extras, and finishes.
 */
public class RegistrationActivity extends AnalyticsActivity {
    public static final String OPEN_ACTION = "com.ralviren.brucha.OPEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register();
    }

    private void register() {
        API.Builder builder = API.prepareRequest("Registration");
        // The RegisterInfo parameters pass through Resources.initMap before they become request
        // parameters, one putParam per map entry.
        for (Map.Entry<String, String> param : Resources.getInstance().initMap(new RegisterInfo(this).getMapParams()).entrySet()) {
            builder.putParam(param.getKey(), param.getValue());
        }
        try {
            // If the package lookup fails, the stack trace is printed and the request is sent
            // without app_version.
            builder.putParam("app_version", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.execute(new API.JsonResult() {
            @Override
            public void loadComplete(String json) {
                Gson gson = new Gson();
                DeviceInfoSingleton.getInstance().setDeviceInfo(gson.fromJson(json, DeviceInfo.class));
                Resources.getInstance().setResources(gson.fromJson(json, ResModel.class).maintext);
                // setPackage keeps the action from being resolved by any other app's activity.
                Intent intent = new Intent(OPEN_ACTION).setPackage(getPackageName());
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                // finish() takes this activity off the stack, so Back from the opened screen does
                // not return here.
                finish();
            }

            @Override
            public void loadError(String error) {
                new AlertDialog.Builder(RegistrationActivity.this)
                        .setMessage(R.string.no_connection)
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry builds and executes a whole new request, so a later
                                // failure shows a new dialog in the same way.
                                register();
                            }
                        })
                        .show();
            }
        });
    }
}
