package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer to the framework data export request: the id under which the export is prepared.
 */
public class ResponseExport implements Serializable {

    @SerializedName("export_id")
    public String exportId;

    public String getExportId() {
        return exportId;
    }
}
