/*
 * Holds six integer totals in three duration-and-count pairs, for non_def_oppo, def_oppo and
 * consumption, mapped to JSON by Gson and persisted by Java serialization. A key absent from the
 * JSON leaves its field at 0.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpportunityStats implements Serializable {

    public static final long serialVersionUID = -3471406181112499919L;

    @SerializedName("total_non_def_oppo_duration")
    public int total_non_def_oppo_duration;
    @SerializedName("total_non_def_oppo_count")
    public int total_non_def_oppo_count;
    @SerializedName("total_def_oppo_duration")
    public int total_def_oppo_duration;
    @SerializedName("total_def_oppo_count")
    public int total_def_oppo_count;
    @SerializedName("total_consumption_duration")
    public int total_consumption_duration;
    @SerializedName("total_consumption_count")
    public int total_consumption_count;

    public OpportunityStats() {}

    /**
     * Arguments alternate duration then count for each pair, in the order non_def_oppo, def_oppo,
     * consumption. Since all six are ints, a misplaced argument still compiles and lands in the
     * wrong field.
     */
    public OpportunityStats(int total_non_def_oppo_duration, int total_non_def_oppo_count,
                            int total_def_oppo_duration, int total_def_oppo_count,
                            int total_consumption_duration, int total_consumption_count) {
        this.total_non_def_oppo_duration = total_non_def_oppo_duration;
        this.total_non_def_oppo_count = total_non_def_oppo_count;
        this.total_def_oppo_duration = total_def_oppo_duration;
        this.total_def_oppo_count = total_def_oppo_count;
        this.total_consumption_duration = total_consumption_duration;
        this.total_consumption_count = total_consumption_count;
    }

    /**
     * The getters run in a different order from the fields, but each one returns only the field it
     * names.
     */
    public int getTotal_consumption_count() {
        return total_consumption_count;
    }

    public int getTotal_consumption_duration() {
        return total_consumption_duration;
    }

    public int getTotal_def_oppo_count() {
        return total_def_oppo_count;
    }

    public int getTotal_def_oppo_duration() {
        return total_def_oppo_duration;
    }

    public int getTotal_non_def_oppo_count() {
        return total_non_def_oppo_count;
    }

    public int getTotal_non_def_oppo_duration() {
        return total_non_def_oppo_duration;
    }

}
