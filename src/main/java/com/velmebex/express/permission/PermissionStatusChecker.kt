/*
 * Reports whether the app currently holds each of four permissions, without requesting any of
 * them.
 */
package com.velmebex.express.permission

import android.Manifest
import android.content.Context
import permissions.dispatcher.PermissionUtils

object PermissionStatusChecker {

    /**
     * Returns a new list in the fixed order storage, phone state, fine location, camera, with one
     * PermissionStatus for each entry. Each permission is checked on its own, so one missing grant
     * does not hide the others.
     */
    fun getAppPermissionStatus(context: Context): ArrayList<PermissionStatus> {
        val requestPermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        )
        return ArrayList<PermissionStatus>().apply {
            for (permissionString in requestPermissions) {
                val hasPermission = PermissionUtils.hasSelfPermissions(context, permissionString)
                add(
                    PermissionStatus(
                        permissionString,
                        hasPermission
                    )
                )
            }
        }
    }
}
