/*
 * Takes one snapshot of the battery from the sticky ACTION_BATTERY_CHANGED broadcast and packs
 * health, a charge-state code, voltage, level and temperature into a ContainerDeviceEvent. The
 * event is stamped with the current time and the device's current UTC offset from DateUtils.
 * Missing extras become -1, or 0 for the charge-state code, and readings are logged only when
 * present.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import static app.text.StringHelper.startBuilder;
import static app.text.StringHelper.logValue;

public class BatteryReader {

    /**
     * Passing a null receiver returns the last sticky battery intent without registering anything,
     * so nothing needs unregistering afterwards.
     */
    @WorkerThread
    public static ContainerDeviceEvent readBatteryEvent(@NonNull Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // With no sticky intent every reading is -1 and the temperature -1.0, but the timestamp
        // and offset are still real.
        if (batteryStatus == null) {
            return new ContainerDeviceEvent(-1,-1,-1,-1, -1.0, System.currentTimeMillis(), DateUtils.getTimeZoneOffset());
        }

        int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        // The other charge-state codes are 0 for an unknown or unrecognised status, 4 discharging,
        // 5 not charging and 6 full.
        int intStateOfCharge = 0;

        // Charging: 1 = USB, 2 = wireless, 3 = any other source
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                intStateOfCharge = 3;
                // The code starts at 3 and only USB or wireless overrides it; a missing plug extra
                // defaults to AC, so it also yields 3.
                final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
                switch (chargePlug) {
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        intStateOfCharge = 1;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        intStateOfCharge = 2;
                        break;
                }
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                intStateOfCharge = 4;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                intStateOfCharge = 5;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                intStateOfCharge = 6;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                intStateOfCharge = 0;
                break;
        }

        int voltageMilliVolts = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        if (voltageMilliVolts > 0) {
            // Integer division truncates, so 4213 becomes 4; a missing or non-positive reading is
            // kept as read, so -1 passes through.
            voltageMilliVolts = voltageMilliVolts / 1000;
            logValue("getVoltage: ", voltageMilliVolts);
        }

        // Stored as read, and -1 when the extra is absent; only present values are logged.
        int intPercentageRemaining = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (intPercentageRemaining > -1) {
            logValue("getPercentage: ", intPercentageRemaining);
        }

        // Reported in tenths of a degree Celsius
        int rawTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        double celsius = -1;
        // Every present reading is scaled; for example, 305 becomes 30.5. A missing extra
        // leaves the -1 default.
        if (rawTemperature != Integer.MIN_VALUE) {
            celsius = rawTemperature / 10.0;
        }


        long timestamp = System.currentTimeMillis();

        // The argument order matters: health, charge-state code, voltage, level, temperature,
        // time, offset.
        ContainerDeviceEvent containerDeviceEvent = new ContainerDeviceEvent(health, intStateOfCharge, voltageMilliVolts, intPercentageRemaining, celsius, timestamp, DateUtils.getTimeZoneOffset());

        startBuilder("prepareBatteryEvent: containerDeviceEvent: ").append(containerDeviceEvent.toString()).toString();

        return containerDeviceEvent;
    }
}
