/*
 * Wraps the fused location provider and the settings client to read the last location and to run
 * high-accuracy updates. locationParamCheck and startLocationUpdate both check the device's
 * location settings against the request from createLocationRequest, and only startLocationUpdate
 * subscribes, only after that check succeeds. A resolvable settings failure opens the system
 * resolution dialog, whose result returns to the activity under the caller's request code or
 * RESOLUTION_REQUEST_CODE. Other failures reach the LocationCallbackAdapter hooks.
 * stopLocationUpdate removes updates by callback object, so it needs the same adapter that was
 * passed to startLocationUpdate.
 */
package com.velmebex.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.location.Location
import android.net.Uri
import android.provider.Settings
import com.velmebex.core.app.ExpressApplication
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

class LocationHelper {

    companion object {
        /**
         * Request code under which LocationFailureListener starts the settings resolution dialog,
         * seen later in the activity's onActivityResult.
         */
        const val RESOLUTION_REQUEST_CODE = 273
        /**
         * Request code used when startAppSettingPage opens this app's system details page.
         */
        const val SETTINGS_REQUEST_CODE = 274

        /**
         * Opens the system details-settings page for the activity's own package. If no activity
         * handles the intent, it only prints the stack trace.
         */
        fun startAppSettingPage(activity: Activity) {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Nullable, but it is assigned in init and never cleared here, though every use still goes
     * through ?.
     */
    private var mFusedLocationClient: FusedLocationProviderClient?

    // Constructor
    init {
        // Built from the application instance, not from any activity passed to the methods.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ExpressApplication.instance())
    }

    /**
     * Asks for updates about every 10 s, never faster than every 5 s, at high accuracy. The same
     * request is both checked against settings and used for the subscription.
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    // Require location permission
    @SuppressLint("MissingPermission")
    fun getLastLocationTask(): Task<Location>? = mFusedLocationClient?.lastLocation

    /**
     * Only checks settings and subscribes to nothing; success does nothing. A resolvable failure
     * shows the system dialog under the caller's requestCode.
     */
    fun locationParamCheck(activity: Activity, requestCode: Int) {
        val locationRequest = createLocationRequest()
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        // Uses the application as context and a listener not scoped to the activity, unlike
        // startLocationUpdate.
        LocationServices.getSettingsClient(activity.application)
                .checkLocationSettings(builder.build())
                .addOnFailureListener(ResolutionFailureListener(activity, requestCode))
    }

    // Require location permission
    @SuppressLint("MissingPermission")
    fun startLocationUpdate(activity: Activity, locationCallback: LocationCallbackAdapter) {
        // A finishing activity gets no settings check and no updates, and its callback is never
        // called.
        if (activity.isFinishing) return

        val locationRequest = createLocationRequest()

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        val task = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                    override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                        // If the update request itself fails, the adapter's onLocationFail runs. A
                        // null client skips both the request and that hook.
                        mFusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
                                ?.addOnFailureListener(object : OnFailureListener {
                                    override fun onFailure(e: Exception) {
                                        locationCallback.onLocationFail()
                                    }
                                })
                    }
                })

        // Activity-scoped listener, removed when the activity stops, so a failure after that
        // reaches no callback.
        task.addOnFailureListener(activity, LocationFailureListener(locationCallback, activity))
    }

    fun stopLocationUpdate(locationCallback: LocationCallbackAdapter) {
        mFusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    /**
     * Failure handler for locationParamCheck. Only a ResolvableApiException is acted on; any other
     * failure is dropped.
     */
    private class ResolutionFailureListener(private val activity: Activity,
                                            private val requestCode: Int) : OnFailureListener {
        override fun onFailure(e: Exception) {
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // The dialog's outcome comes back to the activity's onActivityResult with
                    // requestCode.
                    e.startResolutionForResult(activity, requestCode)
                } catch (sendException: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Failure handler for startLocationUpdate that maps the settings status code onto the
     * adapter's hooks.
     */
    private class LocationFailureListener(private val callback: LocationCallbackAdapter,
                                          private val activity: Activity) : OnFailureListener {
        override fun onFailure(e: Exception) {
            // Status codes other than the two handled below leave the callback untouched.
            when ((e as ApiException).statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    // The callback is told before the dialog is shown. Nothing in this class
                    // retries the subscription after the dialog closes.
                    callback.onLocationInterrupted()
                    try {
                        (e as ResolvableApiException).startResolutionForResult(
                                activity,
                                RESOLUTION_REQUEST_CODE)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }

                // No dialog can fix these settings, so the adapter is told the location attempt
                // failed.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    callback.onLocationFail()
                }
            }
        }
    }
}
