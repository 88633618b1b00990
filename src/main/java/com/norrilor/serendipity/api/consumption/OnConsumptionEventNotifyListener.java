package com.norrilor.serendipity.api.consumption;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnConsumptionEventNotifyListener {

    void onSuccess();

    void onError(ConsumptionEventNotifyError error, String message);
}
