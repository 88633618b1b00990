/*
 * Thin entry layer over the network code: requestPoi and two boolean methods pass the context and
 * preference store straight to FrameworkRequests and return its result unchanged. startServices
 * builds a SyncDispatcher over the same pair and calls sync.
 */
package app.network;

import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;

import java.util.List;

/**
 * Entry points to the framework's requests and services.
 */

public class FrameworkFacade {
    public final FrameworkManager manager = new FrameworkManager();

    public static boolean isInitialised(@NonNull final Context application, @NonNull final PreferenceStore preferenceStore) {
        return FrameworkRequests.fetchConfig(application, preferenceStore);
    }

    public static boolean hasLocationAccess(@NonNull final Context application, @NonNull final PreferenceStore preferenceStore) {
        return FrameworkRequests.refreshToken(application, preferenceStore);
    }

    public void startServices(@NonNull final Context application, @NonNull final PreferenceStore preferenceStore) {
        // A new dispatcher is built on every call, so no dispatcher state carries over from one
        // call to the next.
        new SyncDispatcher(application, preferenceStore).sync();
    }

    /**
     * Marked for a worker thread, so callers must not run it on the main thread; the pair returned
     * is exactly what fetchPois yields for the given identifiers.
     */
    @WorkerThread
    public static Pair<Boolean,ResponsePOI> requestPoi(@NonNull final Context application, @NonNull final PreferenceStore preferenceStore, @NonNull List<String> identifiers) {
        return FrameworkRequests.fetchPois(application, preferenceStore, identifiers);
    }
}
