/*
 * Takes parcel numbers from three sources and hands each to the subclass's scanResult. The sources
 * are broadcasts from a hardware scanner, an embedded camera capture fragment, and a manual input
 * screen opened from the title bar. isDealWithScanDevice picks the hardware or camera path, and
 * every lifecycle callback branches on it. The hardware path keeps a listener in the shared
 * ScannerBroadCastReceiver.mData slot while the fragment is resumed and visible. The camera path
 * adds the capture fragment and starts a 5-second timeout timer, and toStopScan undoes both. Each
 * accepted number is also kept for latestPno.
 */
package com.velmebex.express.driveout

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.input.data.InputData
import com.velmebex.express.receiver.ScannerBroadCastReceiver
import com.velmebex.express.scan.AnalyzeSuccessListener
import com.velmebex.express.scan.CaptureCameraFragment
import com.velmebex.express.scan.hasScanDevice
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.ScannerBroadcaster
import com.velmebex.express.courier.R
import com.velmebex.analytics2.Analytics
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.titlebar.TitleBar

abstract class BaseScanFragment : UpLoadFragment(), TopFragmentDataHooker {
    protected var inputTitle = ""
    val captureFragment = CaptureCameraFragment()
    var _scanner: View? = null
    var _flScan: FrameLayout? = null
    var _toScan: View? = null
    /**
     * Last number received from any source, and null until the first one arrives.
     */
    private var latestScanData: String? = null
    //是否是从扫描界面到输入界面的标志位
    var mIsScanFailedUseInput = false
    /**
     * True only from a camera start until toStopScan, so the title bar can tell that manual input
     * replaced a running scan.
     */
    var mIsScanning = false
    var mScanStartTime: Long? = null

    // 开始计时
    private var timer: CountDownTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            Analytics.report("scan_timeout", Bundle())
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    companion object {
        const val INPUT_DATA = "input_data"
    }

    open fun isForceUseCamera(): Boolean {
        return false
    }

    /**
     * The hardware path applies only when a scan device exists and the subclass does not force the
     * camera.
     */
    private fun isDealWithScanDevice(): Boolean {
        return hasScanDevice() && !isForceUseCamera()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        _scanner = view?.findViewById(R.id.scanner)
        _flScan = view?.findViewById(R.id.flScan)
        _toScan = view?.findViewById(R.id.toScan)
        // canonicalName can be null for anonymous or local subclasses, and then the child fragment
        // is added without a tag.
        val tag = this.javaClass.canonicalName
        if (isDealWithScanDevice()) {
            _scanner?.setOnClickListener {
                // The button only triggers the hardware scan, and the number arrives later through
                // the listener set in registerBroad.
                ScannerBroadcaster.startScan(_mActivity.applicationContext)
            }
        } else {
            _scanner?.visibility = View.INVISIBLE
            _flScan?.visibility = View.VISIBLE
            _toScan?.visibility = View.VISIBLE
            _toScan?.clickWithTrigger {
                mScanStartTime = System.currentTimeMillis()
                timer.start()
                mIsScanning = true
                childFragmentManager.beginTransaction().add(R.id.flScan, captureFragment, tag)
                    .commitAllowingStateLoss()
                // Hiding the button prevents a second add of the same capture fragment until
                // toStopScan shows it again.
                _toScan?.visibility = View.GONE
            }
            captureFragment.analyzeCallback = object : AnalyzeSuccessListener {
                override fun onAnalyzeSuccess(result: String) {
                    // 记录从开始扫码到扫码成功的时间
                    mScanStartTime?.let {
                        val bundle = Bundle()
                        bundle.putString(
                            "scan_detail",
                            "result:${result};time:" + (System.currentTimeMillis() - it)
                        )
                        Analytics.report("scan_success", bundle)
                    }

                    // Stopping comes before the empty check, so an empty result still closes the
                    // camera and cancels the timer.
                    toStopScan()
                    if (result.isEmpty()) {
                        return
                    }
                    MiscUtils.playSound(R.raw.beep)
                    latestScanData = result
                    // The flag is true when getEncryptionPno of the uppercased result does not
                    // equal the raw result.
                    scanResult(
                        result, true, InputData(
                            null, null,
                            ParcelTextFormatter.getEncryptionPno(
                                result.toUpperCase()
                            ) != result
                        )
                    )
                }
            }
        }
        this.view?.findViewById<TitleBar>(R.id.titleBar)?.let {
            //点击返回按钮回到上个界面
            it.back?.setOnClickListener {
                _mActivity.onBackPressed()
                hideSoftInput()
            }
            //点击右上角按钮跳转到输入单号
            it.tvRight.setOnClickListener {
                // This flag is consumed in onFragmentResult to report that input replaced a scan.
                if (mIsScanning) {
                    mIsScanFailedUseInput = true
                }
                toStopScan()
                DeliveryHelper.deliveryService.startInputPno(this, getInputParams())
            }
        }
    }

    /**
     * isFromScanner is true for camera and hardware results and false for manual input.
     */
    abstract fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData? = null)

    protected open fun toStopScan() {
        // On the hardware path there is nothing to undo, so this call does nothing there.
        if (!isDealWithScanDevice()) {
            mScanStartTime = null
            mIsScanning = false
            timer.cancel()
            _toScan?.visibility = View.VISIBLE
            childFragmentManager.beginTransaction().remove(captureFragment)
                .commitAllowingStateLoss()
        }
    }

    open fun getInputParams(): Bundle {
        val params = Bundle()
        // An empty title leaves the bundle empty.
        if (inputTitle.isNotEmpty()) {
            params.putString("title", inputTitle)
        }
        return params
    }

    private fun registerBroad() {
        // mData holds a single listener, so registering replaces whatever was set before.
        ScannerBroadCastReceiver.mData = object : ScannerBroadCastReceiver.OnReceiveData {
            override fun onReturnData(orderId: String) {
                // This locks on the anonymous listener object, not on the fragment.
                synchronized(this) {
                    latestScanData = orderId
                    scanResult(orderId, true, InputData(
                        null, null,
                        ParcelTextFormatter.getEncryptionPno(
                            orderId.toUpperCase()
                        ) != orderId))
                }
            }
        }
    }

    override fun takePhotoResult(picUrl: String, requestCode: Int?) {}

    override fun chosePhotoResult(picUrl: String?) {}

    override fun latestPno(): String? {
        return latestScanData
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing the slot stops broadcasts from reaching a destroyed fragment.
        ScannerBroadCastReceiver.mData = null
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 121 && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            val expressId = data.getString("expressid")
            // as? yields null when the entry is missing or of another type.
            val inputData = data.getSerializable(INPUT_DATA) as? InputData
            latestScanData = expressId
            // The bundle must contain "expressid", because !! throws on null.
            scanResult(expressId!!, false, inputData)
            if (mIsScanFailedUseInput) {
                mIsScanFailedUseInput = false
                val bundle = Bundle()
                bundle.putString("scan_detail", "result:${expressId}")
                Analytics.report("scan_to_input", bundle)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding and showing mirror onPause and onResume for the hardware path.
        if (isDealWithScanDevice()) {
            if (hidden) {
                ScannerBroadCastReceiver.mData = null
            } else {
                registerBroad()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isDealWithScanDevice()) {
            ScannerBroadCastReceiver.mData = null
        } else {
            // Leaving the screen closes the camera and cancels the timeout.
            toStopScan()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isDealWithScanDevice()) {
            registerBroad()
        }
    }
}
