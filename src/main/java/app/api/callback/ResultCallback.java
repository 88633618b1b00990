/*
 * Callback with no payload that reports only failure or success.
 */
package app.api.callback;

public interface ResultCallback {

    void onError();

    void onSuccess();

}
