/*
 * Holds one API error record that Gson maps to and from JSON under the annotated keys and that
 * Java serialization can also persist; the empty constructor lets Gson build it with unset fields.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {

    public static final long serialVersionUID = 3484584250837531045L;

    @SerializedName("api")
    public String api;
    @SerializedName("error")
    public int error;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("count")
    public int count;

    public APIError(){}

    public APIError(@NonNull String api, int error, @NonNull String timestamp, int count) {
        this.api = api;
        this.error = error;
        this.timestamp = timestamp;
        this.count = count;
    }

    public String getApi() {
        return api;
    }

    public int getCount() {
        return count;
    }

    public int getError() {
        return error;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints fields in the order api, error, count, timestamp, not the order they are declared
        // in: new APIError("x", 2, "t", 5) gives APIError{api='x', error=2, count=5,
        // timestamp='t'}, and a null api prints as 'null'.
        return new StringBuilder("APIError{api='")
                .append(api).append('\'')
                .append(", error=").append(error)
                .append(", count=").append(count)
                .append(", timestamp='").append(timestamp).append('\'')
                .append('}')
                .toString();
    }
}
