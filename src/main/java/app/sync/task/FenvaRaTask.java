/*
 * Uploads stored media opportunities to the core endpoint under the payload
 * "combined_media_request" when storage has any. MediaCallback passes the same list back to
 * saveMediaOpportunities once the reply arrives. An empty store yields false.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.MediaCallback;
import app.network.SyncDispatcher;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.media.RetrofitFenvaRa;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Send created Media Opportunities
 */
public class FenvaRaTask implements Callable {
    public final SyncDispatcher dispatcher;

    public FenvaRaTask(@NonNull SyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        // This list is used both as the request body and as MediaCallback's batch, which keeps the
        // two in step.
        List<RetrofitFenvaRa> fenvaRaList = dispatcher.storage.getMediaOpportunities(dispatcher.context);

        boolean success = false;
        if (ValueUtils.isNotEmpty(fenvaRaList)) {
            StringHelper.startBuilder("sendSLMediaOpportunities: fenvaRaList: ").append(fenvaRaList.size()).toString();

            RequestServiceLayer fenvaRa = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            fenvaRa.setMediaOpportunities(fenvaRaList);
            final ResultCallback listener = new MediaCallback(dispatcher, fenvaRaList);
            // A failure reply is recorded as an APIError named "combined_media_request".
            dispatcher.sendToServiceLayer(fenvaRa, listener, "core", "combined_media_request");
            // Set once the request is queued; the reply arrives after call() returns.
            success = true;
        }

        return success;
    }
}
