/*
 * Asks in a single request for only those of the given permissions not yet granted; if all are
 * already held, nothing is asked.
 */
package com.jalvono.GiSuite;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtility {

    /**
     * Request code that comes back in the activity's onRequestPermissionsResult, to tell this
     * request apart.
     */
    public static final int LOCATION_PERMISSION = 102;

    public static void checkPermissionslocation(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), LOCATION_PERMISSION);
        }
    }
}
