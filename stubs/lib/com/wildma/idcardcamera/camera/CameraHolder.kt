// Stands in for IDCardCamera's holder of the open camera: CameraPreview opens the back camera into it
// and LitterCodeCameraActivity takes its one-shot preview frame from it.
package com.wildma.idcardcamera.camera

import android.hardware.Camera

@Suppress("DEPRECATION")
object CameraHolder {
    /** The camera the visible CameraPreview holds; null while no preview surface exists or opening failed. */
    @JvmStatic
    var camera: Camera? = null
}
