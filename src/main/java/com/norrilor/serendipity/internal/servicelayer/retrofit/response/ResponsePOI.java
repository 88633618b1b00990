/*
 * Wraps the list of points of interest that the server returns under the pois key.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import app.monitor.activity.ValueUtils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResponsePOI implements Serializable {

    public static final long serialVersionUID = 3518142979348470288L;

    @SerializedName("pois")
    public List<POI> pois;

    public List<POI> getPois() {
        return pois;
    }

    @NonNull
    @Override
    public String toString() {
        // Joins the elements' own strings with commas when ValueUtils.isNotEmpty accepts the list,
        // and otherwise prints null, so a null list and a rejected list look alike.
        return "ResponsePOI{" +
                "pois=" + (ValueUtils.isNotEmpty(pois) ? TextUtils.join(",", pois) : "null") +
                '}';
    }
}
