/*
 * Describes a device registering itself: the client identifier and secret, the application name
 * and version, and the device name, operating system, OS version, make and model. Each public
 * field serialises under its SerializedName key. The full constructor fills all nine fields at
 * once, while the no-argument constructor leaves them null.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestRegistration implements Serializable {

    /**
     * Marks the class version for Java serialisation, and changing it breaks reading previously
     * serialised instances.
     */
    public static final long serialVersionUID = -1640295393577639997L;

    @SerializedName("client_id")
    public String client_id;

    @SerializedName("secret")
    public String secret;

    @SerializedName("application")
    public String application;

    @SerializedName("app_version")
    public String app_version;

    @SerializedName("device_name")
    public String device_name;

    @SerializedName("os")
    public String os;

    @SerializedName("os_version")
    public String os_version;

    @SerializedName("make")
    public String make;

    @SerializedName("model")
    public String model;


    public RequestRegistration() {

    }

    public RequestRegistration(@NonNull String client_id, @NonNull String secret, @NonNull String application,
                               @NonNull String app_version, @NonNull String device_name, @NonNull String os,
                               @NonNull String os_version, @NonNull String make, @NonNull String model) {
        this.client_id = client_id;
        this.secret = secret;
        this.application = application;
        this.app_version = app_version;
        this.device_name = device_name;
        this.os = os;
        this.os_version = os_version;
        this.make = make;
        this.model = model;
    }

    @NonNull
    @Override
    public String toString() {
        // The secret is written as *** even when it is null, so the output never shows whether a
        // secret was set. Every other field prints in single quotes, and a null one appears as
        // null.
        return "RequestForRegistration{" +
                "client_id='" + client_id + '\'' +
                ", secret='***'" +
                ", application='" + application + '\'' +
                ", app_version='" + app_version + '\'' +
                ", device_name='" + device_name + '\'' +
                ", os='" + os + '\'' +
                ", os_version='" + os_version + '\'' +
                ", make='" + make + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
