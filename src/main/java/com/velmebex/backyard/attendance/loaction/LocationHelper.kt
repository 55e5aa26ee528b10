/*
 * Wraps the fused location provider behind one shared instance. startLocationUpdate first checks
 * the device's location settings against a high-accuracy request. If they pass, it subscribes the
 * caller's LocationErrorCallback. If not, LocationSettingsFailureListener either starts a
 * resolution dialog or reports a failure. To unsubscribe, stopLocationUpdate needs the same
 * callback object. The companion's request codes let the host activity tell these screens' results
 * apart in onActivityResult.
 */
package com.velmebex.backyard.attendance.loaction

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.Settings
import com.velmebex.core.app.AppContext
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task

class LocationHelper private constructor() {

    /**
     * Nullable, so every use below goes through a safe call; nothing reassigns it.
     */
    private var fusedLocationClient: FusedLocationProviderClient? =
        LocationServices.getFusedLocationProviderClient(AppContext.applicationContext())

    /**
     * Sets up a high accuracy location request with an update interval of 5 seconds
     * and a fastest update interval of 3 seconds.
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            interval = 5000
            fastestInterval = 3000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }


    /**
     * Does not check permissions, so the caller must already hold location permission. The task
     * may complete with a null location when none is cached.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocationTask(): Task<Location>? {
        return fusedLocationClient?.lastLocation
    }

    /**
     * Does nothing for a finishing activity. The interval argument replaces only the fastest
     * interval and keeps the 5 s nominal one. Passing 1000, for example, still asks for updates
     * every 5 s but accepts them as often as every 1 s.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdate(
        activity: Activity,
        locationCallback: LocationErrorCallback,
        interval: Long
    ) {
        if (activity.isFinishing) return
        val locationRequest = createLocationRequest().also {
            it.fastestInterval = interval
        }
        val client = LocationServices.getSettingsClient(activity)
        client.checkLocationSettings(
            LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        )
            .addOnSuccessListener {
                // A null looper delivers updates on the calling thread, which is the main thread
                // where this success listener runs. If subscribing fails, the error goes to
                // onLocationFail.
                fusedLocationClient?.requestLocationUpdates(
                    locationRequest,
                    locationCallback, null
                )?.addOnFailureListener(OnFailureListener { e ->
                    locationCallback.onLocationFail(e)
                })
            }
            .addOnFailureListener(activity, LocationSettingsFailureListener(locationCallback, activity))
    }

    /**
     * Removes only the callback instance that was passed to startLocationUpdate; any other
     * instance removes nothing.
     */
    fun stopLocationUpdate(locationCallback: LocationErrorCallback) {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    companion object {

        /**
         * REQUEST_CODE_RESOLVE marks the location settings dialog started by
         * LocationSettingsFailureListener. REQUEST_CODE_APP_SETTINGS marks the app details page
         * opened by startAppSettingPage.
         */
        const val REQUEST_CODE_RESOLVE = 0x111
        const val REQUEST_CODE_APP_SETTINGS = 0x112

        private var instance: LocationHelper? = null

        /**
         * Creates the instance on the first call and returns that same object afterwards.
         */
        fun getInstance(): LocationHelper {
            if (instance == null) {
                instance = LocationHelper()
            }

            return instance!!
        }

        /**
         * Go to Settings page to set App permission
         *
         *
         * If you are interested in the result here, override onActivityResult of Activity
         */
        fun startAppSettingPage(activity: Activity) {
            // Targets this app's details page through a package URI built from the activity's
            // package name. If no activity handles the intent, the exception is only printed and
            // nothing opens.
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

}
