package app.device;

public class Intervals {
    /**
     * Math.round of a float literal yields an int, giving 1,500 here and 15,000 below. GeofenceManager
     * reads them as metres: the default geofence update distance and the farthest POI it geofences.
     */
    public static final int shortDelay = (Math.round(1500f));
    public static final int longDelay = (Math.round(15000f));

}
