/*
 * Runs as a bound service that listens for GCM RECEIVE broadcasts from creation until destruction,
 * turns each one's extras into a JSON string and hands it to MessageRecive. That method schedules
 * onUpdate on the main thread for the listener that a bound client set through LocalBinder. It
 * then posts a notification whose tap opens the app's launch activity with the partner's ids in a
 * "push" bundle.
 */
package com.ralviren.brucha.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.gamainmodule.R;
import com.ralviren.gcm.GcmListener;
import com.ralviren.gcm.GcmUiUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM messages while the app runs: the current screen is told to update, and a
 * notification opens the app with the "push" bundle of the chat partner.
 */
public class GCMService extends Service implements GcmListener {
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private final IBinder binder = new LocalBinder();
    /**
     * Tied to the main looper, so onUpdate runs on the UI thread whichever thread calls
     * MessageRecive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GcmUiUpdateListener listener;

    /**
     * A GCM message carries its data as the intent's extras; they reach MessageRecive as JSON.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject message = new JSONObject();
            Bundle extras = intent.getExtras();
            try {
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Each value is stored as its string form, so numbers or booleans in the
                        // extras arrive as text.
                        message.put(key, String.valueOf(extras.get(key)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is called even when there are no extras, with "{}", so the listener is still
            // updated.
            MessageRecive(message.toString());
        }
    };

    public class LocalBinder extends Binder {
        public GCMService getService() {
            return GCMService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so messages are seen only while the
        // service exists.
        registerReceiver(receiver, new IntentFilter(RECEIVE_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(GcmUiUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void MessageRecive(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when it is posted, so a
                // listener set to null in between gets no call.
                if (listener != null) listener.onUpdate();
            }
        });
        // The update is posted before parsing, so the screen refreshes even when the message is
        // not valid JSON.
        try {
            JSONObject push = new JSONObject(message);
            Bundle bundle = new Bundle();
            bundle.putString("receiver_device_id", push.optString("receiver_device_id"));
            bundle.putString("receiver_id", push.optString("receiver_id"));
            bundle.putString("name", push.optString("name"));
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.putExtra("push", bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT makes the notifications share one
            // PendingIntent, whose extras are replaced by the latest push.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The fixed id 1 makes a new message replace the notification shown before. optString
            // gives an empty title or text when a field is missing.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_chat)
                    .setContentTitle(push.optString("name"))
                    .setContentText(push.optString("message"))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
