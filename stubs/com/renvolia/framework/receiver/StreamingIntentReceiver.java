/* Stand-in for the app framework's notification button receiver: handles the actions of MediaButtonConfig
   (the app's package name followed by .action.PREVIOUS, STOP, NEXT, CLOSE, PAUSE_ONDEMAND, PLAY_PAUSE, REWIND or
   FORWARD). */
package com.renvolia.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

public class StreamingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainApplication app = MainApplication.getInstance();
        String action = intent.getAction();
        if (app == null || action == null) return;
        if (action.startsWith(context.getPackageName())) action = action.substring(context.getPackageName().length());
        StreamingService streaming = app.getStreamingService();
        OnDemandService onDemand = app.getOnDemandService();
        switch (action) {
            case ".action.STOP":
                app.stopStreaming();
                break;
            case ".action.NEXT":
                if (streaming != null) streaming.processNextRequest();
                break;
            case ".action.PREVIOUS":
                if (streaming != null) streaming.processPreviousRequest();
                break;
            case ".action.CLOSE":
                app.stopStreaming();
                app.stopOnDemand();
                app.hideStreamingNotification();
                app.hideOnDemandNotification();
                break;
            case ".action.PAUSE_ONDEMAND":
                app.pauseResumeOnDemand();
                break;
            case ".action.PLAY_PAUSE":
                if (app.isOnDemandPlaying() || app.isOnDemandPaused()) app.pauseResumeOnDemand();
                else app.startOnDemand();
                break;
            case ".action.REWIND":
                if (onDemand != null) onDemand.rewind();
                break;
            case ".action.FORWARD":
                if (onDemand != null) onDemand.forward();
                break;
            default:
                break;
        }
    }
}
