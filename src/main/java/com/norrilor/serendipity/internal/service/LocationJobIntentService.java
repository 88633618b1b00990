package com.norrilor.serendipity.internal.service;

import app.location.journey.LocationProcessor;
import app.location.worker.WorkerLocationTask;
import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Processes the batched locations (visits, journeys, slates) once enough are pending, and samples
 * the battery with each batch. Only for a registered framework whose user consented.
 */
public class LocationJobIntentService extends JobIntentService {

    public static final int JOB_ID = 7401;

    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        enqueueWork(context, LocationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final PreferenceStore store = new PreferenceStore(this);
        if (store.isFrameworkRegistered() && store.isUserConsentGranted()) {
            new LocationProcessor(getApplicationContext(), store).processLocations();
            new WorkerLocationTask().run(getApplicationContext(), store);
        }
    }
}
