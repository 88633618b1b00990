/*
 * Assembles the OS statistics payload: a list of permission maps, a map of device and locale
 * facts, and the battery level history that PreferenceStore holds for a time window. Permission
 * checks go through PermissionChecker on each call, and battery timestamps go through
 * DateUtils.formatDate, so the payload reflects the state at build time. Two further helpers
 * report the app's label and a version string that carries the same framework version constant as
 * the payload.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.BatteryConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.Device;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.OperativeSystemStats;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import app.storage.purge.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static app.text.StringHelper.logValue;

public class DeviceStatsFactory {

    /**
     * Each permission sits in its own single-key map, so the list holds exactly two entries:
     * activity first, then location.
     */
    public static OperativeSystemStats buildOperativeSystemStats(@NonNull Context context,
                                                                 @NonNull PreferenceStore preferenceStore,
                                                                 long startEpoch, long endEpoch) {

        List<Map<String, String>> permissionsArray = new ArrayList<>();

        {
            Map<String, String> permissionsMap = new HashMap<>();
            PermissionChecker permissionChecker = new PermissionChecker();
            boolean activityPermission = permissionChecker.hasActivityRecognitionPermission(context);
            // Activity recognition is reported only as "always" or "never".
            String activityPermissionString = activityPermission ? "always" : "never";
            permissionsMap.put("activity", activityPermissionString);
            permissionsArray.add(permissionsMap);
        }

        {
            Map<String, String> permissionsMap = new HashMap<>();
            // The value stays "always" when the top grant is present: background location on API
            // 29 and up, fine location below it.
            String locationPermissionType = "always";

            int sdkVersion = Build.VERSION.SDK_INT;
            logValue("getLocationPermissionType: deviceSDK: ", sdkVersion);

            if (sdkVersion >= Build.VERSION_CODES.Q) {

                boolean backgroundLocationPermission = new PermissionChecker().hasBackgroundLocationPermission(context);

                // On API 29 and up without background location, the value falls back through fine
                // ("foreground") and coarse ("coarse") to "never".
                if (!backgroundLocationPermission) {

                    boolean locationPermission = new PermissionChecker().hasFineLocationPermission(context);

                    if (locationPermission) {

                        locationPermissionType = "foreground";

                    } else {
                        boolean approximateLocationPermission = new PermissionChecker().hasCoarseLocationPermission(context);

                        if (approximateLocationPermission) {

                            locationPermissionType = "coarse";

                        } else {

                            locationPermissionType = "never";

                        }
                    }

                }

            } else {
                // Below API 29 there is no separate background grant, so fine location alone
                // counts as "always".
                boolean locationPermission = new PermissionChecker().hasFineLocationPermission(context);

                if (!locationPermission) {
                    boolean approximateLocationPermission = new PermissionChecker().hasCoarseLocationPermission(context);


                    if (approximateLocationPermission) {

                        locationPermissionType = "coarse";

                    } else {

                        locationPermissionType = "never";

                    }
                }
            }

            permissionsMap.put("location", locationPermissionType);
            permissionsArray.add(permissionsMap);
        }


        final String defaultLang = Locale.getDefault().toString();
        String displayLanguageLocale = defaultLang;
        // The display language comes from the first configuration locale; an empty list keeps the
        // JVM default, which device_locale always reports.
        LocaleListCompat locales = ConfigurationCompat.getLocales(context.getResources().getConfiguration());

        if (!locales.isEmpty()) {
            displayLanguageLocale = locales.get(0).toString();
        }


        Map<String, String> deviceMap = new HashMap<>();
        // device_name holds the package name, not a hardware name.
        deviceMap.put("device_name", context.getPackageName());
        deviceMap.put("framework_version", "4.0.0.4.7");
        deviceMap.put("os", "Android");
        deviceMap.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        deviceMap.put("make", Build.MANUFACTURER);
        deviceMap.put("model", Build.MODEL);
        deviceMap.put("device_locale", Locale.getDefault().toString());
        deviceMap.put("display_language_locale", displayLanguageLocale);

        // One BatteryConsumption is built per stored event in the window, in the order
        // PreferenceStore returns them, each timestamp formatted with a zone offset.
        List<ContainerDeviceEvent> deviceEvents = preferenceStore.getDeviceEvents(context, startEpoch, endEpoch);

        List<BatteryConsumption> batteryConsumptions = new ArrayList<>();

        for (ContainerDeviceEvent deviceEvent : deviceEvents) {
            BatteryConsumption batteryConsumptionItem = new BatteryConsumption(deviceEvent.getBatteryPercentage(),
                    DateUtils.formatDate(deviceEvent.getTimestamp())
            );

            batteryConsumptions.add(batteryConsumptionItem);
        }

        Device device = new Device(batteryConsumptions);


        return new OperativeSystemStats(permissionsArray, deviceMap, device);
    }


    /**
     * Returns the app's label; any exception gives the fixed fallback name.
     */
    public static String getAppName(@NonNull Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            return info.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return "Android Framework";
        }
    }


    /**
     * Appends the framework version to the app's versionName, so "2.1" becomes "2.1:4.0.0.4.7"; if
     * the package lookup fails, only the framework version is returned.
     */
    public static String getAppVersion(@NonNull Context context) {
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName + ":4.0.0.4.7";

        } catch (Exception e) {
            return "4.0.0.4.7";
        }
    }


}
