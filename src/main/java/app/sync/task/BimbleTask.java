/*
 * Sends stored bimbles to the core endpoint in one RequestServiceLayer when storage holds any. The
 * dispatcher's inline listener from createSendListener reports the outcome back to saveBimbles.
 * Returns false when there is nothing to send.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.SyncDispatcher;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Send created Bimbles
 */
public class BimbleTask implements Callable {
    public final SyncDispatcher dispatcher;

    public BimbleTask(@NonNull SyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        List<RetrofitBimble> toSend = dispatcher.storage.getBimbles(dispatcher.context);
        boolean success = false;
        if (ValueUtils.isNotEmpty(toSend)) {
            // Client and framework ids come from the dispatcher's current frameworkData, so a
            // token refresh in sync() must happen before this.
            RequestServiceLayer obj = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            obj.setBimbles(toSend);
            final ResultCallback listener = dispatcher.createSendListener(toSend);
            // "bimble" is the payload and also the name recorded on any APIError for this request.
            dispatcher.sendToServiceLayer(obj, listener, "core", "bimble");
            success = true;
        }
        return success;
    }
}
