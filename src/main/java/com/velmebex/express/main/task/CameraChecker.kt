package com.velmebex.express.main.task

import android.content.pm.PackageManager
import com.velmebex.core.app.ExpressApplication

/**
 * Whether the device has a camera, which the scan screens and photo uploads need; MainFragment warns
 * on every resume while none is found.
 */
object CameraChecker {
    fun hasCamera(): Boolean =
            ExpressApplication.instance().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
