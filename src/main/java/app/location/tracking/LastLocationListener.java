/*
 * Adapts a Play Services success callback that carries the last known location into a call to
 * LocationRegistrar.onLastLocation. It passes along the registrar, the application context and the
 * preference store given at construction.
 */
package app.location.tracking;

import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Passes the last known location to the registrar
 */
public class LastLocationListener implements OnSuccessListener<Location> {

  public final LocationRegistrar registrar;
  public final Context appContext;
  public final PreferenceStore locationSource;

  public LastLocationListener(final LocationRegistrar registrar, final Context appContext,
    final PreferenceStore locationSource) {
    this.registrar = registrar;
    this.appContext = appContext;
    this.locationSource = locationSource;
  }

  @Override
  public void onSuccess(Location location) {
    // The location may be null, and checkLastLocation then does nothing.
    LocationRegistrar.onLastLocation(registrar, appContext, locationSource, location);
  }
}
