/*
 * Carries the credentials sent to obtain an authentication token: client and framework
 * identifiers, the password, and the configuration version and revision, each serialised under its
 * SerializedName key.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestAuthentication implements Serializable {

    public static final long serialVersionUID = -4413482713926469662L;

    @SerializedName("client_id")
    public String client_id;

    @SerializedName("framework_id")
    public String framework_id;

    @SerializedName("password")
    public String password;

    @SerializedName("config_version")
    public int config_version;

    @SerializedName("config_revision")
    public int config_revision;

    public RequestAuthentication() {

    }

    /**
     * The NonNull marks are lint hints only, so a null passed here is simply stored.
     */
    public RequestAuthentication(@NonNull String client_id, @NonNull String framework_id, @NonNull String password, int config_version, int config_revision) {
        this.client_id = client_id;
        this.framework_id = framework_id;
        this.password = password;
        this.config_version = config_version;
        this.config_revision = config_revision;
    }



    @NonNull
    @Override
    public String toString() {
        // Masks the password as *** when set and prints null when absent. For example, client a,
        // framework b, version 3 and revision 7 give client_id: a, framework_id: b, password: ***,
        // config_version: 3, config_revision: 7.
        return new StringBuilder("client_id: ")
                .append(client_id)
                .append(", framework_id: ")
                .append(framework_id)
                .append(", password: ")
                .append(password == null ? "null" : "***")
                .append(", config_version: ")
                .append(config_version)
                .append(", config_revision: ")
                .append(config_revision)
                .toString();
    }
}
