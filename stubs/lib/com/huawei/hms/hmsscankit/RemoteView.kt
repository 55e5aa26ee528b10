// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.RemoteView (not served from Maven
// Central), with only the members CaptureCameraFragment calls: a view that shows the back camera's
// preview, follows the host's lifecycle, and hands each preview frame inside the bounding box to a
// decoder while continuous scanning is on. The decoder reads Code 128 codes (the parcel labels' code) from
// the frame's luminance (Code128Reader); other formats of the real kit are not read.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.huawei.hms.ml.scan.HmsScan

@Suppress("DEPRECATION")
class RemoteView private constructor(context: Context, val boundingBox: Rect?, val format: Int) :
    FrameLayout(context), SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Turns one NV21 preview frame (cropped to [boundingBox] by the decoder) into codes. */
    fun interface FrameDecoder {
        fun decode(nv21: ByteArray, width: Int, height: Int, box: Rect?, format: Int): Array<HmsScan>
    }

    var decoder: FrameDecoder = FrameDecoder { nv21, width, height, _, _ -> Code128Reader.decode(nv21, width, height) }

    private val surfaceView = SurfaceView(context)
    private var camera: Camera? = null
    private var surfaceReady = false
    private var resumed = false
    private var continuous = true
    private var callback: OnResultCallback? = null

    class Builder {
        private var context: Activity? = null
        private var box: Rect? = null
        private var format: Int = HmsScan.ALL_SCAN_TYPE

        fun setContext(activity: Activity): Builder = apply { context = activity }
        fun setBoundingBox(rect: Rect): Builder = apply { box = rect }
        fun setFormat(vararg formats: Int): Builder = apply { format = formats.fold(0) { acc, f -> acc or f } }
        fun build(): RemoteView = RemoteView(requireNotNull(context) { "setContext must be called" }, box, format)
    }

    fun setOnResultCallback(callback: OnResultCallback) {
        this.callback = callback
    }

    fun onCreate(savedInstanceState: Bundle?) {
        surfaceView.holder.addCallback(this)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The kit's start step; this stand-in opens its camera on resume, so there is nothing to do here. */
    fun onStart() {
    }

    fun onResume() {
        resumed = true
        startPreview()
    }

    fun onPause() {
        resumed = false
        stopPreview()
    }

    fun onStop() {
        stopPreview()
    }

    fun onDestroy() {
        stopPreview()
        surfaceView.holder.removeCallback(this)
        callback = null
    }

    fun pauseContinuouslyScan() {
        continuous = false
    }

    fun resumeContinuouslyScan() {
        continuous = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        if (data == null || cam == null || !continuous) return
        val size = cam.parameters.previewSize
        val scans = decoder.decode(data, size.width, size.height, boundingBox, format)
        if (scans.isNotEmpty()) callback?.onResult(scans)
    }

    private fun startPreview() {
        if (!resumed || !surfaceReady || camera != null) return
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        camera?.apply {
            setDisplayOrientation(90)
            setPreviewDisplay(surfaceView.holder)
            setPreviewCallback(this@RemoteView)
            startPreview()
        }
    }

    private fun stopPreview() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
