package app.monitor.activity;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Clears the registered flag once the platform confirms the transition updates were removed.
 */
public class ActivityUnregisterSuccessListener implements OnSuccessListener<Void> {
  public ActivityUnregisterSuccessListener(ActivityTransitionManager manager) {
  }

  @Override
  public void onSuccess(Void result) {
    ActivityTransitionManager.registered.set(false);
  }
}
