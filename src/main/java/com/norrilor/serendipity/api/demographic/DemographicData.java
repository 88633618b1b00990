package com.norrilor.serendipity.api.demographic;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The user's demographic profile. It is kept as Gson JSON under the DEMO_PROFILE setting.
 */
public class DemographicData {

    @SerializedName("age_range_min")
    public int ageRangeMin;
    @SerializedName("age_range_max")
    public int ageRangeMax;
    @SerializedName("gender")
    public Gender gender;
    @SerializedName("sei")
    public SEI sei;
    @SerializedName("lsi")
    public LSI lsi;

    public DemographicData(int ageRangeMin, int ageRangeMax, @NonNull Gender gender, @NonNull SEI sei, @NonNull LSI lsi) {
        this.ageRangeMin = ageRangeMin;
        this.ageRangeMax = ageRangeMax;
        this.gender = gender;
        this.sei = sei;
        this.lsi = lsi;
    }

    public int getAgeRangeMin() {
        return ageRangeMin;
    }

    public int getAgeRangeMax() {
        return ageRangeMax;
    }

    public Gender getGender() {
        return gender;
    }

    public SEI getSEI() {
        return sei;
    }

    public LSI getLSI() {
        return lsi;
    }
}
