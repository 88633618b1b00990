/*
 * Immutable latitude/longitude pair whose constructor normalises its input, with value equality
 * and hashing based on the exact bits of both doubles.
 */
package com.norrilor.serendipity.internal.modules.location.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"Annotator", "unused", "WeakerAccess"})
public class LatLng implements Serializable {
    
    public static final long serialVersionUID = -6171503091355565420L;
    
    @SerializedName("latitude")
    public final double latitude;
    
    @SerializedName("longitude")
    public final double longitude;
    
    public LatLng(double latitude, double longitude) {
        
        // wrap longitude into [-180, 180) and clamp latitude into [-90, 90]
        if (-180.0 <= longitude && longitude < 180.0) {
            
            this.longitude = longitude;
            
        } else {
            
            // Shifts so that -180 maps to 0, takes the remainder modulo 360, adds 360 and takes
            // the remainder again to clear negative results, then shifts back. Example: 190 gives
            // 10, 370, 10, then -170; -190 gives -10 (Java's % keeps the sign), 350, 350, then
            // 170; exactly 180 becomes -180.
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        
        // Latitude is clamped, not wrapped: 95 becomes 90 and -100 becomes -90.
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }
    
    @Override
    public final boolean equals(Object obj) {
        
        if (this == obj) {
            
            return true;
        }
        
        if (!(obj instanceof LatLng)) {
            
            return false;
        }
        
        LatLng located = (LatLng) obj;
        
        // Comparing bit patterns makes NaN equal to NaN and treats 0.0 and -0.0 as different,
        // matching hashCode, which hashes the same bits.
        return (Double.doubleToLongBits(latitude) == Double.doubleToLongBits(located.latitude)) &&
               (Double.doubleToLongBits(longitude) == Double.doubleToLongBits(located.longitude));
    }
    
    public double getLatitude() {
        
        return latitude;
    }
    
    public double getLongitude() {
        
        return longitude;
    }
    
    @Override
    public final int hashCode() {
        
        long latitudeBits = Double.doubleToLongBits(latitude);
        
        long longitudeBits = Double.doubleToLongBits(longitude);
        
        int result = 31 + (int) (latitudeBits ^ (latitudeBits >>> 32));
        
        return 31 * result + (int) (longitudeBits ^ (longitudeBits >>> 32));
    }
    
    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public final String toString() {
        
        return new StringBuilder(60).append("lat/lng: (").append(latitude)
                .append(",").append(longitude).append(")").toString();
    }
}
