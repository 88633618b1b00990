package app.api.callback;

/**
 * Declares no methods, so T appears only in the type itself.
 */
public interface ValueCallback<T> {

}
