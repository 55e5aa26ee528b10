/*
 * Routes each guarded action of a PermissionActivity through a runtime permission check. Each
 * ...WithPermissionCheck extension runs its action at once when all its permissions are already
 * held; otherwise it asks the system with a request code that belongs to that action alone. The
 * activity must forward its permission results to onRequestPermissionsResult here, which picks the
 * branch by request code and either runs the action or calls a never-ask or denied callback. Only
 * the photo action keeps an argument across that round trip, in pendingTakePhotoRequest.
 */
package com.velmebex.express.permission

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Codes 2 to 7 are distinct, so the when in onRequestPermissionsResult can tell which action a
 * result belongs to, and they do not overlap the fragment codes 8 to 14.
 */
private const val writeNameRequestCode = 7
private const val callLogRequestCode = 2
private const val cameraRequestCode = 3
private const val locationRequestCode = 4
private const val storageRequestCode = 5
internal const val activityTakePhotoRequestCode = 6

/**
 * Holds at most one photo request while the dialog is open; it is shared by every
 * PermissionActivity instance, so a second call before the result arrives replaces the first.
 */
private var pendingTakePhotoRequest: GrantableRequest? = null
/**
 * Both entries must be granted for the call-log action, whereas the fragment variant asks only for
 * READ_CALL_LOG.
 */
private val callLogPermissions = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
private val writeNamePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
/**
 * Internal so PermissionActivityTakePhotoRequest.proceed can reuse this array and its code.
 */
internal val activityTakePhotoPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun PermissionActivity.requestCallLogPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *callLogPermissions)) {
        requestCallLogPermission()
    } else {
        ActivityCompat.requestPermissions(this, callLogPermissions, callLogRequestCode)
    }
}

fun PermissionActivity.requestCameraPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *cameraPermissions)) {
        requestCameraPermission()
    } else {
        ActivityCompat.requestPermissions(this, cameraPermissions, cameraRequestCode)
    }
}

fun PermissionActivity.requestLocationPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *locationPermissions)) {
        requestLocationPermission()
    } else {
        ActivityCompat.requestPermissions(this, locationPermissions, locationRequestCode)
    }
}

fun PermissionActivity.requestStoragePermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        requestStoragePermission()
    } else {
        ActivityCompat.requestPermissions(this, storagePermissions, storageRequestCode)
    }
}

/**
 * targetRequestId reaches toTakePhoto unchanged, either directly or through the pending request;
 * passing 42 here yields toTakePhoto(42) once access is granted.
 */
fun PermissionActivity.toTakePhotoWithPermissionCheck(targetRequestId: Int) {
    if (PermissionUtils.hasSelfPermissions(this, *activityTakePhotoPermissions)) {
        toTakePhoto(targetRequestId)
    } else {
        pendingTakePhotoRequest = PermissionActivityTakePhotoRequest(this, targetRequestId)
        ActivityCompat.requestPermissions(this, activityTakePhotoPermissions, activityTakePhotoRequestCode)
    }
}

fun PermissionActivity.toWriteNameWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *writeNamePermissions)) {
        toWriteName()
    } else {
        ActivityCompat.requestPermissions(this, writeNamePermissions, writeNameRequestCode)
    }
}

fun PermissionActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        callLogRequestCode -> {
            // verifyPermissions is true only when every entry is granted, and an empty array,
            // which Android delivers when the dialog is interrupted, counts as not granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestCallLogPermission()
            } else {
                // After a denial, no rationale to show means the user has blocked further prompts,
                // so the never-ask callback fires; otherwise the plain denied callback does.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *callLogPermissions)) {
                    onCallLogPermissionNeverAsk()
                } else {
                    onCallLogPermissionDenied()
                }
            }
        }
        cameraRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestCameraPermission()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraPermissions)) {
                    onCameraPermissionNeverAsk()
                } else {
                    onCameraPermissionDenied()
                }
            }
        }
        locationRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestLocationPermission()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *locationPermissions)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationPermissionDenied()
                }
            }
        }
        storageRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestStoragePermission()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
                    onWriteStoragePermissionNeverAsk()
                } else {
                    onStoragePermissionDenied()
                }
            }
        }
        // Unlike the other branches, a denial here calls no callback and the photo is simply not
        // taken.
        activityTakePhotoRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingTakePhotoRequest?.grant()
            }
            // Cleared on both outcomes so the stored request does not outlive this result.
            pendingTakePhotoRequest = null
        }
        // Shares the storage denial callbacks, so those handlers cannot tell this action from
        // storageRequestCode.
        writeNameRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                toWriteName()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *writeNamePermissions)) {
                    onWriteStoragePermissionNeverAsk()
                } else {
                    onStoragePermissionDenied()
                }
            }
        }
    }
}
