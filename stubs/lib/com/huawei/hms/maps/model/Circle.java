// Stand-in for com.huawei.hms.maps.model.Circle (Huawei HMS is not served).
package com.huawei.hms.maps.model;

import java.util.List;

/** A circle on a HuaweiMap; removing it takes it off the map's circle list. */
public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }

    public void remove() {
        owner.remove(this);
    }
}
