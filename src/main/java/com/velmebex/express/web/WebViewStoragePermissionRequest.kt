/*
 * Holds a deferred image download for the permission flow, which can ask for the permission again,
 * report a denial or start the download.
 */
package com.velmebex.express.web

import android.annotation.SuppressLint
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

@SuppressLint("NoWriteExternalStorage")
internal class WebViewStoragePermissionRequest(
        target: WebViewFragment,
        private val imageUrl: String
) : GrantableRequest {
    /**
     * Held weakly so a parked request does not keep a destroyed fragment alive; once the fragment
     * has been collected, every method does nothing.
     */
    private val weakTarget: WeakReference<WebViewFragment> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.requestPermissions(permissions, REQUEST_DOWNLOAD_IMAGE)
    }

    override fun cancel() {
        weakTarget.get()?.apply {
            this.onStoragePermissionDenied()
        }
    }

    override fun grant() {
        weakTarget.get()?.downloadImage(imageUrl)
    }

}
