/*
 * Weakly holds a PermissionFragment across the permission dialog, so grant can call toTakePhoto
 * with the stored code and proceed can ask again through the fragment; cancel does nothing.
 */
package com.velmebex.express.permission

import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class PermissionFragmentTakePhotoRequest(target: PermissionFragment, private val requestCode: Int) : GrantableRequest {
    private val weakTarget: WeakReference<PermissionFragment> = WeakReference(target)
    override fun proceed() {
        weakTarget.get()?.requestPermissions(fragmentTakePhotoPermissions, fragmentTakePhotoRequestCode)
    }

    override fun cancel() {
    }

    override fun grant() {
        weakTarget.get()?.toTakePhoto(requestCode)
    }
}
