// Stand-in for com.huawei.hms.maps.model.BitmapDescriptorFactory (Huawei HMS is not served).
package com.huawei.hms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
