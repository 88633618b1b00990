/*
 * Uploads stored consumption events. Each ContainerConsumptionEvent is wrapped in a
 * RetrofitConsumptionItem for the request, the batch goes to the core endpoint through
 * sendToServiceLayer, and ConsumptionCallback reports the outcome to storage. Returns false when
 * storage has no events.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.ConsumptionCallback;
import app.network.SyncDispatcher;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Send created Consumption Events
 */
public class ConsumptionTask implements Callable {
    public final SyncDispatcher dispatcher;

    public ConsumptionTask(@NonNull SyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        boolean success = false;
        List<ContainerConsumptionEvent> tracking = dispatcher.storage.getConsumptionEvents(dispatcher.context);
        if (ValueUtils.isNotEmpty(tracking)) {
            StringHelper.startBuilder("sendSLConsumptionEvents: ").append(tracking.size()).toString();
            // One converted item per stored event, so three stored events give a three-item
            // request.
            List<RetrofitConsumptionItem> list = new ArrayList<>();
            for (ContainerConsumptionEvent s : tracking) {
                list.add(new RetrofitConsumptionItem(s));
            }

            RequestServiceLayer request = new RequestServiceLayer(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context),
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision()
            );

            // The list matches tracking in size, so this branch is reached whenever tracking was
            // non-empty.
            if (ValueUtils.isNotEmpty(list)) {
                request.setConsumptionItemList(list);
                // The callback gets tracking, the stored events, rather than the converted list,
                // so storage sees the same objects it returned.
                ResultCallback callback = new ConsumptionCallback(dispatcher, tracking);
                dispatcher.sendToServiceLayer(request, callback, "core", "consumption");
                // True means queued, not delivered.
                success = true;
            }
        }
        return success;
    }
}
