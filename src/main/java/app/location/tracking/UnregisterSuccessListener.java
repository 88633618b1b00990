/*
 * Sets MonitorRegistrar's registered flag to false once the location unregister task completes
 * successfully.
 */
package app.location.tracking;

import app.location.journey.MonitorRegistrar;

import com.google.android.gms.tasks.OnSuccessListener;

public class UnregisterSuccessListener implements OnSuccessListener<Void> {
  public UnregisterSuccessListener(LocationRegistrar registrar) {
  }

  @Override
  public void onSuccess(Void result) {
          final String tag = LocationRegistrar.getTag();
    MonitorRegistrar.setLocationRegistered(false);
  }
}
