/*
 * Gathers one analytics report for JSON and Java serialization: two date strings plus nested
 * histogram, journey, operation, OS, consumption, core algorithm and opportunity objects. Each
 * field is keyed by its annotation rather than its field name. Java serialization of a whole
 * report succeeds only if every nested type and every list instance is Serializable too.
 * analyticsId stays outside the payload and is set afterwards through setAnalyticsId.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AnalyticsModel implements Serializable {

    public static final long serialVersionUID = 8685544389469609392L;

    @SerializedName("report_date")
    public String report_date;
    @SerializedName("freq_loc_hist")
    public FrequentLocationHistogram freq_loc_hist;
    @SerializedName("journey_stats")
    public List<JourneyStats> journey_stats;
    @SerializedName("fw_ops")
    public FwOps fw_ops;
    @SerializedName("os")
    public OperativeSystemStats os;
    @SerializedName("collation_date")
    public String collation_date;
    @SerializedName("consumption_stats")
    public List<ConsumptionStats> consumptionStats;
    @SerializedName("core_algo")
    public CoreAlgo coreAlgo;
    @SerializedName("opportunity_stats")
    public OpportunityStats opportunityStats;

    /**
     * transient keeps this id out of both Gson output and Java serialization, so it is null after
     * either kind of deserialization until it is set again.
     */
    public transient String analyticsId;

    public AnalyticsModel(){}

    public AnalyticsModel(@NonNull FrequentLocationHistogram freq_loc_hist, @NonNull List<JourneyStats> journey_stats,
                          @NonNull FwOps fw_ops, @NonNull OperativeSystemStats os, @NonNull String report_date,
                          @NonNull String collation_date, @NonNull List<ConsumptionStats> consumptionStats,
                          @NonNull CoreAlgo coreAlgo, @NonNull OpportunityStats opportunityStats) {
        this.report_date = report_date;
        this.freq_loc_hist = freq_loc_hist;
        this.journey_stats = journey_stats;
        this.fw_ops = fw_ops;
        this.os = os;
        this.consumptionStats = consumptionStats;
        this.coreAlgo = coreAlgo;
        this.collation_date = collation_date;
        this.opportunityStats = opportunityStats;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getCollation_date() {
        return collation_date;
    }

    public List<ConsumptionStats> getConsumptionStats() {
        return consumptionStats;
    }

    public CoreAlgo getCoreAlgo() {
        return coreAlgo;
    }

    public FrequentLocationHistogram getFreq_loc_hist() {
        return freq_loc_hist;
    }

    public FwOps getFw_ops() {
        return fw_ops;
    }

    public List<JourneyStats> getJourney_stats() {
        return journey_stats;
    }

    public OpportunityStats getOpportunityStats() {
        return opportunityStats;
    }

    public OperativeSystemStats getOs() {
        return os;
    }

    public String getReport_date() {
        return report_date;
    }

    public void setAnalyticsId(@NonNull String analyticsId) {
        this.analyticsId = analyticsId;
    }
}
