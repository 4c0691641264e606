/*
 * Tells whether a package is installed by asking the PackageManager for its info and catching the
 * not-found case.
 */
package com.ralviren.market.system;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether a package is installed on this device.
 */
public class IsPackageInstalled {
    private final Context context;

    public IsPackageInstalled(Context context) {
        this.context = context;
    }

    public boolean check(String packageName) {
        try {
            // The returned info is discarded: only whether the lookup throws decides the result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
