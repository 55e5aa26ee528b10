/*
 * Hosts the scan view in a frame built in code and forwards each activity lifecycle step to it,
 * because RemoteView depends on its host for these calls. onCreate builds the view and attaches
 * its result callback before calling the view's own onCreate, so every later forwarded step has a
 * view to reach.
 */
package com.velmebex.express.scan

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan

/**
 * The QR scan screen of the main title bar (ScanKit's customised-view mode): a full-screen
 * [RemoteView] scans continuously; the first code read is returned to the caller as the
 * [SCAN_RESULT] extra (an [HmsScan]) with RESULT_OK. Back returns RESULT_CANCELED with no data.
 */
class DefinedActivity : AppCompatActivity() {

    /**
     * Null until onCreate builds it; the lifecycle methods use safe calls, so they do nothing
     * without it.
     */
    var remoteView: RemoteView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this)
        setContentView(frame)
        val metrics = resources.displayMetrics
        // The bounding box covers the whole screen in pixels, so a code anywhere in view is read,
        // in every format ScanKit supports.
        remoteView = RemoteView.Builder().setContext(this)
                .setBoundingBox(Rect(0, 0, metrics.widthPixels, metrics.heightPixels))
                .setFormat(HmsScan.ALL_SCAN_TYPE).build().apply {
                    setOnResultCallback(object : OnResultCallback {
                        override fun onResult(scans: Array<out HmsScan>?) {
                            // Null, empty or valueless results are ignored, so scanning continues
                            // until a code with a non-empty value is read.
                            val scan = scans?.firstOrNull() ?: return
                            if (scan.originalValue.isNullOrEmpty()) return
                            setResult(Activity.RESULT_OK, Intent().putExtra(SCAN_RESULT, scan))
                            finish()
                        }
                    })
                    onCreate(savedInstanceState)
                }
        frame.addView(remoteView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onStart() {
        super.onStart()
        remoteView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        remoteView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        remoteView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        remoteView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        remoteView?.onDestroy()
    }

    companion object {
        const val SCAN_RESULT = "SCAN_RESULT"
    }
}
