/*
 * Small static helpers that query the system connectivity service and build a default connection
 * record stamped with the device's current UTC offset.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.connectivity.model.ContainerConnection;

public class ConnectivityUtils {

    public static boolean isNetworkConnected(@NonNull Context context) {

        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static ConnectivityManager getConnectivityManager(@NonNull Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ContainerConnection buildConnectionContainer(long timestamp) {
        // Only the timestamp varies; the four codes are fixed at 1, 0, 0, 0.
        return new ContainerConnection(timestamp, 1, 0, 0, 0, DateUtils.getTimeZoneOffset());
    }
}
