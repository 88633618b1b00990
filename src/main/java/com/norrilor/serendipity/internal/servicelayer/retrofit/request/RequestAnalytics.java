/*
 * Holds the JSON body that uploads a batch of AnalyticsModel records, together with the client,
 * framework and application identity and the configuration version and revision they belong to.
 * Gson writes each public field under the key in its SerializedName annotation. Renaming a field
 * leaves the wire format unchanged, but editing an annotation string changes it. The full
 * constructor fills every field at once, and afterwards the object is only read through its
 * getters.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RequestAnalytics implements Serializable {

    /**
     * Marks the class version for Java serialisation, and changing it makes previously serialised
     * instances unreadable.
     */
    public static final long serialVersionUID = -5958317248826047193L;

    @SerializedName("application")
    public String application;

    @SerializedName("app_version")
    public String app_version;

    @SerializedName("analytics")
    public List<AnalyticsModel> analytics;

    @SerializedName("client_id")
    public String client_id;

    @SerializedName("framework_id")
    public String framework_id;

    @SerializedName("config_version")
    public int config_version;

    @SerializedName("config_revision")
    public int config_revision;



    /**
     * Leaves every reference null and both ints at 0, giving Gson or a caller an empty instance to
     * fill.
     */
    public RequestAnalytics() {

    }

    public RequestAnalytics(
            @NonNull String client_id,
            @NonNull String framework_id,
            @NonNull List<AnalyticsModel> analytics,
            int config_version,
            int config_revision,
            @NonNull String application,
            @NonNull String app_version
    ) {
        this.application = application;
        this.app_version = app_version;
        this.analytics = analytics;
        this.client_id = client_id;
        this.framework_id = framework_id;
        this.config_version = config_version;
        this.config_revision = config_revision;
    }



    public List<AnalyticsModel> getAnalytics() {
        return analytics;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getApplication() {
        return application;
    }

    public String getClient_id() {
        return client_id;
    }

    public int getConfig_revision() {
        return config_revision;
    }

    public int getConfig_version() {
        return config_version;
    }

    public String getFramework_id() {
        return framework_id;
    }


}
