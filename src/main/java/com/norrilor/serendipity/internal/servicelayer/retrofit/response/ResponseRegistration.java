/*
 * Receives the framework identifier and password issued on registration, mapped from the
 * framework_id and password keys.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseRegistration implements Serializable {

    public static final long serialVersionUID = 5805209148743322448L;

    @SerializedName("framework_id")
    public String frameworkID;

    @SerializedName("password")
    public String frameworkPassword;


    public String getFrameworkID() {
        return frameworkID;
    }

    public String getFrameworkPassword() {
        return frameworkPassword;
    }

    @NonNull
    @Override
    public String toString() {
        // A non-null password prints as ***, while a null one concatenates as the text null, for
        // example Framework ID: f1, password: null.
        return "Framework ID: " + frameworkID + ", password: " + (frameworkPassword == null ? null : "***");
    }
}
