/*
 * Reports the outcome of an analytics upload back to storage: AnalyticsRequestCallback calls
 * onSuccess or onError, and each hands the same sent batch to insertAnalytics flagged true or
 * false.
 */
package app.network;

import app.api.callback.ResultCallback;

import java.util.List;

// Passes the result of sending analytics to storage
public class AnalyticsCallback implements ResultCallback {

    public final SyncDispatcher dispatcher;
    public final List items;

    public AnalyticsCallback(SyncDispatcher dispatcher, List items) {
        this.dispatcher = dispatcher;
        this.items = items;
    }

    @Override
    public void onSuccess() {
        SyncDispatcher.getTag();
        dispatcher.storage.insertAnalytics(dispatcher.context, items, true);
    }

    @Override
    public void onError() {
        SyncDispatcher.getTag();
        dispatcher.storage.insertAnalytics(dispatcher.context, items, false);
    }
}
