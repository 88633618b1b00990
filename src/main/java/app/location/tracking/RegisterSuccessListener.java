/*
 * Sets the registered flag in MonitorRegistrar to true once a location registration task succeeds.
 */
package app.location.tracking;

import app.location.journey.MonitorRegistrar;

import com.google.android.gms.tasks.OnSuccessListener;

public class RegisterSuccessListener implements OnSuccessListener<Void> {
  public RegisterSuccessListener(LocationRegistrar registrar) {
  }

  @Override
  public void onSuccess(Void result) {
          final String tag = LocationRegistrar.getTag();
    MonitorRegistrar.setLocationRegistered(true);
  }
}
