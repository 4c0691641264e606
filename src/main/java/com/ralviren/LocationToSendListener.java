/*
 * Reports the device's position once. Registered with a LocationManager, it takes the first fix
 * given to onLocationChanged, unregisters itself from that same manager, and posts the latitude
 * and longitude with the given user id to the server's UpdateUserLocation method. The other
 * LocationListener callbacks do nothing.
 */
package com.ralviren;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ralviren.brucha.registration.API;

/**
 * Sends the first location fix it gets to the server, then stops listening.
 */
public class LocationToSendListener implements LocationListener {
    private final String userId;
    private final LocationManager locationManager;
    private boolean sent;

    public LocationToSendListener(Context context, String userId, LocationManager locationManager) {
        this.userId = userId;
        this.locationManager = locationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any later call returns here, so each listener makes at most one request.
        if (sent) return;
        sent = true;
        locationManager.removeUpdates(this);
        // No listener is passed, so the server's answer and any failure are ignored.
        API.prepareRequest("UpdateUserLocation")
                .putParam("user_id", userId)
                .putParam("latitude", String.valueOf(location.getLatitude()))
                .putParam("longitude", String.valueOf(location.getLongitude()))
                .execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
