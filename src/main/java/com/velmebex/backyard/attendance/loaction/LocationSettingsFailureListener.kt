package com.velmebex.backyard.attendance.loaction

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnFailureListener

internal class LocationSettingsFailureListener(
    private val locationCallback: LocationErrorCallback,
    private val activity: Activity
) :
    OnFailureListener {

    override fun onFailure(e: Exception) {
        // Expects the settings check to fail with an ApiException.
        val statusCode = (e as ApiException).statusCode
        when (statusCode) {
            // The caller is told first, so it can pause before the dialog takes over. The outcome
            // reaches the activity's onActivityResult with REQUEST_CODE_RESOLVE, and updates are
            // not restarted here.
            CommonStatusCodes.RESOLUTION_REQUIRED -> {

                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                // send a callback to the caller to handle
                locationCallback.onLocationInterrupted()

                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().

                    val resolvable = e as ResolvableApiException
                    resolvable.startResolutionForResult(activity, LocationHelper.REQUEST_CODE_RESOLVE)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }

            }
            // Status codes other than these two reach neither callback.
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {

                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                locationCallback.onLocationFail(e)

            }
        }
    }
}
