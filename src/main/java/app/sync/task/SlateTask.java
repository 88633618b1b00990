/*
 * Uploads stored slates in one core request when storage has any and reports the reply through
 * SlateCallback, which hands the same list to saveSlates. An empty store returns false without
 * contacting the server.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.SlateCallback;
import app.network.SyncDispatcher;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.slate.RetrofitSlate;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Send created Slates
 */
public class SlateTask implements Callable {
    public final SyncDispatcher dispatcher;

    public SlateTask(@NonNull SyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        List<RetrofitSlate> toSend = dispatcher.storage.getSlates(dispatcher.context);
        boolean success = false;
        if (ValueUtils.isNotEmpty(toSend)) {
            StringHelper.startBuilder("sendSLSlates: ").append(toSend.size()).toString();

            // Ids come from the dispatcher's frameworkData, which sync() refreshes before the
            // tasks run when the token was invalid.
            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            request.setSlates(toSend);

            final ResultCallback callback = new SlateCallback(dispatcher, toSend);
            // The payload "slate" also names any APIError recorded for this request.
            dispatcher.sendToServiceLayer(request, callback, "core", "slate");
            // True marks only that the call was queued.
            success = true;
        }
        return success;
    }

}
