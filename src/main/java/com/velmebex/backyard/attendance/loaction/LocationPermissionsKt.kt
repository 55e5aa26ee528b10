package com.velmebex.backyard.attendance.loaction

import permissions.dispatcher.PermissionUtils

/**
 * Results are matched on this code, so it must not clash with the fragment's other permission
 * requests.
 */
private const val REQUEST_CODE: Int = 3

private val PERMISSIONS: Array<String> = arrayOf(
    "android.permission.ACCESS_FINE_LOCATION",
    "android.permission.ACCESS_COARSE_LOCATION"
)

/**
 * Requests the location permissions, or requests the location directly if they are already granted.
 */
fun RequestLocationFragment.requestLocationWithPermissionCheck() {
    val activity = activity
    // Both fine and coarse permission must be granted; if either is missing, both are requested.
    if (PermissionUtils.hasSelfPermissions(activity,
            *PERMISSIONS)) {
        requestLocation()
    } else {
        requestPermissions(PERMISSIONS,
            REQUEST_CODE
        )
    }
}

/**
 * Process the permission request response result.
 */
fun RequestLocationFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Other request codes are ignored.
    when (requestCode) {
        REQUEST_CODE -> {
            // This is true only when every returned grant result is granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // All requested permissions are granted.
                requestLocation()
            } else {
                // User rejects the permission application. If the user also checked "Never ask again", no rationale should be shown.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSIONS)) {
                    onLocationPermissionNeverAsk()
                } else {
                    // Permission denied.
                    onLocationPermissionDenied()
                }
            }
        }
    }
}
