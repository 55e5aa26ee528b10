// Stands in for IDCardCamera's CameraPreview: a SurfaceView that opens the back camera while its surface
// exists, shows the preview, toggles the torch and autofocuses. The open camera is kept in CameraHolder.
package com.wildma.idcardcamera.camera

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

@Suppress("DEPRECATION")
class CameraPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
        setOnClickListener { focus() }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        } ?: return
        CameraHolder.camera = camera
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
            release()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val camera = CameraHolder.camera ?: return
        try {
            camera.stopPreview()
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
            // the preview stays stopped; takePhoto then gets no frame
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        release()
    }

    private fun release() {
        CameraHolder.camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        CameraHolder.camera = null
    }

    fun startPreview() {
        CameraHolder.camera?.startPreview()
    }

    /** Starts an autofocus pass; ignored when no camera is open or the camera is not previewing. */
    fun focus() {
        try {
            CameraHolder.camera?.autoFocus(null)
        } catch (e: RuntimeException) {
        }
    }

    /** Switches the torch on or off and returns whether it is now on (false without a camera or torch). */
    fun switchFlashLight(): Boolean {
        val camera = CameraHolder.camera ?: return false
        val parameters = camera.parameters
        val on = parameters.flashMode != Camera.Parameters.FLASH_MODE_TORCH
        val mode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        if (parameters.supportedFlashModes?.contains(mode) != true) return false
        parameters.flashMode = mode
        camera.parameters = parameters
        return on
    }
}
