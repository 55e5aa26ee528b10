// Stand-in for com.huawei.hms.maps.model.BitmapDescriptor (Huawei HMS is not served).
package com.huawei.hms.maps.model;

/** An image for a marker, named by its drawable resource. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
