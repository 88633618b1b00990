/*
 * Holds at most one static wake lock that turns the screen on and keeps the device fully awake
 * until release.
 */
package com.bratebex.listen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Manages a {@link PowerManager.WakeLock} to keep the device awake.
 */
public class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // A previous lock is released first, so repeated acquire calls never stack locks.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Aim Alarm WakeLocker");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();

        // Cleared so a later release or acquire skips releasing it again.
        wakeLock = null;
    }
}
