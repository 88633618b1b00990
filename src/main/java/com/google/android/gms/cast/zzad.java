/*
 * Reacts to the end of a Void task on a CastRemoteDisplayLocalService. On failure it passes an
 * error message to the service's access$2600 and, when zzby holds a Callbacks object, reports a
 * Status built from code 2202. On success it passes a shorter message. Both outcomes end with a
 * call to access$4400 with null.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Handles completion of stopping the remote display.
 */
final class zzad implements OnCompleteListener<Void> {

  private final CastRemoteDisplayLocalService zzco;

  zzad(final CastRemoteDisplayLocalService service) {
    zzco = service;
  }

  @Override public final void onComplete(@NonNull final Task<Void> task) {
    if (!task.isSuccessful()) {
      CastRemoteDisplayLocalService.access$2600(zzco,
          "Unable to stop the remote display, result unsuccessful");
      // Callbacks are optional: with none held, the failure only reaches access$2600.
      if (zzco.zzby.get() != null) {
        final CastRemoteDisplayLocalService.Callbacks callbacks =
            (CastRemoteDisplayLocalService.Callbacks) zzco.zzby.get();
        final Status status = new Status(2202);
        callbacks.onRemoteDisplaySessionError(status);
      }
    } else {
      CastRemoteDisplayLocalService.access$2600(zzco, "remote display stopped");
    }

    CastRemoteDisplayLocalService.access$4400(zzco, null);
  }
}
