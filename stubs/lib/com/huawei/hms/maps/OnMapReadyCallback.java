// Stand-in for com.huawei.hms.maps.OnMapReadyCallback (Huawei HMS is not served).
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
