/*
 * Wraps the fused location client to check location settings and then stream position updates to a
 * callback on the main thread. startLocationUpdate runs the settings check first, and only on
 * success are updates requested. A settings failure goes to LocationFailureListener, and a failed
 * update request goes to onLocationFail. stopLocationUpdate must receive the same callback
 * instance to end the stream. The companion holds the request codes that activities match in
 * onActivityResult, and it opens the app's details settings page.
 */
package com.velmebex.backyard.attendance.loaction

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import com.velmebex.core.app.ExpressApplication
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationServices
import com.huawei.hms.location.LocationSettingsRequest
import com.huawei.hms.location.LocationSettingsResponse
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hmf.tasks.Task

class LocationTracker {

    /**
     * Built from the application instance rather than from an activity.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? =
        LocationServices.getFusedLocationProviderClient(ExpressApplication.instance())

    /**
     * Location permission is not checked here, so the caller must already hold it. The result is
     * null only when the client is null.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocationTask(): Task<Location>? {
        return mFusedLocationClient?.lastLocation
    }

    /**
     * Create a LocationRequest instance.
     *
     * @return The created LocationRequest instance.
     */
    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        // Set the interval for location updates, in milliseconds.
        locationRequest.interval = 10000L
        // Set the fastest update interval, in milliseconds.
        locationRequest.fastestInterval = 5000L
        // Set the preferred location acquisition mode.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }


    /**
     * Check the location settings, then request location updates on the main looper.
     *
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdate(activity: Activity, locationCallback: HuaweiLocationCallback) {
        if (activity.isFinishing) return
        // The same request feeds both the settings check and the update request, so the check
        // covers exactly the requested priority and intervals.
        val locationRequest = createLocationRequest()
        val locationSettingsRequest = LocationSettingsRequest.Builder().addLocationRequest(
            locationRequest
        ).build()
        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                override fun onSuccess(response: LocationSettingsResponse?) {
                    mFusedLocationClient?.let {
                        val locationTask = it.requestLocationUpdates(
                            locationRequest, locationCallback as LocationCallback, Looper.getMainLooper())
                        // Success of the request carries no data, so VoidSuccessListener ignores
                        // it; positions arrive only through the callback.
                        locationTask?.addOnSuccessListener(VoidSuccessListener)?.addOnFailureListener(object :
                            OnFailureListener {
                            override fun onFailure(exception: java.lang.Exception?) {
                                locationCallback.onLocationFail()
                            }
                        })
                    }
                }
            })
            .addOnFailureListener(
                LocationFailureListener(
                    locationCallback,
                    activity
                )
            )
    }

    /**
     * Stop the location update.
     *
     */
    fun stopLocationUpdate(locationCallback: HuaweiLocationCallback) {
        mFusedLocationClient?.removeLocationUpdates(
            locationCallback as LocationCallback
        )
    }

    companion object {
        const val REQUEST_RESOLVE_CODE = 273
        const val REQUEST_APP_SETTINGS_CODE = 274

        /**
         * Opens this app's details page in system settings, and the return arrives with
         * REQUEST_APP_SETTINGS_CODE. If no activity can handle the intent, the error is only
         * printed.
         */
        fun startAppSettingPage(activity: Activity) {
            try {
                val intent = Intent()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package",
                    activity.packageName, null)
                activity.startActivityForResult(intent,
                    REQUEST_APP_SETTINGS_CODE)
            } catch (e1: ActivityNotFoundException) {
                e1.printStackTrace()
            }
        }
    }
}
