package com.velmebex.location

import com.google.android.gms.location.LocationCallback

/**
 * Adds settings-failure hooks to LocationCallback. Both default to no-ops, so subclasses override
 * only what they need.
 */
open class LocationCallbackAdapter : LocationCallback() {

    /**
     * Location settings need to be resolved by the user
     */
    open fun onLocationInterrupted() {
    }

    /**
     * Location settings unavailable or location updates failed
     */
    open fun onLocationFail() {
    }
}
