// Stand-in for com.huawei.hms.location.LocationResult (Huawei HMS is not served).
package com.huawei.hms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** One batch of location fixes, newest last. */
public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
