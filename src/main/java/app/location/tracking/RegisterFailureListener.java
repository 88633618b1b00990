/*
 * When a location registration task fails, clears the registered flag in MonitorRegistrar so that
 * no active registration is assumed.
 */
package app.location.tracking;

import app.location.journey.MonitorRegistrar;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public class RegisterFailureListener implements OnFailureListener {
  public RegisterFailureListener(LocationRegistrar registrar) {
  }

  @Override
  public void onFailure(@NonNull final Exception e) {
          final String tag = LocationRegistrar.getTag();
          final String message = "register: onFailure: " + e.getMessage();
    MonitorRegistrar.setLocationRegistered(false);
  }
}
