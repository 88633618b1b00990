/*
 * Reports the outcome of a slate upload to storage: SlateTask builds it with the slates it sent,
 * and saveSlates receives them with true from onSuccess or false from onError.
 */
package app.network;

import app.api.callback.ResultCallback;

import java.util.List;

// Passes the result of sending slates to storage
public class SlateCallback implements ResultCallback {

    public final SyncDispatcher dispatcher;
    public final List items;

    public SlateCallback(SyncDispatcher dispatcher, List items) {
        this.dispatcher = dispatcher;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveSlates(dispatcher.context, items, true);
    }

    @Override
    public void onError() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveSlates(dispatcher.context, items, false);
    }
}
