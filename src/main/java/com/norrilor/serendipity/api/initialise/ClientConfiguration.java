package com.norrilor.serendipity.api.initialise;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Collection of client parameters passed to the initialisation process:
 * the client ID, the client secret and an optional signature.
 */
public class ClientConfiguration {

    /**
     * Fixed JSON keys, so renaming a field does not change the serialized form.
     */
    @SerializedName("clientId")
    public final String clientId;

    @SerializedName("clientSecret")
    public final String clientSecret;

    /**
     * Not final and not set by the constructor. It stays null until setSignature is called.
     */
    @SerializedName("signature")
    public String signature;

    /**
     * Instantiate a client configuration
     *
     * @param clientId     the marketplace Client ID
     * @param clientSecret the marketplace Client Secret
     */
    public ClientConfiguration(@NonNull String clientId, @NonNull String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(@NonNull String signature) {
        this.signature = signature;
    }
}
