package app.monitor.activity;

import app.device.PermissionChecker;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.receiver.ActivityTransitionReceiver;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers for activity transitions (entering and leaving each activity), delivered to
 * {@link ActivityTransitionReceiver}.
 */
public class ActivityTransitionManager {

  /**
   * Cached so registering and removing the updates use the same PendingIntent.
   */
  public static PendingIntent pendingIntent;
  /**
   * Set once the platform confirms the registration, cleared when the updates are removed.
   */
  public static final AtomicBoolean registered = new AtomicBoolean();

  public static final ExecutorService LISTENER_EXECUTOR = Executors.newSingleThreadExecutor();

  public static final int[] ACTIVITIES = new int[]{
    DetectedActivity.IN_VEHICLE,
    DetectedActivity.ON_BICYCLE,
    DetectedActivity.RUNNING,
    DetectedActivity.STILL,
    DetectedActivity.WALKING
  };

  public final PendingIntent getPendingIntent(@NonNull final Context context) {
    if(pendingIntent == null) {
      final Intent intent = new Intent(context, ActivityTransitionReceiver.class);
      intent.setAction("com.example.action.process.activity");
      intent.setPackage(context.getPackageName());
      pendingIntent = PendingIntent.getBroadcast(context, 92, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
    return pendingIntent;
  }

  @SuppressLint("MissingPermission")
  public void registerUpdates(@NonNull final Context context) {
    if(!new PermissionChecker().hasActivityRecognitionPermission(context)) {
      return;
    }
    final List<ActivityTransition> transitions = new ArrayList<>();
    for (final int activity : ACTIVITIES) {
      transitions.add(new ActivityTransition.Builder().setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
      transitions.add(new ActivityTransition.Builder().setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
    }
    ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), getPendingIntent(context))
      .addOnSuccessListener(LISTENER_EXECUTOR, new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void result) {
          registered.set(true);
        }
      })
      .addOnFailureListener(LISTENER_EXECUTOR, new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          registered.set(false);
        }
      });
  }
}
