/*
 * Embeds a Huawei scan kit RemoteView in the layout's container and limits recognition to a band
 * near the top of the screen. It passes the first decoded value to analyzeCallback. The view is
 * built in onViewPrepared, and the lifecycle overrides then forward to it; calls made before that
 * do nothing because the view is still null. setViewStop and startScan pause and resume continuous
 * recognition without touching the lifecycle.
 */
package com.velmebex.express.scan

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velmebex.express.base.LoggingFragment
import com.velmebex.lib.scan.R
import com.velmebex.widget.input.DensityUtils
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import kotlinx.android.synthetic.main.fragment_capture_camera.*

class CaptureCameraFragment : LoggingFragment() {
    interface ScanSuccessListener {
        fun onScanSuccess(value: String)
    }

    private var container: FrameLayout? = null
    private var remoteViewl: RemoteView? = null

    // If this is null when a result arrives, the result is dropped.
    var analyzeCallback: AnalyzeSuccessListener? = null

    // Read in onViewPrepared and used as the right edge of the scan box.
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    override fun getLayoutRes(): Int {
        return R.layout.fragment_capture_camera
    }

    override fun onDestroy() {
        super.onDestroy()

        remoteViewl?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        remoteViewl?.onPause()
    }

    // The scan view follows the fragment lifecycle, so start, pause, resume, stop and destroy are
    // each passed on to it.
    override fun onResume() {
        super.onResume()
        remoteViewl?.onResume()
    }

    override fun onStart() {
        super.onStart()
        remoteViewl?.onStart()
    }

    override fun onStop() {
        super.onStop()

        remoteViewl?.onStop()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The scanner view is added to this container once it is configured.
        container = rim

        val scale = resources.displayMetrics.density
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels

        // Scan area: full width, a fixed band below the top of the screen
        val rect = Rect()
        rect.left = 0
        rect.right = screenWidth
        rect.top = DensityUtils.getDp(44)
        rect.bottom = DensityUtils.getDp(204)
        // The bounding box limits recognition to the rect, and ALL_SCAN_TYPE accepts every format
        // the kit supports.
        remoteViewl = RemoteView.Builder().setContext(_mActivity).setBoundingBox(rect).setFormat(HmsScan.ALL_SCAN_TYPE).build()
        remoteViewl?.let {
            it.setOnResultCallback(
                object : OnResultCallback {
                    override fun onResult(scans: Array<out HmsScan>?) {
                        if (scans != null && scans.isNotEmpty()) {
                            // Only the first scan is used; a null entry or an empty original value
                            // returns before the listener is called.
                            if (scans[0] == null || TextUtils.isEmpty(scans[0].getOriginalValue())) return
                            if (analyzeCallback != null) {
                                analyzeCallback?.onAnalyzeSuccess(scans[0].originalValue)
                            }

                        }
                    }
                }
            )
        }
        // The fragment's own onCreate ran before this view existed, so the saved state is passed
        // here, after the callback is set and before the view is attached and receives onStart and
        // onResume.
        remoteViewl?.onCreate(savedInstanceState)

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container?.addView(remoteViewl, params)
    }
    // Stops delivering results until startScan resumes continuous scanning.
    fun setViewStop() {
        remoteViewl?.pauseContinuouslyScan()
    }

    fun startScan() {
        remoteViewl?.resumeContinuouslyScan()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
