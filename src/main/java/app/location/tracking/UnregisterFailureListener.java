/*
 * Clears MonitorRegistrar's registered flag when an unregister task fails, the same outcome as a
 * successful unregister, so tracking is then treated as not registered.
 */
package app.location.tracking;

import app.location.journey.MonitorRegistrar;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public class UnregisterFailureListener implements OnFailureListener {
  public UnregisterFailureListener(LocationRegistrar registrar) {
  }

  @Override
  public void onFailure(@NonNull final Exception e) {
          final String tag = LocationRegistrar.getTag();
          final String message = "unregister: onFailure: " + e.getMessage();
    MonitorRegistrar.setLocationRegistered(false);
  }
}
