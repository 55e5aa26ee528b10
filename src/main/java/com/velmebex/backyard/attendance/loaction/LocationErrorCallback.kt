/*
 * Adds empty failure and interruption hooks, overridable by subclasses, to the Google location
 * callback.
 */
package com.velmebex.backyard.attendance.loaction

import com.google.android.gms.location.LocationCallback

open class LocationErrorCallback: LocationCallback() {
    open fun onLocationFail(e: Exception) {}
    open fun onLocationInterrupted() {}
}
