package com.norrilor.serendipity.internal.service;

import app.lifecycle.process.LifeCycleProcessor;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Runs the daily lifecycle (analytics, journals, schedules, media opportunities, contextualisation,
 * upload, purge), enqueued by location processing on a new day.
 */
public class LifeCycleJobIntentService extends JobIntentService {

    public static final int JOB_ID = 7402;

    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        enqueueWork(context, LifeCycleJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        new LifeCycleProcessor().processLifeCycle(getApplicationContext());
    }
}
