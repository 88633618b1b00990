package com.norrilor.serendipity.api.connectivity;

/**
 * The user's expected connectivity over a day: for each segment of timeInterval minutes, how often
 * (per journal) wifi, the mobile network and GPS were seen, over numJournals daily journals.
 */
public class ConnectivitySchedule {

    public final ConnectivityScheduleDay day;
    public final int timeInterval;
    public final int numJournals;
    public final int[] wifiSegments;
    public final int[] netSegments;
    public final int[] gpsSegments;

    public ConnectivitySchedule(ConnectivityScheduleDay day, int timeInterval, int numJournals, int[] wifiSegments, int[] netSegments, int[] gpsSegments) {
        this.day = day;
        this.timeInterval = timeInterval;
        this.numJournals = numJournals;
        this.wifiSegments = wifiSegments;
        this.netSegments = netSegments;
        this.gpsSegments = gpsSegments;
    }

    public ConnectivityScheduleDay getDay() {
        return day;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getNumJournals() {
        return numJournals;
    }

    public int[] getWifiSegments() {
        return wifiSegments;
    }

    public int[] getNetSegments() {
        return netSegments;
    }

    public int[] getGpsSegments() {
        return gpsSegments;
    }
}
