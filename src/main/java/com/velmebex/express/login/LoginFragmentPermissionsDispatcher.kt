/*
 * Gates LoginFragment.checkWritePermission behind the external storage write permission. If the
 * permission is already held it runs directly; otherwise the permission is requested under request
 * code 1. The fragment must forward its results to onRequestPermissionsResult, which runs
 * checkWritePermission on grant. On denial it calls onStoragePermissionNeverAsk when no rationale
 * should be shown, and onStoragePermissionDenied otherwise.
 */
package com.velmebex.express.login

import permissions.dispatcher.PermissionUtils

private const val REQUEST_CHECKWRITEPERMISSION = 1

private val PERMISSION_CHECKWRITEPERMISSION =
        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun LoginFragment.checkWritePermissionWithPermissionCheck() {
    val PERMISSIONS_GRANTED = PermissionUtils.hasSelfPermissions(activity,
        *PERMISSION_CHECKWRITEPERMISSION)
    if (PERMISSIONS_GRANTED) {
        checkWritePermission()
    } else {
        requestPermissions(PERMISSION_CHECKWRITEPERMISSION, REQUEST_CHECKWRITEPERMISSION)
    }
}

/**
 * Results for any other request code are ignored.
 */
fun LoginFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CHECKWRITEPERMISSION -> {
            // Check if the only required permission has been granted
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkWritePermission()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                        *PERMISSION_CHECKWRITEPERMISSION)) {
                   onStoragePermissionNeverAsk()
                } else {
                    onStoragePermissionDenied()
                }
            }
        }
    }
}
