/*
 * Records the time of each broadcast received, in milliseconds, alongside the user id supplied at
 * construction.
 */
package com.ralviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingReceiver extends BroadcastReceiver {
    String userId;
    /**
     * Zero until the first broadcast arrives.
     */
    long lastTime = 0;

    public PingReceiver(String userId) {
        super();
        this.userId = userId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (lastTime + 30000 < System.currentTimeMillis()) {
        }
        lastTime = System.currentTimeMillis();
    }

}
