/*
 * Runs the permission flow for BaseFragment by hand with PermissionsDispatcher's PermissionUtils,
 * using request code 2 and the same three permissions as the annotations.
 * requestCameraWithPermissionCheck is the entry point, and the system's answer comes back into the
 * result handler here.
 */
package com.velmebex.backyard.attendance

import android.Manifest
import permissions.dispatcher.PermissionUtils

private val requestCode = 2
private val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

fun BaseFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        com.velmebex.backyard.attendance.requestCode -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> {
                    // all permissions granted
                    requestCamera()
                }
                // A rationale still being allowed means a plain denial; otherwise the request is
                // treated as never-ask-again.
                PermissionUtils.shouldShowRequestPermissionRationale(this, * cameraPermissions) -> onLocationPermissionDenied()
                else -> onLocationPermissionNeverAsk()
            }
        }
    }
}

fun BaseFragment.requestCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(activity, *cameraPermissions)) {
        requestCamera()
    } else {
        // The answer arrives in BaseFragment.onRequestPermissionsResult, which routes it back to
        // the handler above.
        requestPermissions(
                cameraPermissions,
                com.velmebex.backyard.attendance.requestCode
        )
    }
}
