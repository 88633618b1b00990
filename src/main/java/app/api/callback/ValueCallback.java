package app.api.callback;

/**
 * Hands one value back to the caller: for framework initialisation, null on success and the
 * FrameworkInitialisationError on failure.
 */
public interface ValueCallback<T> {

    void onValue(T value);
}
