/*
 * A broadcast receiver with the public no-argument constructor the platform needs to instantiate
 * it.
 */
package com.ralviren.brucha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartReceiver extends BroadcastReceiver {
    public StartReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
