/*
 * Reads the current battery event from the device and passes it to the preference store to be
 * saved. It is marked to run on a worker thread rather than the main thread.
 */
package app.location.worker;

import app.device.BatteryReader;
import app.storage.purge.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Reads the current device event and stores it
 */
public class WorkerLocationTask {

  @WorkerThread
  public void run(@NonNull final Context context, @NonNull final PreferenceStore locationSource) {
    locationSource.storeDeviceEvent(context, BatteryReader.readBatteryEvent(context));
  }
}
