/* Stand-in for the app framework's cast player interface. */
package com.renvolia.framework.chromecast;

import android.graphics.Bitmap;

import com.renvolia.framework.player.OnDemandItem;

import java.util.ArrayList;

public interface AimChromecastType {

    void setSelectedStreamList(ArrayList<OnDemandItem> items, int selectedIdx, boolean playing);

    boolean isConnected();

    void initNotificationOnDemand(Class introActivity, String appName, Bitmap defaultArtwork, boolean useNewBehaviour, boolean showInForeground);
}
