/*
 * Keeps a pending photo capture for a PermissionActivity: grant runs toTakePhoto with the stored
 * code if the activity still exists, and proceed asks again for the photo permissions.
 */
package com.velmebex.express.permission

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class PermissionActivityTakePhotoRequest(target: PermissionActivity, private val requestCode: Int) : GrantableRequest {
    /**
     * Weak, so the file-level pending request cannot keep a finished activity alive.
     */
    private val weakTarget: WeakReference<PermissionActivity> = WeakReference(target)
    override fun proceed() {
        weakTarget.get()?.let {
            ActivityCompat.requestPermissions(it, activityTakePhotoPermissions, activityTakePhotoRequestCode)
        } ?: return
    }

    override fun cancel() {
    }

    override fun grant() {
        weakTarget.get()?.toTakePhoto(requestCode)
    }
}
