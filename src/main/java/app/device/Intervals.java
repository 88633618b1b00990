package app.device;

public class Intervals {
    /**
     * Metres, as GeofenceManager reads them: the default geofence update distance and the farthest
     * POI it geofences.
     */
    public static final int geofenceUpdateDistance = 1500;
    public static final int maxPoiDistance = 15000;

}
