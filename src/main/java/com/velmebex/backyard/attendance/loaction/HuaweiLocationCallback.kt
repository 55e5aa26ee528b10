/*
 * Extends the Huawei location callback with empty failure and interruption hooks for subclasses.
 */
package com.velmebex.backyard.attendance.loaction

import com.huawei.hms.location.LocationCallback

open class HuaweiLocationCallback : LocationCallback() {
    open fun onLocationFail() {}

    open fun onLocationInterrupted() {}
}
