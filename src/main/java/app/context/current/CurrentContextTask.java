/*
 * Reports the device's current context, meaning a location label and an activity label, to a
 * listener, or reports an error. It checks two flags in the client's preference store: the
 * framework must be registered and the user must have consented. If both hold, the location label
 * comes from LocationLabelResolver. The activity label is read from user preferences under a key
 * chosen by the last recognised activity code. Both labels are passed to onSuccess as a
 * CurrentContext; otherwise onError receives a reason code and a message.
 */
package app.context.current;

import com.norrilor.serendipity.api.context.CurrentContext;
import com.norrilor.serendipity.api.context.CurrentContextGetError;
import com.norrilor.serendipity.api.context.OnCurrentContextRetrievedListener;

import app.location.tracking.LocationLabelResolver;
import app.storage.purge.PreferenceStore;

public class CurrentContextTask implements Runnable {

  public final SerendipityClient serendipityClient;
  public final OnCurrentContextRetrievedListener listener;

  public CurrentContextTask(
      SerendipityClient serendipityClient, OnCurrentContextRetrievedListener listener) {
    this.serendipityClient = serendipityClient;
    this.listener = listener;
  }

  @Override
  public void run() {
    // Both conditions are required; failing either one drops to the error branch.
    if (serendipityClient.preferences.isFrameworkRegistered()
        && serendipityClient.preferences.isUserConsentGranted()) {
      final String locationLabel = LocationLabelResolver.resolveLocationLabel(serendipityClient.preferences);
      final PreferenceStore preferences = serendipityClient.preferences;
      final String activity;
      // Map the last activity type to its stored hashed label
      switch (preferences.getLastActivityRecognition()) {
        case 0:
          activity = preferences.userPreferences.getString("HASHED_ACTIVITY_AUTOMOTIVE", "unknown");
          break;
        case 1:
          activity = preferences.userPreferences.getString("HASHED_ACTIVITY_CYCLING", "unknown");
          break;
        case 2:
        // Codes 2 and 7 both read the on-foot entry.
        case 7:
          activity = preferences.userPreferences.getString("HASHED_ACTIVITY_ON_FOOT", "unknown");
          break;
        case 3:
          activity = preferences.userPreferences.getString("HASHED_ACTIVITY_STATIONARY", "unknown");
          break;
        case 8:
          activity = preferences.userPreferences.getString("HASHED_ACTIVITY_RUNNING", "unknown");
          break;
        // Any other code reads the key "unknown", which falls back to "unknown" when that key is
        // absent, as every other branch does.
        default:
          activity = preferences.userPreferences.getString("unknown", "unknown");
          break;
      }
      listener.onSuccess(new CurrentContext(locationLabel, activity));
    } else {
      // Consent is checked first, so when the framework is unregistered and consent is also
      // missing, only the consent error is reported.
      if (!serendipityClient.preferences.isUserConsentGranted()) {
          listener.onError(CurrentContextGetError.USER_DID_NOT_CONSENT, "User did not consent");
      } else {
          listener.onError(CurrentContextGetError.INITIALISE_NOT_CALLED, "Initialise not called");
      }
    }
  }
}
