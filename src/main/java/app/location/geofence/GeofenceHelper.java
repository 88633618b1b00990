/*
 * Public class in the geofence package with no fields or methods.
 */
package app.location.geofence;

public class GeofenceHelper {
}
