// Stand-in for com.huawei.hms.location.LocationCallback (Huawei HMS is not served).
package com.huawei.hms.location;

/** Receives the updates requested with FusedLocationProviderClient.requestLocationUpdates. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
