/*
 * Groups constants for location update delivery: an intent action name and a request code.
 */
package com.velmebex.location.api

object LocationUpdatesConfig {

    const val ACTION_LOCATION_UPDATES = "com.flash.express.action.LOCATION_UPDATES"

    const val requestCode = 274

    private var lastLocationTime = 0L

    private const val TAG = "LocationUpdatesReceiver"
}
