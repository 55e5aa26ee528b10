/*
 * Runs CancelParcelFragment.toWriteName only once permission to write external storage is held. It
 * requests the permission first when it is missing and continues from the result callback.
 */
package com.velmebex.express.pickup

import permissions.dispatcher.PermissionUtils

private const val REQUEST_WRITE_NAME: Int = 0

private val PERMISSIONS: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun CancelParcelFragment.toWriteNameWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this.activity, *PERMISSIONS)) {
        this.toWriteName()
    } else {
        this.requestPermissions(PERMISSIONS,REQUEST_WRITE_NAME)
    }
}

/**
 * Proceeds only for this request code when every result is granted; a denial or any other request
 * code does nothing.
 */
fun CancelParcelFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_WRITE_NAME ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                this.toWriteName()
            }
    }
}
