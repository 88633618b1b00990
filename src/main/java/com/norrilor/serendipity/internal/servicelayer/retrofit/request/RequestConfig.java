package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson request body of fwm/config; the annotated strings are the wire keys.
 */
public class RequestConfig implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("client_id")
    public String client_id;

    @SerializedName("framework_id")
    public String framework_id;

    @SerializedName("config_version")
    public int config_version;

    public RequestConfig(@NonNull String client_id, @NonNull String framework_id, int config_version) {
        this.client_id = client_id;
        this.framework_id = framework_id;
        this.config_version = config_version;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder("client_id: ")
                .append(client_id)
                .append(", framework_id: ")
                .append(framework_id)
                .append(", config_version: ")
                .append(config_version)
                .toString();
    }
}
