/*
 * Reports the outcome of a media opportunity upload to storage: FenvaRaTask creates it with the
 * list it sent, and the reply from sendToServiceLayer triggers onSuccess or onError, which pass
 * that list to saveMediaOpportunities flagged true or false.
 */
package app.network;

import app.api.callback.ResultCallback;

import java.util.List;

// Passes the result of sending media opportunities to storage
public class MediaCallback implements ResultCallback {

    public final SyncDispatcher dispatcher;
    public final List items;

    public MediaCallback(SyncDispatcher dispatcher, List items) {
        this.dispatcher = dispatcher;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveMediaOpportunities(dispatcher.context, items, true);
    }

    @Override
    public void onError() {
        SyncDispatcher.getTag();
        dispatcher.storage.saveMediaOpportunities(dispatcher.context, items, false);
    }
}
