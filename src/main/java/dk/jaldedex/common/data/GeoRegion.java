/*
 * A named circular area that becomes a Geofence firing on entry and never expiring, and that sorts
 * by name.
 */
package dk.jaldedex.common.data;

import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;

import java.util.UUID;

public class GeoRegion implements Comparable {

    public String id;
    public String name;
    public double latitude;
    public double longitude;
    public float radius;

    public Geofence geofence() {
        // Each call stores a fresh random id, so id matches only the most recently built geofence.
        id = UUID.randomUUID().toString();
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException when the argument is not a GeoRegion, and NullPointerException
        // when this region's name is null.
        return name.compareTo(((GeoRegion) o).name);
    }
}
