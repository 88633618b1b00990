/*
 * Holds one fixed snapshot of connectivity state: a timestamp, a connection-type code and three
 * availability codes for WiFi, mobile and GPS, plus an offset used when formatting the timestamp.
 * Instances are Java-serializable and Gson-mapped through the SerializedName keys, so renaming a
 * key changes the JSON format. compareTo orders by timestamp, while equals and hashCode look only
 * at the three availability codes. toString turns the numeric codes into readable labels.
 */
package com.norrilor.serendipity.internal.modules.connectivity.model;

import app.device.DateUtils;
import app.text.StringHelper;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @brief   Connection data wrapper class.
 */

@SuppressWarnings({"Annotator", "unused", "WeakerAccess"})
public class ContainerConnection implements Serializable, Comparable<ContainerConnection> {
    
    // Fixed stream version for Java serialization; changing it makes instances written earlier
    // fail to deserialize.
    public static final long serialVersionUID = -2124407149512186202L;
    
    @SerializedName("timestamp")
    public final long timestamp;
    
    @SerializedName("connectivityType")
    public final int connectivityType;
    
    @SerializedName("availabilityWiFi")
    public final int availabilityWiFi;
    
    @SerializedName("availabilityMobile")
    public final int availabilityMobile;
    
    @SerializedName("availabilityGPS")
    public final int availabilityGPS;
    
    // The only non-final field, so it can be reassigned after construction; toString passes it
    // with timestamp to DateUtils.formatDateWithOffset.
    @SerializedName("offset")
    public long offset;
    
    public ContainerConnection(long timestamp, int connectivityType, int availabilityWiFi, int availabilityMobile, int availabilityGPS, long offset) {
        
        this.timestamp = timestamp;
        this.connectivityType = connectivityType;
        this.availabilityWiFi = availabilityWiFi;
        this.availabilityMobile = availabilityMobile;
        this.availabilityGPS = availabilityGPS;
        this.offset = offset;
    }
    
    // Orders by timestamp ascending; Long.compare avoids the overflow that subtracting two longs
    // could cause, and equal timestamps give 0 whatever the availability codes are.
    @Override
    public int compareTo(@NonNull ContainerConnection item) {
        
        return Long.compare(timestamp, item.timestamp);
    }
    
    // Equality ignores timestamp, connectivityType and offset, so snapshots from different times
    // with the same three codes are equal; the exact-class check keeps subclass instances unequal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ContainerConnection.class != o.getClass()) return false;
        
        ContainerConnection that = (ContainerConnection) o;
        
        return getAvailabilityWiFi() == that.getAvailabilityWiFi() &&
               getAvailabilityMobile() == that.getAvailabilityMobile() &&
               getAvailabilityGPS() == that.getAvailabilityGPS();
    }
    
    // Uses the same three fields as equals. Example: WiFi 1, mobile 0, GPS 1 gives 1, then 31*1+0
    // = 31, then 31*31+1 = 962.
    @Override
    public int hashCode() {
        
        int result = getAvailabilityWiFi();
        result = 31 * result + getAvailabilityMobile();
        result = 31 * result + getAvailabilityGPS();
        return result;
    }
    
    public int getAvailabilityGPS() {
        
        return availabilityGPS;
    }
    
    public int getAvailabilityMobile() {
        
        return availabilityMobile;
    }
    
    public int getAvailabilityWiFi() {
        
        return availabilityWiFi;
    }
    
    public int getConnectivityType() {
        
        return connectivityType;
    }
    
    public long getOffset() {
        
        return offset;
    }
    
    public long getTimestamp() {
        
        return timestamp;
    }
    
    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    @NonNull
    public String toString() {
        
        // Each label changes only when its code is exactly 1; 0, 2, negatives or any other value
        // stay unavailable.
        String availableWiFi = "CONNECTION_UNAVAILABLE";//$NON-NLS-1$
        String availableMobile = "CONNECTION_UNAVAILABLE";//$NON-NLS-1$
        String availableGPS = "CONNECTION_UNAVAILABLE";//$NON-NLS-1$
        
        String connectivityTypeDescription;
        // Codes 1 to 5 map to none, WiFi, 2G, 3G and 4G; any other value, including 0, falls to
        // unknown. For example 3 prints CONNECTION_TYPE_2G.
        switch (connectivityType) {
            case 1:
                connectivityTypeDescription = "CONNECTION_TYPE_NONE";//$NON-NLS-1$
                break;
            case 2:
                connectivityTypeDescription = "CONNECTION_TYPE_WIFI";//$NON-NLS-1$
                break;
            case 3:
                connectivityTypeDescription = "CONNECTION_TYPE_2G";//$NON-NLS-1$
                break;
            case 4:
                connectivityTypeDescription = "CONNECTION_TYPE_3G";//$NON-NLS-1$
                break;
            case 5:
                connectivityTypeDescription = "CONNECTION_TYPE_4G";//$NON-NLS-1$
                break;
            default:
                connectivityTypeDescription = "CONNECTION_TYPE_UNKNOWN";//$NON-NLS-1$
        }
        
        // 1 marks an available connection
        if (availabilityWiFi == 1) {
            
            availableWiFi = "CONNECTION_AVAILABLE";//$NON-NLS-1$
        }
        
        if (availabilityMobile == 1) {
            
            availableMobile = "CONNECTION_AVAILABLE";//$NON-NLS-1$
        }
        
        if (availabilityGPS == 1) {
            
            availableGPS = "CONNECTION_AVAILABLE";//$NON-NLS-1$
        }
        
        // One "name: value" line per field inside brackets, with the timestamp rendered through
        // DateUtils.formatDateWithOffset rather than as a raw long.
        return StringHelper.startBuilder("Connectivity [\ntimestamp: ").append(DateUtils.formatDateWithOffset(timestamp, offset)).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("connectivityType: ").append(connectivityTypeDescription).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("availabilityWiFi: ").append(availableWiFi).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("availabilityMobile: ").append(availableMobile).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("availabilityGPS: ").append(availableGPS).append("\n")//$NON-NLS-1$//$NON-NLS-2$
                .append("]")//$NON-NLS-1$
                .toString();
    }
}
