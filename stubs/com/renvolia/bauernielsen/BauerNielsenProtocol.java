/* Stand-in for the audience-measurement SDK's host interface: what the app tells the measurement about itself and
   the content playing. */
package com.renvolia.bauernielsen;

import android.content.Context;

public interface BauerNielsenProtocol {

    enum BuildType {
        DEBUG, RELEASE
    }

    Context getAppContext();

    String getNielsenAppId();

    String getSfCode();

    BuildType getBuildType();

    String getStationId();

    ContentMetadata getContentMetaData();
}
