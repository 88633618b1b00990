/*
 * Assembles the main upload payload. It carries the same identity and configuration fields as the
 * other requests plus ten optional lists: events, journeys, media opportunities, consumption
 * items, slates, bimbles and four kinds of schedule. The constructor fills only the identity
 * fields, and each list starts null until it is attached through its setter. A caller therefore
 * builds the object, sets whichever lists it has, then hands it to Gson, which writes each field
 * under its SerializedName key. Four lists share the RetrofitSchedule type, so the setter chosen
 * decides which JSON key a batch of schedules travels under.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionItem;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.RetrofitEvent;
import com.norrilor.serendipity.internal.servicelayer.serialisable.journey.RetrofitJourney;
import com.norrilor.serendipity.internal.servicelayer.serialisable.media.RetrofitFenvaRa;
import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;
import com.norrilor.serendipity.internal.servicelayer.serialisable.slate.RetrofitSlate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RequestServiceLayer implements Serializable {

    /**
     * Changing this value makes earlier serialised instances unreadable by Java serialisation.
     */
    public static final long serialVersionUID = -2085317951548649924L;

    /**
     * Each list stays null until its setter runs, and the getters return that null, so readers
     * must check before iterating.
     */
    @SerializedName("events")
    public List<RetrofitEvent> events = null;

    @SerializedName("journeys")
    public List<RetrofitJourney> journeys = null;

    @SerializedName("activities")
    public List<RetrofitSchedule> activities = null;

    @SerializedName("connectivity_schedules")
    public List<RetrofitSchedule> connectivity_schedules = null;

    @SerializedName("device_schedules")
    public List<RetrofitSchedule> device_schedules = null;

    @SerializedName("media_opportunities")
    public List<RetrofitFenvaRa> media_opportunities = null;

    @SerializedName("consumption_items")
    public List<RetrofitConsumptionItem> consumption_items = null;

    @SerializedName("slates")
    public List<RetrofitSlate> slates = null;

    @SerializedName("schedules")
    public List<RetrofitSchedule> schedules = null;

    /**
     * Written through setBimbles; since the field is public, reading it back goes through the
     * field directly.
     */
    @SerializedName("bimbles")
    public List<RetrofitBimble> bimbles = null;

    @SerializedName("client_id")
    public String client_id;

    @SerializedName("framework_id")
    public String framework_id;

    @SerializedName("application")
    public String application;

    @SerializedName("app_version")
    public String app_version;

    /**
     * Both configuration numbers are primitive ints, so an instance from the no-argument
     * constructor reports 0 rather than null.
     */
    @SerializedName("config_version")
    public int config_version;

    @SerializedName("config_revision")
    public int config_revision;

    public RequestServiceLayer() {
    }

    /**
     * Only identity and configuration are set here, and every list remains null. The NonNull marks
     * are lint hints and do not reject null at run time.
     */
    public RequestServiceLayer(@NonNull String client_id, @NonNull String framework_id, @NonNull String application,
                               @NonNull String app_version, int config_version, int config_revision) {
        this.client_id = client_id;
        this.framework_id = framework_id;
        this.application = application;
        this.app_version = app_version;
        this.config_version = config_version;
        this.config_revision = config_revision;
    }

    public List<RetrofitSchedule> getActivities() {
        return activities;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getApplication() {
        return application;
    }

    public String getClient_id() {
        return client_id;
    }

    public List<RetrofitSchedule> getConnectivity_schedules() {
        return connectivity_schedules;
    }

    /**
     * Reads the consumption_items field, which travels under the consumption_items key despite the
     * getter's name.
     */
    public List<RetrofitConsumptionItem> getConsumptionItemList() {
        return consumption_items;
    }

    public List<RetrofitSchedule> getDevice_schedules() {
        return device_schedules;
    }

    public List<RetrofitEvent> getEvents() {
        return events;
    }

    public String getFramework_id() {
        return framework_id;
    }

    public List<RetrofitJourney> getJourneys() {
        return journeys;
    }

    public List<RetrofitFenvaRa> getMedia_opportunities() {
        return media_opportunities;
    }

    public List<RetrofitSchedule> getSchedules() {
        return schedules;
    }

    public List<RetrofitSlate> getSlates() {
        return slates;
    }

    /**
     * Setters keep the caller's list reference itself, so later changes to that list show up in
     * this request until it is serialised.
     */
    public void setActivities(List<RetrofitSchedule> activities) {
        this.activities = activities;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setBimbles(List<RetrofitBimble> bimbles) {
        this.bimbles = bimbles;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setConnectivity_schedules(List<RetrofitSchedule> connectivity_schedules) {
        this.connectivity_schedules = connectivity_schedules;
    }

    public void setConsumptionItemList(List<RetrofitConsumptionItem> consumption_items) {
        this.consumption_items = consumption_items;
    }

    public void setDevice_schedules(List<RetrofitSchedule> device_schedules) {
        this.device_schedules = device_schedules;
    }

    public void setEvents(List<RetrofitEvent> events) {
        this.events = events;
    }

    public void setFramework_id(String framework_id) {
        this.framework_id = framework_id;
    }

    public void setJourneys(List<RetrofitJourney> journeys) {
        this.journeys = journeys;
    }

    /**
     * The setter is in camel case while the matching getter getMedia_opportunities is not, but
     * both touch the same media_opportunities field.
     */
    public void setMediaOpportunities(List<RetrofitFenvaRa> media_opportunities) {
        this.media_opportunities = media_opportunities;
    }

    public void setSchedules(List<RetrofitSchedule> schedules) {
        this.schedules = schedules;
    }

    public void setSlates(List<RetrofitSlate> slates) {
        this.slates = slates;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints every field, including all ten lists. An unset list shows as null, and a set one
        // shows through its own toString, which for standard lists is the elements in square
        // brackets, for example events=[a, b]. Large batches therefore produce long strings.
        return "RequestServiceLayer{" +
                "client_id='" + client_id + '\'' +
                ", framework_id='" + framework_id + '\'' +
                ", config_version=" + config_version +
                ", config_revision=" + config_revision +
                ", application='" + application + '\'' +
                ", app_version='" + app_version + '\'' +
                ", events=" + events +
                ", journeys=" + journeys +
                ", bimbles=" + bimbles +
                ", activities=" + activities +
                ", connectivity_schedules=" + connectivity_schedules +
                ", device_schedules=" + device_schedules +
                ", media_opportunities=" + media_opportunities +
                ", consumption_items=" + consumption_items +
                ", slates=" + slates +
                ", schedules=" + schedules +
                '}';
    }
}
