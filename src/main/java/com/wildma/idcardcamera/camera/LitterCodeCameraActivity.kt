/*
 * Runs a landscape capture screen where the user frames a shot inside a lens overlay, grabs one
 * preview frame, and then confirms or retakes it. Taking a shot stops the preview and decodes the
 * frame into mCropBitmap on a worker thread. The screen then switches to the result panel.
 * Confirming writes that bitmap as a JPEG and returns its path to the caller. The hint and the
 * type come from launch extras.
 */
package com.wildma.idcardcamera.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import com.velmebex.express.courier.R.drawable as DrawableIds
import com.velmebex.express.courier.R.layout as LayoutIds
import com.velmebex.express.courier.R.id as ViewIds
import idcard.camera.common.config.StoragePaths
import idcard.camera.common.utils.FileUtils
import idcard.camera.common.utils.ImageUtils
import jsc.kit.cameramask.CameraLensView

class LitterCodeCameraActivity : Activity() {
    private var mType = 0
    private var hintText: String? = ""
    private var mCropBitmap: Bitmap? = null
    /**
     * The file name uses the current time in seconds plus a dst or src suffix, e.g. second 1234
     * with type 1 ends in Flash.1234dst.jpg. The activity returns RESULT_OK and closes only if the
     * folder exists or can be made and the save succeeds. Otherwise the result panel stays on
     * screen.
     */
    private fun saveImage() {
        if (FileUtils.createOrExistsDir(StoragePaths.DIR)) {
            val imagePath: String
            if (mType == TYPE_DST_IMAGE) {
                imagePath = StringBuffer().append(StoragePaths.DIR).append("Flash").append(".")
                        .append((System.currentTimeMillis() / 1000).toString() + "dst.jpg").toString()
            } else {
                imagePath = StringBuffer().append(StoragePaths.DIR).append("Flash").append(".")
                        .append((System.currentTimeMillis() / 1000).toString() + "src.jpg").toString()
            }
            if (ImageUtils.save(mCropBitmap, imagePath, Bitmap.CompressFormat.JPEG)) {
                val i = Intent()
                i.putExtra(IMAGE_PATH_EXTRA, imagePath)
                setResult(RESULT_OK, i)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.litter_code_camera)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        initListeners()
        initData()
    }

    private fun initListeners() {
        (findViewById<View>(ViewIds.iv_camera_flash) as ImageView).setOnClickListener {
            val isFlashOn = (findViewById<View>(ViewIds.camera_preview) as CameraPreview).switchFlashLight()
            (findViewById<View>(ViewIds.iv_camera_flash) as ImageView).setImageResource(if (isFlashOn) DrawableIds.camera_flash_on else DrawableIds.camera_flash_off)
        }
        (findViewById<View>(ViewIds.iv_camera_take) as ImageView).setOnClickListener { takePhoto() }
        (findViewById<View>(ViewIds.iv_camera_close) as ImageView).setOnClickListener { finish() }
        (findViewById<View>(ViewIds.iv_camera_result_ok) as ImageView).setOnClickListener { saveImage() }
        (findViewById<View>(ViewIds.iv_camera_result_cancel) as ImageView).setOnClickListener {
            (findViewById<View>(ViewIds.camera_preview) as CameraPreview).startPreview()
            // Re-enabling the preview view undoes the disable done in takePhoto before the capture
            // options come back.
            findViewById<View>(ViewIds.camera_preview).isEnabled = true
            showOptions()
        }
    }

    private fun initData() {
        hintText = intent.getStringExtra(TAKE_PHOTO_HINT_EXTRA)
        // A missing hint extra becomes an empty string, so the lens view's text is never set to
        // null.
        if (hintText == null) {
            hintText = ""
        }
        // Any type other than TYPE_DST_IMAGE, including the default 0, is saved with the src
        // suffix.
        mType = intent.getIntExtra(TAKE_TYPE_EXTRA, 0)
        showOptions()
        (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val layoutParams = (findViewById<View>(ViewIds.camera_base_line_view) as ImageView).layoutParams
                        layoutParams.width = (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).cameraLensRect.right -
                                (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).cameraLensRect.left - 40
                        (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).viewTreeObserver.removeOnPreDrawListener(this)
                        return true
                    }
                })
    }

    private fun showResult() {
        (findViewById<View>(ViewIds.ll_camera_result) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(ViewIds.ll_camera_option) as LinearLayout).visibility = View.GONE
        (findViewById<View>(ViewIds.camera_base_line_view) as ImageView).visibility = View.GONE
        (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).setText("")
    }

    /**
     * Refocuses the preview and restores the capture buttons, the base line and the hint. It is
     * used at start and after a retake.
     */
    private fun showOptions() {
        (findViewById<View>(ViewIds.camera_preview) as CameraPreview).focus()
        (findViewById<View>(ViewIds.camera_base_line_view) as ImageView).visibility = View.VISIBLE
        (findViewById<View>(ViewIds.ll_camera_result) as LinearLayout).visibility = View.GONE
        (findViewById<View>(ViewIds.ll_camera_option) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(ViewIds.camera_lens_view) as CameraLensView).setText(hintText)
    }

    private fun takePhoto() {
        findViewById<View>(ViewIds.camera_preview).isEnabled = false
        val camera = CameraHolder.camera
        // Only the next preview frame is delivered. Its size is read before the preview stops, and
        // decoding runs off the UI thread, so the result panel is shown through runOnUiThread.
        camera?.setOneShotPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray, camera: Camera) {
                val parameters = camera.parameters
                val previewSize = parameters.previewSize
                camera.stopPreview()
                Thread(Runnable {
                    val width = previewSize.width
                    val height = previewSize.height
                    mCropBitmap = ImageUtils.getBitmapFromByte(data, width, height)
                    runOnUiThread { showResult() }
                }).start()
            }
        })
    }

    companion object {
        const val TYPE_SRC_IMAGE = 2
        const val TYPE_DST_IMAGE = 1
        /**
         * The caller sets the type and hint extras and reads the saved path from the result
         * intent.
         */
        const val TAKE_TYPE_EXTRA = "take_type"
        const val TAKE_PHOTO_HINT_EXTRA = "takePhotoHint"
        const val IMAGE_PATH_EXTRA = "image_path"
    }
}
