/*
 * Captures one location fix together with a separate alertTime, plus extra values filled in later
 * through setters: previous-fix distance, speed and time delta, three flags, and a compared point
 * with a date string. The fix values are final and set once by the constructor, so an instance is
 * built first and enriched afterwards. convert rebuilds an android.location.Location from the
 * stored values, compareTo orders fixes by alertTime, and toString renders everything as a
 * labelled multi-line block. Gson keys come from SerializedName, and Java serialization uses the
 * fixed serialVersionUID.
 */
package com.norrilor.serendipity.internal.modules.location.model;

import app.device.DateUtils;
import app.text.StringHelper;

import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @brief   Location data wrapper class.
 */

@SuppressWarnings({"Annotator", "unused", "WeakerAccess"})
public class ContainerLocation implements Serializable, Comparable<ContainerLocation> {
    
    // Fixed serialization stream version; altering it breaks reading instances written earlier.
    public static final long serialVersionUID = 7427144941248654307L;
    
    // Kept apart from time; compareTo and the first toString line use this value, not time.
    @SerializedName("alertTime")
    public final long alertTime;
    
    // location start
    @SerializedName("provider")
    public final String provider;
    
    @SerializedName("time")
    public final long time;
    
    @SerializedName("elapsedRealTimeNanos")
    public final long elapsedRealTimeNanos;
    
    @SerializedName("latitude")
    public final double latitude;
    
    @SerializedName("longitude")
    public final double longitude;
    
    @SerializedName("altitude")
    public final double altitude;
    
    @SerializedName("speed")
    public final float speed;
    
    @SerializedName("bearing")
    public final float bearing;
    
    @SerializedName("horizontalAccuracyMeters")
    public final float horizontalAccuracyMeters;
    
    @SerializedName("verticalAccuracyMeters")
    public final float verticalAccuracyMeters;
    
    @SerializedName("speedAccuracyMetersPerSecond")
    public final float speedAccuracyMetersPerSecond;
    
    @SerializedName("bearingAccuracyDegrees")
    public final float bearingAccuracyDegrees;
    // location end
    
    @SerializedName("offset")
    public long offset;
    
    // Fields from here down are not final and not set by the constructor, so until their setters
    // run they hold Java defaults: false, 0.0, 0 and null.
    @SerializedName("isNewLocation")
    public boolean isNewLocation;
    
    @SerializedName("isLocationVisited")
    public boolean isLocationVisited;
    
    @SerializedName("isAccurate")
    public boolean isAccurate;
    
    // toString prints these with the labels metres, m/s and milliseconds; this class never
    // computes them and only stores what the setters pass.
    @SerializedName("previousLocationDistance")
    public double previousLocationDistance;
    
    @SerializedName("previousLocationSpeed")
    public double previousLocationSpeed;
    
    @SerializedName("previousLocationTimeDelta")
    public long previousLocationTimeDelta;
    
    // Set only together with comparedLocation through setComparedLocation; toString treats a null
    // comparedLocation as nothing compared.
    @SerializedName("comparedLocationDate")
    public String comparedLocationDate;
    
    @SerializedName("comparedLocation")
    public LatLng comparedLocation;
    
    // Copies each argument into its field without validation, so latitude and longitude are stored
    // raw here, not normalised as LatLng does.
    public ContainerLocation(long alertTime,
                             String provider,
                             long time,
                             long elapsedRealTimeNanos,
                             double latitude,
                             double longitude,
                             double altitude,
                             float speed,
                             float bearing,
                             float horizontalAccuracyMeters,
                             float verticalAccuracyMeters,
                             float speedAccuracyMetersPerSecond,
                             float bearingAccuracyDegrees,
                             long offset) {
        
        this.alertTime = alertTime;
        this.provider = provider;
        this.time = time;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.horizontalAccuracyMeters = horizontalAccuracyMeters;
        this.verticalAccuracyMeters = verticalAccuracyMeters;
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        this.offset = offset;
    }
    
    // Orders by alertTime ascending with Long.compare, which cannot overflow; time is not
    // consulted, so two fixes with the same alertTime compare as 0.
    @Override
    public int compareTo(@NonNull ContainerLocation item) {
        
        return Long.compare(alertTime, item.alertTime);
    }
    
    // Copies time, elapsed realtime, coordinates, altitude, speed, bearing and accuracy values
    // from this instance into a new Location; horizontalAccuracyMeters becomes the platform's
    // single accuracy value through setAccuracy.
    public Location convert(@NonNull ContainerLocation containerLocation) {
        
        Location location = new Location(containerLocation.getProvider());
        
        location.setTime(time);
        
        location.setElapsedRealtimeNanos(elapsedRealTimeNanos);
        
        location.setLatitude(latitude);
        
        location.setLongitude(longitude);
        
        location.setAltitude(altitude);
        
        location.setSpeed(speed);
        
        location.setBearing(bearing);
        
        location.setAccuracy(horizontalAccuracyMeters);
        
        // The vertical, speed and bearing accuracy setters exist only from API 26 (Android O); on
        // older devices these three stored values are dropped and the returned Location carries
        // none of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
            location.setVerticalAccuracyMeters(verticalAccuracyMeters);
            
            location.setSpeedAccuracyMetersPerSecond(speedAccuracyMetersPerSecond);
            
            location.setBearingAccuracyDegrees(bearingAccuracyDegrees);
        }
        
        return location;
    }
    
    public long getAlertTime() {
        
        return alertTime;
    }
    
    public double getAltitude() {
        
        return altitude;
    }
    
    public float getBearing() {
        
        return bearing;
    }
    
    public float getBearingAccuracyDegrees() {
        
        return bearingAccuracyDegrees;
    }
    
    public LatLng getComparedLocation() {
        
        return comparedLocation;
    }
    
    public String getComparedLocationDate() {
        
        return comparedLocationDate;
    }
    
    public long getElapsedRealTimeNanos() {
        
        return elapsedRealTimeNanos;
    }
    
    public float getHorizontalAccuracyMeters() {
        
        return horizontalAccuracyMeters;
    }
    
    public double getLatitude() {
        
        return latitude;
    }
    
    public double getLongitude() {
        
        return longitude;
    }
    
    public long getOffset() {
        
        return offset;
    }
    
    public double getPreviousLocationDistance() {
        
        return previousLocationDistance;
    }
    
    public double getPreviousLocationSpeed() {
        
        return previousLocationSpeed;
    }
    
    public long getPreviousLocationTimeDelta() {
        
        return previousLocationTimeDelta;
    }
    
    public String getProvider() {
        
        return provider;
    }
    
    public float getSpeed() {
        
        return speed;
    }
    
    public float getSpeedAccuracyMetersPerSecond() {
        
        return speedAccuracyMetersPerSecond;
    }
    
    public long getTime() {
        
        return time;
    }
    
    public float getVerticalAccuracyMeters() {
        
        return verticalAccuracyMeters;
    }
    
    public boolean isAccurate() {
        
        return isAccurate;
    }
    
    public boolean isLocationVisited() {
        
        return isLocationVisited;
    }
    
    public boolean isNewLocation() {
        
        return isNewLocation;
    }
    
    public void setAccurate(boolean accurate) {
        
        isAccurate = accurate;
    }
    
    // Stores the point and its date string as a pair so toString can print them together.
    public void setComparedLocation(LatLng comparedLocation, String comparedLocationDate) {
        
        this.comparedLocation = comparedLocation;
        this.comparedLocationDate = comparedLocationDate;
    }
    
    public void setLocationVisited(boolean locationVisited) {
        
        isLocationVisited = locationVisited;
    }
    
    public void setNewLocation(boolean newLocation) {
        
        isNewLocation = newLocation;
    }
    
    public void setPreviousLocationDistance(double previousLocationDistance) {
        
        this.previousLocationDistance = previousLocationDistance;
    }
    
    public void setPreviousLocationSpeed(double previousLocationSpeed) {
        
        this.previousLocationSpeed = previousLocationSpeed;
    }
    
    public void setPreviousLocationTimeDelta(long previousLocationTimeDelta) {
        
        this.previousLocationTimeDelta = previousLocationTimeDelta;
    }
    
    @NonNull
    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public String toString() {
        
        // Both descriptions default to N/A and are replaced only when comparedLocation is set, so
        // isAccurate shows as N/A rather than false while there is no compared point, even if
        // setAccurate was called.
        String comparedLocationDescription = "N/A";//$NON-NLS-1$
        
        String isAccurateDescription = "N/A";//$NON-NLS-1$
        
        if (comparedLocation != null) {
            
            comparedLocationDescription = comparedLocation.toString() + " : " + comparedLocationDate;//$NON-NLS-1$
            
            isAccurateDescription = String.valueOf(isAccurate);
        }
        
        // Formats alertTime and time through DateUtils.formatDateWithOffset with the same offset,
        // prints the other numbers with StringBuilder's default rendering, and appends unit labels
        // to the three previous-fix values; the compared-point line is tab-indented and uses
        // LatLng.toString.
        return StringHelper.startBuilder("Location [\nalertTime: ").append(DateUtils.formatDateWithOffset(alertTime, offset)).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("time: ").append(DateUtils.formatDateWithOffset(time, offset)).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("elapsedRealTimeNanos: ").append(elapsedRealTimeNanos).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("provider: ").append(provider).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("latitude: ").append(latitude).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("longitude: ").append(longitude).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("altitude: ").append(altitude).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("speed: ").append(speed).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("bearing: ").append(bearing).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("horizontalAccuracyMeters: ").append(horizontalAccuracyMeters).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("verticalAccuracyMeters: ").append(verticalAccuracyMeters).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("speedAccuracyMetersPerSecond: ").append(speedAccuracyMetersPerSecond).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("bearingAccuracyDegrees: ").append(bearingAccuracyDegrees).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("isNewLocation: ").append(isNewLocation).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("isLocationVisited: ").append(isLocationVisited).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("isAccurate: ").append(isAccurateDescription).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("distanceFromPrev: ").append(previousLocationDistance).append(" metres")//$NON-NLS-1$//$NON-NLS-2$
                .append("\n")//$NON-NLS-1$
                .append("speedFromPrev: ").append(previousLocationSpeed).append(" m/s")//$NON-NLS-1$//$NON-NLS-2$
                .append("\n")//$NON-NLS-1$
                .append("timeFromPrev: ").append(previousLocationTimeDelta).append(" milliseconds")//$NON-NLS-1$//$NON-NLS-2$
                .append("\n")//$NON-NLS-1$
                .append("\tcomparedLocation: ").append(comparedLocationDescription).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("]")//$NON-NLS-1$
                .toString();
    }
}
