package app.monitor.activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The registered flag is cleared even when removing the transition updates fails, the same as on
 * success.
 */
public class ActivityUnregisterFailureListener implements OnFailureListener {
  public ActivityUnregisterFailureListener(ActivityTransitionManager manager) {
  }

  @Override
  public void onFailure(@NonNull final Exception e) {
    ActivityTransitionManager.registered.set(false);
  }
}
