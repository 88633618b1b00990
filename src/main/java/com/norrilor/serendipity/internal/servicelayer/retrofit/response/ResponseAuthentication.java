/*
 * Receives the authentication token and its time to expiry from the server, which Gson fills into
 * the two fields by their SerializedName keys.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseAuthentication implements Serializable {

    public static final long serialVersionUID = -1630911870269148586L;

    @SerializedName("authentication_token")
    public String authenticationToken;

    /**
     * Kept as a long exactly as received, with no unit conversion here.
     */
    @SerializedName("time_to_expiry")
    public long expiresIn;

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    @NonNull
    @Override
    public String toString() {
        return "auth token is: " + authenticationToken + " : expires : " + expiresIn;
    }

}
