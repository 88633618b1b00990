/*
 * Reports the outcome of a schedule upload to storage; every ScheduleTask mode shares it, so
 * saveSchedules gets back whichever schedule list was sent, flagged true on success and false on
 * error.
 */
package app.network;

import app.api.callback.ResultCallback;

import java.util.List;

// Passes the result of sending schedules to storage
public class ScheduleCallback implements ResultCallback {

    public final SyncDispatcher dispatcher;
    public final List items;

    public ScheduleCallback(SyncDispatcher dispatcher, List items) {
        this.dispatcher = dispatcher;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveSchedules(dispatcher.context, items, true);
    }

    @Override
    public void onError() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveSchedules(dispatcher.context, items, false);
    }
}
