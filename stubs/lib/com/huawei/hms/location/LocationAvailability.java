// Stand-in for com.huawei.hms.location.LocationAvailability (Huawei HMS is not served).
package com.huawei.hms.location;

/** Whether fixes can currently be had. */
public class LocationAvailability {
    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
