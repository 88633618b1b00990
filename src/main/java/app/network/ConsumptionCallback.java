/*
 * Reports the outcome of a consumption upload back to storage, passing the original
 * ContainerConsumptionEvent list that ConsumptionTask read, not the converted request items, to
 * saveConsumptionEvents with true after onSuccess and false after onError.
 */
package app.network;

import app.api.callback.ResultCallback;

import java.util.List;

// Passes the result of sending consumption events to storage
public class ConsumptionCallback implements ResultCallback {

    public final SyncDispatcher dispatcher;
    public final List items;

    public ConsumptionCallback(SyncDispatcher dispatcher, List items) {
        this.dispatcher = dispatcher;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveConsumptionEvents(dispatcher.context, items, true);
    }

    @Override
    public void onError() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveConsumptionEvents(dispatcher.context, items, false);
    }
}
