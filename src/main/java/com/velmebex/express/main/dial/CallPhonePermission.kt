/*
 * Places a phone call from ScanDialFragment only once the CALL_PHONE runtime permission is held.
 * If it is already granted, the call starts at once. If not, the number is parked in a pending
 * request, and the permission result callback replays it.
 */
package com.velmebex.express.main.dial

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_CALL_PHONE = 15

internal val permissions = arrayOf("android.permission.CALL_PHONE")

private var pendingRequest: GrantableRequest? = null

fun ScanDialFragment.callAndListenPhoneWithPermissionCheck(phoneNumber: String?) {
    if (PermissionUtils.hasSelfPermissions(activity, *permissions)) {
        callAndListenPhone(phoneNumber)
    } else {
        pendingRequest = CallPhonePermissionRequest(this, phoneNumber)
        requestPermissions(permissions, REQUEST_CALL_PHONE)
    }
}

// Resumes the pending call once the permission has been granted
fun ScanDialFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CALL_PHONE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingRequest?.grant()
            }
            // The pending request is cleared after every result, granted or denied, so a refused
            // call is never placed later.
            pendingRequest = null
        }
        else -> {
        }
    }
}
