/*
 * Reports which runtime permissions the app holds, with each check going through
 * ContextCompat.checkSelfPermission against the calling context. The location checks are combined
 * by API level into location and geofence decisions, and DeviceStatsFactory builds its permission
 * report from these checks.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import static app.text.StringHelper.logValue;

public class PermissionChecker {

    /**
     * Apps targeting API 28 on an API 29+ device, or targeting API 29+, need the platform
     * activity recognition permission; otherwise the Play Services one is checked.
     */
    public boolean hasActivityRecognitionPermission(@NonNull Context context) {

        boolean activityRecognitionPermission = false;

        // Get the API level the app targets.
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        logValue("checkActivityTransitionPermission: targetSDK: ", targetSdkVersion);

        // Get the API level of the device your app is running on.
        int deviceSdkVersion = Build.VERSION.SDK_INT;
        logValue("checkActivityTransitionPermission: deviceSDK: ", deviceSdkVersion);

        if (targetSdkVersion == Build.VERSION_CODES.P && deviceSdkVersion >= Build.VERSION_CODES.Q) {

            activityRecognitionPermission = (ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED);

        } else if (targetSdkVersion >= Build.VERSION_CODES.Q) {

            // Targets of API 29 and up use the platform permission whatever the device level.
            activityRecognitionPermission = (ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED);

        } else {

            // Reached for targets below API 28, and for API 28 targets running below API 29.
            activityRecognitionPermission = (ContextCompat.checkSelfPermission(context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED);

        }

        return activityRecognitionPermission;
    }

    public boolean hasFineLocationPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either fine or coarse location is enough.
     */
    public boolean hasLocationPermission(@NonNull Context context) {
        return hasFineLocationPermission(context) || hasCoarseLocationPermission(context);
    }

    public boolean hasCoarseLocationPermission(@NonNull Context context) {
        return (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * This permission exists only from API 29, so hasGeofencePermission checks it only on such
     * devices.
     */
    public final boolean hasBackgroundLocationPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 29, only background location grants geofencing; below it, fine location is required
     * and coarse alone gives false.
     */
    public boolean hasGeofencePermission(@NonNull Context context) {

        boolean geofencePermission;

        int sdkVersion = Build.VERSION.SDK_INT;
        logValue("checkGeofencePermission: deviceSDK: ", sdkVersion);

        if (sdkVersion >= Build.VERSION_CODES.Q) {

            geofencePermission = (hasBackgroundLocationPermission(context));

        } else {

            geofencePermission = (hasFineLocationPermission(context));

        }

        return geofencePermission;
    }

}
