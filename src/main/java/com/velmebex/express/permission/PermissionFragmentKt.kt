/*
 * Routes each guarded action of a PermissionFragment through a permission check made against its
 * host activity. When access is missing, it calls the fragment's own requestPermissions, so the
 * result returns to this fragment rather than to the activity. The fragment must pass its code and
 * results to onRequestPermissionsResult here, which branches by request code. A pending photo
 * request survives the dialog in this file's own pendingTakePhotoRequest, kept apart from the
 * activity's.
 */
package com.velmebex.express.permission

import android.Manifest
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Codes 8 to 14 are distinct among themselves and stay clear of the activity codes 2 to 7, which
 * the when dispatch relies on.
 */
private const val callLogRequestCode = 8
private const val cameraRequestCode = 9
private const val locationRequestCode = 10
private const val storageRequestCode = 11
private const val startRecordRequestCode = 12
internal const val fragmentTakePhotoRequestCode = 13
private const val writeNameRequestCode = 14

/**
 * One slot shared by all PermissionFragment instances; a newer photo request overwrites an
 * unanswered one.
 */
private var pendingTakePhotoRequest: GrantableRequest? = null
/**
 * Only READ_CALL_LOG here, whereas the activity variant also requires READ_PHONE_STATE.
 */
private val callLogPermissions = arrayOf(Manifest.permission.READ_CALL_LOG)
private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
/**
 * Both entries must be granted before startRecord runs.
 */
private val recordAudioPermissions = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)
private val writeNamePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
internal val fragmentTakePhotoPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun PermissionFragment.requestCallLogPermissionWithPermissionCheck() {
    // The host activity serves as the Context for reading the current grant state.
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *callLogPermissions)) {
        requestCallLogPermission()
    } else {
        // Requesting through the fragment rather than through ActivityCompat delivers the result
        // to this fragment.
        requestPermissions(callLogPermissions, callLogRequestCode)
    }
}

fun PermissionFragment.requestCameraPermissionWithPermissionCheck() {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *cameraPermissions)) {
        requestCameraPermission()
    } else {
        requestPermissions(cameraPermissions, cameraRequestCode)
    }
}

fun PermissionFragment.requestLocationPermissionWithPermissionCheck() {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *locationPermissions)) {
        requestLocationPermission()
    } else {
        requestPermissions(locationPermissions, locationRequestCode)
    }
}

fun PermissionFragment.requestStoragePermissionWithPermissionCheck() {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *storagePermissions)) {
        requestStoragePermission()
    } else {
        requestPermissions(storagePermissions, storageRequestCode)
    }
}

fun PermissionFragment.startRecordWithPermissionCheck() {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *recordAudioPermissions)) {
        startRecord()
    } else {
        requestPermissions(recordAudioPermissions, startRecordRequestCode)
    }
}

fun PermissionFragment.toTakePhotoWithPermissionCheck(targetRequestId: Int) {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *fragmentTakePhotoPermissions)) {
        toTakePhoto(targetRequestId)
    } else {
        // The request stores targetRequestId, so a later grant calls toTakePhoto with the same
        // value.
        pendingTakePhotoRequest = PermissionFragmentTakePhotoRequest(this, targetRequestId)
        requestPermissions(fragmentTakePhotoPermissions, fragmentTakePhotoRequestCode)
    }
}

fun PermissionFragment.toWriteNameWithPermissionCheck() {
    val context = this.activity
    if (PermissionUtils.hasSelfPermissions(context, *writeNamePermissions)) {
        toWriteName()
    } else {
        requestPermissions(writeNamePermissions, writeNameRequestCode)
    }
}

/**
 * Request codes not listed below fall through the when and are ignored.
 */
fun PermissionFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        callLogRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestCallLogPermission()
            } else {
                // This is the fragment overload of the rationale check: after a denial, false
                // leads to the never-ask callback and true leads to the plain denied one.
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
        // Grant replays the stored photo call, a denial is silent, and the slot is emptied either
        // way.
        fragmentTakePhotoRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingTakePhotoRequest?.grant()
            }
            pendingTakePhotoRequest = null
        }
        // Only the grant case acts; a refused recording permission calls nothing.
        startRecordRequestCode -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startRecord()
            }
        }
        // Reuses the storage callbacks, so this denial looks the same as one from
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
