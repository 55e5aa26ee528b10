/*
 * Gates LocationFragment.toAttendance behind camera and external storage permissions.
 * toAttendanceWithPermissionCheck calls it at once when all three are held, and otherwise asks for
 * them under request code 0. The fragment must forward its permission results to
 * onRequestPermissionsResult. That method runs toAttendance only if every result is granted, and
 * otherwise picks the never-ask or the denied handler.
 */
package com.velmebex.backyard.attendance.loaction

import permissions.dispatcher.PermissionUtils

private const val REQUEST_CODE = 0

private val CAMERA_AND_STORAGE_PERMISSIONS = arrayOf(
    android.Manifest.permission.CAMERA,
    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    android.Manifest.permission.READ_EXTERNAL_STORAGE
)

fun LocationFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CODE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                toAttendance()
            } else {
                // When a denied permission shows no rationale, the user is treated as having
                // chosen never to be asked again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *CAMERA_AND_STORAGE_PERMISSIONS)) {
                    onCameraPermissionNeverAsk()
                } else {
                    onCameraPermissionDenied()
                }
            }
        }
    }
}

fun LocationFragment.toAttendanceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(activity, *CAMERA_AND_STORAGE_PERMISSIONS)) {
        toAttendance()
    } else {
        requestPermissions(
            CAMERA_AND_STORAGE_PERMISSIONS,
            REQUEST_CODE
        )
    }
}
