/*
 * Takes a one-time snapshot of the device position when constructed and never updates it.
 * canGetLocation reports whether the GPS or network provider was enabled, which can be true even
 * when no fix was found; in that case both coordinates read 0.0. showSettingsAlert offers to open
 * the system location settings.
 */
package com.jalvono.GiSuite.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class GPSTracker {

    private final Context mContext;
    /**
     * True once any checked provider is enabled, whether or not it had a last position.
     */
    private boolean canGetLocation = false;
    private Location location;

    // Reads the last position of the GPS provider, or else of the network provider, whichever is on.
    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Disabled providers are skipped. An enabled GPS provider with no last fix falls
            // through to the network provider, and a non-null result ends the loop, so GPS wins
            // when both have a fix.
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    // Without the location permission the read throws; the exception is only
                    // logged, and location stays null.
                    e.printStackTrace();
                }
                if (location != null) {
                    break;
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    // May be called off the main thread (from the page's JavaScript); the dialog is shown on the main thread.
    public void showSettingsAlert() {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("GPS settings");
                alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
                alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.setNegativeButton("Cancel", null);
                alertDialog.show();
            }
        });
    }
}
