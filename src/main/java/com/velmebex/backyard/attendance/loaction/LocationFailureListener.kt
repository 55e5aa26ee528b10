/*
 * Handles a failed location settings check by its status code. A fixable setting interrupts
 * location and opens the system resolution dialog, an unchangeable one reports failure, and any
 * other code is ignored.
 */
package com.velmebex.backyard.attendance.loaction

import android.app.Activity
import android.content.IntentSender
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.location.LocationSettingsStatusCodes
import com.huawei.hmf.tasks.OnFailureListener

class LocationFailureListener(private val locationCallback: HuaweiLocationCallback, private val activity: Activity) :
    OnFailureListener {
    override fun onFailure(exception: java.lang.Exception?) {
        // The exception is cast to ApiException, so only that kind can reach the status switch.
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                // The location settings can be fixed by the user through a system dialog.
                locationCallback.onLocationInterrupted()
                try {
                    val resolvable = exception as ResolvableApiException
                    // The user's choice comes back to the activity's onActivityResult with the
                    // request code REQUEST_RESOLVE_CODE (273).
                    resolvable.startResolutionForResult(activity, LocationTracker.REQUEST_RESOLVE_CODE)
                } catch (sendException: IntentSender.SendIntentException) {
                    // The resolution dialog could not be started; nothing else to do.
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                locationCallback.onLocationFail()
            }
        }
    }

}
