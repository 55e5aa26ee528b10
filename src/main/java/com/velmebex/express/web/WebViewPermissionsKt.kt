/*
 * Gates image downloads behind the write-external-storage permission. A download either runs at
 * once or is parked in pendingRequest while the system asks; onRequestPermissionsResult then
 * grants it or reports the denial, and clears it in both cases.
 */
package com.velmebex.express.web

import android.Manifest
import android.annotation.SuppressLint
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

// region Permissions Request
@SuppressLint("NoWriteExternalStorage")
internal const val REQUEST_DOWNLOAD_IMAGE = 0

@SuppressLint("NoWriteExternalStorage")
internal val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)


/**
 * Held at file level, so only one download waits at a time; a second request before the result
 * arrives replaces the first.
 */
private var pendingRequest: GrantableRequest? = null

@SuppressLint("NeedOnRequestPermissionsResult", "NoWriteExternalStorage")
fun WebViewFragment.downloadImageWithPermissionCheck(imageUrl: String) {
    if (PermissionUtils.hasSelfPermissions(activity, *permissions)) {
        downloadImage(imageUrl)
    } else {
        pendingRequest = WebViewStoragePermissionRequest(this, imageUrl)
        requestPermissions(permissions, REQUEST_DOWNLOAD_IMAGE)
    }
}

/**
 * The fragment's permission results must be forwarded here, or a parked download never runs; other
 * request codes are ignored.
 */
fun WebViewFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOAD_IMAGE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // Permission Granted
                pendingRequest?.grant()
            } else {
                // Permission Denied
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *permissions)) {
                    onStoragePermissionNeverAsk()
                } else {
                    onStoragePermissionDenied()
                }
            }
            pendingRequest = null
        }
    }
}
// endregion
