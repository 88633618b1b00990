/*
 * Uploads one category of stored schedules, chosen by the type given at construction. call() maps
 * types 0 to 3 to four senders that differ only in the storage type they read, the request setter,
 * the endpoint and the payload name. Each sender uses ScheduleCallback to report back to storage
 * and returns false when its list is empty. Types 0 and 3 go to the debug endpoint and types 1 and
 * 2 to core; any other type sends nothing and returns false.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.ScheduleCallback;
import app.network.SyncDispatcher;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Send created Schedules
 */
public class ScheduleTask implements Callable {
    public final SyncDispatcher dispatcher;
    /**
     * Selects the sender in call() and is passed unchanged to getSchedules as the storage
     * category; sendPendingData creates types 1 and 2.
     */
    public final int type;

    public ScheduleTask(@NonNull SyncDispatcher dispatcher, int type) {
        this.dispatcher = dispatcher;
        this.type = type;
    }

    @Override
    public Object call() {
        // For example, type 2 reads getSchedules(context, 2), sets connectivity_schedules and
        // posts payload "connectivity_schedule" to core.
        switch (type) {
            case 0:
                return send();
            case 1:
                return sendSLActivitySchedules();
            case 2:
                return sendSLConnectivitySchedules();
            case 3:
                return sendSLDeviceSchedules();
            default:
                return false;
        }
    }

    /**
     * Type 0: schedules are sent as the generic schedule list to the debug endpoint.
     */
    private boolean send() {
        List<RetrofitSchedule> tracker = dispatcher.storage.getSchedules(dispatcher.context, 0);
        boolean success = false;
        if (ValueUtils.isNotEmpty(tracker)) {
            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            request.setSchedules(tracker);
            final ResultCallback callback = new ScheduleCallback(dispatcher, tracker);
            // Any error from this request is recorded under the name "schedule".
            dispatcher.sendToServiceLayer(request, callback, "debug", "schedule");
            success = true;
        }
        return success;
    }

    /**
     * Type 1: activity schedules go in the activities field to core.
     */
    private boolean sendSLActivitySchedules() {
        List<RetrofitSchedule> activityList = dispatcher.storage.getSchedules(dispatcher.context, 1);
        boolean success = false;
        if (ValueUtils.isNotEmpty(activityList)) {
            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            request.setActivities(activityList);
            // The callback keeps the same list the request carries, so storage receives exactly
            // the schedules sent.
            final ResultCallback callback = new ScheduleCallback(dispatcher, activityList);
            dispatcher.sendToServiceLayer(request, callback, "core", "activity_schedule");
            success = true;
        }
        return success;
    }

    /**
     * Type 2: connectivity schedules go to core.
     */
    private boolean sendSLConnectivitySchedules() {
        List<RetrofitSchedule> connectivityList = dispatcher.storage.getSchedules(dispatcher.context, 2);
        boolean success = false;
        if (ValueUtils.isNotEmpty(connectivityList)) {
            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            request.setConnectivity_schedules(connectivityList);
            final ResultCallback callback = new ScheduleCallback(dispatcher, connectivityList);
            dispatcher.sendToServiceLayer(request, callback, "core", "connectivity_schedule");
            success = true;
        }
        return success;
    }

    /**
     * Type 3: device schedules go to the debug endpoint under "device_schedule".
     */
    private boolean sendSLDeviceSchedules() {
        List<RetrofitSchedule> tracker = dispatcher.storage.getSchedules(dispatcher.context, 3);
        boolean success = false;
        if (ValueUtils.isNotEmpty(tracker)) {
            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            request.setDevice_schedules(tracker);
            final ResultCallback callback = new ScheduleCallback(dispatcher, tracker);
            dispatcher.sendToServiceLayer(request, callback, "debug", "device_schedule");
            success = true;
        }
        return success;
    }
}
